package com.alnorix.opticallbs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for a LiFi light and the light sensor on the microphone input, since no such device is
 * here. It lays frames out as SmartLightRunnable.readLiFiMessage reads them, keys and encodes them
 * with 8b/10b, and plays the bits as Manchester halves of 16-bit samples to every AudioRecord
 * through Robolectric's ShadowAudioRecord. Reads past the end get silence, paced at 44100 Hz as a
 * microphone's are.
 */
public final class LiFiLight implements ShadowAudioRecord.AudioRecordSource {

	/** 5b/6b codes abcdei of D.0 to D.31 at negative running disparity. */
	private static final int[] CODES_6B = { 0b100111, 0b011101, 0b101101, 0b110001, 0b110101, 0b101001,
			0b011001, 0b111000, 0b111001, 0b100101, 0b010101, 0b110100, 0b001101, 0b101100, 0b011100,
			0b010111, 0b011011, 0b100011, 0b010011, 0b110010, 0b001011, 0b101010, 0b011010, 0b111010,
			0b110011, 0b100110, 0b010110, 0b110110, 0b001110, 0b101110, 0b011110, 0b101011 };

	/** 3b/4b codes fghj of D.x.0 to D.x.7 (primary) at negative running disparity. */
	private static final int[] CODES_4B = { 0b1011, 0b1001, 0b0101, 0b1100, 0b1101, 0b1010, 0b0110, 0b1110 };

	/** K28.5 at negative running disparity; its complement is K28.5 at positive disparity. */
	static final int K28_5 = 0b0011111010;

	private static final int SAMPLES_PER_HALF = 10;
	private static final short LEVEL = 8000;
	private static final int SAMPLE_RATE = 44100;

	private final boolean inverted;
	private boolean positiveDisparity = false;
	private short[] samples = new short[0];
	private int length = 0;
	private int position = 0;
	private boolean ended = false;

	/**
	 * A light that leads with 10 key symbols of 200 samples, more than the 500 skipped and 1000
	 * calibration samples; inverted plays every sample with the opposite sign.
	 */
	public LiFiLight(boolean inverted) {
		this.inverted = inverted;
		for (int i = 0; i < 10; i++) {
			key();
		}
	}

	/**
	 * Lays out one frame: header (UID type, user data length code, CRC flag), UID length for type
	 * 0, UID reversed, CRC-8 over both, user data length when its code is 0, user data reversed and
	 * its CRC-8 when userDataCrc is set.
	 */
	public static byte[] frame(byte[] uid, byte[] userData, boolean userDataCrc) {
		Crc8Checksum crc8 = new Crc8Checksum();
		int uidType = uid.length == 0 ? 1 : uid.length == 4 ? 2 : uid.length == 16 ? 3 : 0;
		int lengthCode = userData.length == 0 ? 1 : userData.length <= 14 ? userData.length + 1 : 0;
		boolean crcFlag = userDataCrc && userData.length > 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(uidType << 5 | lengthCode << 1 | (crcFlag ? 1 : 0));
		if (uidType == 0) {
			out.write(uid.length);
		}
		for (int i = uid.length - 1; i >= 0; i--) {
			out.write(uid[i]);
		}
		out.write(crc8.computeCrc(out.toByteArray(), out.size()));
		int userDataStart = out.size();
		if (lengthCode == 0) {
			out.write(userData.length);
		}
		for (int i = userData.length - 1; i >= 0; i--) {
			out.write(userData[i]);
		}
		if (crcFlag) {
			out.write(crc8.computeCrc(out.toByteArray(), userDataStart, out.size() - userDataStart));
		}
		return out.toByteArray();
	}

	/** 8b/10b word of a data byte at the given running disparity, bit a at bit 9. */
	static int dataWord(int value, boolean positiveDisparity) {
		int x = value & 0x1F;
		int y = (value >> 5) & 0x07;
		int six = CODES_6B[x];
		boolean sixUnbalanced = Integer.bitCount(six) != 3;
		if (positiveDisparity && (sixUnbalanced || x == 7)) {
			six ^= 0x3F;
		}
		boolean positive = positiveDisparity ^ sixUnbalanced;
		int four = CODES_4B[y];
		// The alternate D.x.A7 avoids a run of five equal bits.
		if (y == 7 && (positive ? (x == 11 || x == 13 || x == 14) : (x == 17 || x == 18 || x == 20))) {
			four = 0b0111;
		}
		if (positive && (Integer.bitCount(four) != 2 || y == 3)) {
			four ^= 0x0F;
		}
		return six << 4 | four;
	}

	/**
	 * Sends each frame after a K28.5 key, and a K28.5 after the last, then one more key whose
	 * first transition completes the last bit of that one.
	 */
	public synchronized LiFiLight send(byte[]... frames) {
		for (byte[] frame : frames) {
			key();
			for (byte b : frame) {
				word(dataWord(b & 0xFF, positiveDisparity));
			}
		}
		key();
		key();
		return this;
	}

	/** Stays dark for the given number of samples. */
	public synchronized LiFiLight silence(int sampleCount) {
		ensure(sampleCount);
		length += sampleCount;
		return this;
	}

	/** Serves this light to every AudioRecord from now on. */
	public void play() {
		ShadowAudioRecord.setSource(this);
	}

	/** Waits until a read finds the signal played out, so every sample before has been processed. */
	public synchronized void awaitEnd() throws InterruptedException {
		while (!ended) {
			wait();
		}
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		synchronized (this) {
			int count = Math.min(sizeInShorts, length - position);
			System.arraycopy(samples, position, audioData, offsetInShorts, count);
			Arrays.fill(audioData, offsetInShorts + count, offsetInShorts + sizeInShorts, (short) 0);
			position += count;
			if (count > 0) {
				return sizeInShorts;
			}
			ended = true;
			notifyAll();
		}
		try {
			Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}

	private void key() {
		word(positiveDisparity ? K28_5 ^ 0x3FF : K28_5);
	}

	private void word(int word) {
		if (Integer.bitCount(word) != 5) {
			positiveDisparity = !positiveDisparity;
		}
		ensure(10 * 2 * SAMPLES_PER_HALF);
		for (int bit = 9; bit >= 0; bit--) {
			// Bit 1 is a HIGH half then a LOW half, bit 0 the reverse.
			short first = (short) ((((word >> bit) & 1) == 1) != inverted ? LEVEL : -LEVEL);
			Arrays.fill(samples, length, length + SAMPLES_PER_HALF, first);
			Arrays.fill(samples, length + SAMPLES_PER_HALF, length + 2 * SAMPLES_PER_HALF, (short) -first);
			length += 2 * SAMPLES_PER_HALF;
		}
	}

	private void ensure(int more) {
		if (length + more > samples.length) {
			samples = Arrays.copyOf(samples, Math.max(2 * samples.length, length + more));
		}
	}
}
