/*
 * Checks Crc8Checksum against the check value of the ASCII string "123456789", both over a whole
 * array and over the nine bytes that start at offset 2 of a padded copy.
 */
package com.alnorix.opticallbs;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Crc8ChecksumTest {

	@Test
	public void checkValueOfPolynomialD5AndStartOffset() {
		Crc8Checksum crc8 = new Crc8Checksum();
		assertEquals((byte) 0xBC, crc8.computeCrc("123456789".getBytes(StandardCharsets.US_ASCII), 9));
		assertEquals((byte) 0xBC, crc8.computeCrc("xx123456789yy".getBytes(StandardCharsets.US_ASCII), 2, 9));
	}
}
