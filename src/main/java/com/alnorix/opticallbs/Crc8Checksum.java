package com.alnorix.opticallbs;

import java.util.zip.Checksum;

/**
 * Used to calculate a CRC-8 (polynomial 0xD5) over a byte array.
 * 
 */
final class Crc8Checksum implements Checksum {
	private int crcValue = 0x00;

	@Override
	public final long getValue() {
		// Only the low 8 bits form the checksum.
		return (crcValue & 0xFF);
	}

	@Override
	public final void reset() {
		crcValue = 0x00;
	}

	@Override
	public final void update(byte[] bytes, int startIndex, int length) {
		for (int c = 0; c < length; ++c) {
			update(bytes[startIndex + c]);
		}
	}

	private final void update(byte b) {
		// A negative byte sign-extends here. Bits above bit 7 only move further up, never reach
		// the 0x80 test, and are dropped by the mask below.
		crcValue = crcValue ^ b; // XOR-in the next input byte

		for (int i = 0; i < 8; ++i) {
			if ((crcValue & 0x80) != 0) {
				crcValue = (crcValue << 1) ^ 0xD5;
			} else {
				crcValue = crcValue << 1;
			}
		}

		crcValue &= 0xFF;
	}

	@Override
	public final void update(int b) {
		update((byte) b);
	}

	/**
	 * Computes the checksum of the first length bytes.
	 */
	public final byte computeCrc(byte[] data, int length) {
		// Each call restarts from 0x00, so the shared instance gives results independent of
		// earlier frames. A length of 5 covers bytes 0 to 4.
		reset();
		update(data, 0, length);

		return (byte) getValue(); // Get the computed CRC8
	}

	/**
	 * Computes the checksum of length bytes from start.
	 */
	public final byte computeCrc(byte[] data, int start, int length) {
		reset();
		update(data, start, length);

		return (byte) getValue(); // Get the computed CRC8
	}
}
