/*
 * Feeds 10-bit 8b/10b words into a LiFiBitDecoder bit by bit, most significant bit first, and
 * records each callback as a string. The tests cover every data byte at both running disparities,
 * several control keys, and silence after an invalid word until the next K28.5.
 */
package com.alnorix.opticallbs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LiFiBitDecoderTest {

	/** K28.5 at negative running disparity, which leaves it positive; its complement at positive. */
	private static final int K28_5 = LiFiLight.K28_5;

	private final List<String> events = new ArrayList<>();
	private final LiFiBitDecoder decoder = new LiFiBitDecoder(new LiFiBitDecoder.DecoderListener() {
		@Override
		public void lifiDecoderKey(byte key) {
			events.add(String.format("K%02X", key));
		}

		@Override
		public void lifiDecoderData(byte data) {
			events.add(String.format("%02X", data));
		}

		@Override
		public void lifiDecoderError(byte ignored) {
			events.add("error");
		}
	});

	private void receive(int... words) {
		for (int word : words) {
			for (int bit = 9; bit >= 0; bit--) {
				decoder.receiveBit((byte) ((word >> bit) & 1));
			}
		}
	}

	@Test
	public void everyByteAtBothRunningDisparities() {
		for (int value = 0; value < 256; value++) {
			for (boolean positive : new boolean[] { true, false }) {
				events.clear();
				// The key is the form that leaves the running disparity dataWord is then given:
				// K28_5 leaves it positive, and its complement leaves it negative.
				receive(positive ? K28_5 : K28_5 ^ 0x3FF, LiFiLight.dataWord(value, positive));
				assertEquals(Arrays.asList("KBC", String.format("%02X", value)), events);
			}
		}
	}

	@Test
	public void controlKeys() {
		// K28.5 at both disparities, K28.1 at positive, K23.7 at negative.
		receive(K28_5, K28_5 ^ 0x3FF, K28_5, 0b1100000110, 0b1110101000);
		assertEquals(Arrays.asList("KBC", "KBC", "KBC", "K3C", "KF7"), events);
	}

	@Test
	public void invalidWordGivesAnErrorAndSilenceUntilTheNextK28_5() {
		// The all-zero word gives one error; the next data word then yields no event, and decoding
		// resumes at the following K28.5.
		receive(K28_5, 0b0000000000, LiFiLight.dataWord(0x11, true), K28_5, LiFiLight.dataWord(0x11, true));
		assertEquals(Arrays.asList("KBC", "error", "KBC", "11"), events);
	}
}
