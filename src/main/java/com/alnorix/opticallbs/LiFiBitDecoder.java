package com.alnorix.opticallbs;

/**
 * 8b/10b decoder for LiFi.
 * Automatic polarity detection.
 * 
 */
final class LiFiBitDecoder {
	/**
	 * Decoder look-up table for the upper 6 bits of a 10-bit word. <br>
	 * - {{bit 7 indicates that the disparity is changed,bits 0-4 indicate the
	 * symbol corresponding to the 1st disparity}, {same thing when the polarity is
	 * reversed}} <br>
	 * - a value of -1 indicates that the code is invalid
	 * 
	 */
	private static final byte[][] highNibbleCodes = {
			/*00*/ { -1, -1 },
			/*01*/ { -1, -1 },
			/*02*/ { -1, -1 },
			/*03*/ { -1, -1 },
			/*04*/ { -1, -1 },
			/*05*/ { -1, (byte) 0x97 },
			/*06*/ { -1, (byte) 0x88 },
			/*07*/ { -1, 0x7 },
			/*08*/ { -1, -1 },
			/*09*/ { -1, (byte) 0x9B },
			/*0A*/ { -1, (byte) 0x84 },
			/*0B*/ { 0x14, 0x14 },
			/*0C*/ { -1, (byte) 0x98 },
			/*0D*/ { 0xC, 0xC },
			/*0E*/ { 0x1C, 0x1C },
			/*0F*/ { -1, -1 },
			/*10*/ { -1, -1 },
			/*11*/ { -1, (byte) 0x9D },
			/*12*/ { -1, (byte) 0x82 },
			/*13*/ { 0x12, 0x12 },
			/*14*/ { -1, (byte) 0x9F },
			/*15*/ { 0xA, 0xA },
			/*16*/ { 0x1A, 0x1A },
			/*17*/ { (byte) 0x8F, -1 },
			/*18*/ { -1, (byte) 0x80 },
			/*19*/ { 0x6, 0x6 },
			/*1A*/ { 0x16, 0x16 },
			/*1B*/ { (byte) 0x90, -1 },
			/*1C*/ { 0xE, 0xE },
			/*1D*/ { (byte) 0x81, -1 },
			/*1E*/ { (byte) 0x9E, -1 },
			/*1F*/ { -1, -1 },
			/*20*/ { -1, -1 },
			/*21*/ { -1, (byte) 0x9E },
			/*22*/ { -1, (byte) 0x81 },
			/*23*/ { 0x11, 0x11 },
			/*24*/ { -1, (byte) 0x90 },
			/*25*/ { 0x9, 0x9 },
			/*26*/ { 0x19, 0x19 },
			/*27*/ { (byte) 0x80, -1 },
			/*28*/ { -1, (byte) 0x8F },
			/*29*/ { 0x5, 0x5 },
			/*2A*/ { 0x15, 0x15 },
			/*2B*/ { (byte) 0x9F, -1 },
			/*2C*/ { 0xD, 0xD },
			/*2D*/ { (byte) 0x82, -1 },
			/*2E*/ { (byte) 0x9D, -1 },
			/*2F*/ { -1, -1 },
			/*30*/ { -1, -1 },
			/*31*/ { 0x3, 0x3 },
			/*32*/ { 0x13, 0x13 },
			/*33*/ { (byte) 0x98, -1 },
			/*34*/ { 0xB, 0xB },
			/*35*/ { (byte) 0x84, -1 },
			/*36*/ { (byte) 0x9B, -1 },
			/*37*/ { -1, -1 },
			/*38*/ { 0x7, -1 },
			/*39*/ { (byte) 0x88, -1 },
			/*3A*/ { (byte) 0x97, -1 },
			/*3B*/ { -1, -1 },
			/*3C*/ { -1, -1 },
			/*3D*/ { -1, -1 },
			/*3E*/ { -1, -1 },
			/*3F*/ { -1, -1 } };

	/**
	 * Decoder look-up table for the lower 4 bits of a 10-bit word (bits 0-2 give
	 * the symbol).
	 */
	private static final byte[][] lowNibbleCodes = {
			/*00*/ { -1, -1 },
			/*01*/ { -1, (byte) 0x87 },
			/*02*/ { -1, (byte) 0x84 },
			/*03*/ { -1, 0x3 },
			/*04*/ { -1, (byte) 0x80 },
			/*05*/ { 0x2, 0x2 },
			/*06*/ { 0x6, 0x6 },
			/*07*/ { (byte) 0x87, -1 },
			/*08*/ { -1, (byte) 0x87 },
			/*09*/ { 0x1, 0x1 },
			/*0A*/ { 0x5, 0x5 },
			/*0B*/ { (byte) 0x80, -1 },
			/*0C*/ { 0x3, -1 },
			/*0D*/ { (byte) 0x84, -1 },
			/*0E*/ { (byte) 0x87, -1 },
			/*0F*/ { -1, -1 } };

	// Lower 4 bits decoding table for control keys.
	private static final byte[][] altLowNibbleCodes = {
			/*00*/ { -1, -1 },
			/*01*/ { -1, -1 },
			/*02*/ { -1, (byte) 0x84 },
			/*03*/ { -1, 0x3 },
			/*04*/ { -1, (byte) 0x80 },
			/*05*/ { 0x5, 0x2 },
			/*06*/ { 0x1, 0x6 },
			/*07*/ { (byte) 0x87, -1 },
			/*08*/ { -1, (byte) 0x87 },
			/*09*/ { 0x6, 0x1 },
			/*0A*/ { 0x2, 0x5 },
			/*0B*/ { (byte) 0x80, -1 },
			/*0C*/ { 0x3, -1 },
			/*0D*/ { (byte) 0x84, -1 },
			/*0E*/ { -1, -1 },
			/*0F*/ { -1, -1 } };

	/**
	 * Receives the decoded keys, data and errors.
	 */
	private DecoderListener listener = null;

	/**
	 * Polarity of data received
	 */
	private boolean polarity;

	/**
	 * Indicates if a LiFi message is started or not
	 */
	private boolean active;

	/**
	 * Receives the bit flow
	 */
	private int shiftRegister = 0;

	/**
	 * Counts the bits received
	 */
	private int bitCount = 0;

	LiFiBitDecoder(DecoderListener listener) {
		this.listener = listener;
		this.bitCount = 0;
		this.shiftRegister = 0;
		this.active = false;
	}

	/**
	 * Receives a bit
	 */
	protected final void receiveBit(byte bit) {
		// bit must be 0 or 1. Older bits pile up above bit 9 and are masked out of every test.
		this.shiftRegister = (this.shiftRegister << 1) + bit;

		// The first 9 bits only fill the register. From then on, while no frame is active, every
		// new bit tests the last 10 bits, so a key is found at any bit offset.
		if (this.bitCount < 9) {
			++this.bitCount;
			return;
		}

		// Frame key received?
		if ((this.shiftRegister & 0x3FF) == 250) // 00_11_111_010 -> BC key
		{
			// 773 is 250 ^ 0x3FF, the same key with every bit inverted. Which one matched sets the
			// polarity column used in the tables.
			this.polarity = true;
			this.active = true;
			this.bitCount = 0;
			this.shiftRegister = 0;
			this.listener.lifiDecoderKey((byte) 0xBC);
		} else if ((this.shiftRegister & 0x3FF) == 773) // 11_00_000_101 -> BC key with inverted polarity
		{
			this.polarity = false;
			this.active = true;
			this.bitCount = 0;
			this.shiftRegister = 0;
			this.listener.lifiDecoderKey((byte) 0xBC);
		} else if (this.active) {
			this.bitCount = 0;

			// After a key, words are read every 10 bits. The upper 6 bits index highNibbleCodes
			// and the lower 4 the low tables, e.g. 0x2A5 splits into 0x2A and 0x5.
			short lifiData = (short) (this.shiftRegister & 0x3FF);
			byte upperBits = (byte) ((lifiData & 0x3F0) >> 4);
			byte lowerBits = (byte) (lifiData & 0x0F);

			// Control key codes.
			if ((this.polarity && upperBits == 48) || (!this.polarity && upperBits == 15)) {
				// Upper bits of 48 or 15, depending on polarity, mark a control key read through
				// altLowNibbleCodes. Polarity is toggled before the lookup and toggled back when
				// the entry has bit 7 set.
				this.polarity = !this.polarity;
				short newData = altLowNibbleCodes[lowerBits][this.polarity ? 1 : 0];
				if (newData == -1) {
					this.active = false;
					this.listener.lifiDecoderError((byte) 0x00);
					return;
				} else if ((newData & 0x80) == 0x80) {
					this.polarity = !this.polarity;
					newData &= 0x07;
				}
				// Key 0x1C with the 3 decoded bits in the upper bits.
				this.listener.lifiDecoderKey((byte) (0x1C + (newData << 5)));
				// The key is 0x1C plus the 3 decoded bits shifted left by 5: 7 gives 0xFC.
				return;
			}

			short newData = highNibbleCodes[upperBits][this.polarity ? 1 : 0];

			// An invalid code makes the decoder inactive. No data or errors are reported until the
			// next 0xBC key, though the register keeps sliding.
			if (newData == -1) {
				this.active = false;
				this.listener.lifiDecoderError((byte) 0x00);
				return;
			} else if ((newData & 0x80) == 0x80) {
				// Bit 7 in an entry toggles the polarity for the next word; only the 5 data bits
				// are kept.
				this.polarity = !this.polarity;
				newData &= 0x1F; // Valid data
			}

			// Other control keys.
			if (newData == 23 && lowerBits == (this.polarity ? 8 : 7)) {
				// These four values with lowerBits of 8 or 7 are keys, reported as value + 0xE0
				// (23 gives 0xF7). They always toggle polarity.
				this.polarity = !this.polarity;
				this.listener.lifiDecoderKey((byte) (newData + 0xE0));
				return;
			} else if (newData == 27 && lowerBits == (this.polarity ? 8 : 7)) {
				this.polarity = !this.polarity;
				this.listener.lifiDecoderKey((byte) (newData + 0xE0));
				return;
			} else if (newData == 29 && lowerBits == (this.polarity ? 8 : 7)) {
				this.polarity = !this.polarity;
				this.listener.lifiDecoderKey((byte) (newData + 0xE0));
				return;
			} else if (newData == 30 && lowerBits == (this.polarity ? 8 : 7)) {
				this.polarity = !this.polarity;
				this.listener.lifiDecoderKey((byte) (newData + 0xE0));
				return;
			}

			// The low table gives 3 bits, placed in bits 5 to 7: 0x0A with 5 gives 0xAA.
			short lowData = lowNibbleCodes[lowerBits][this.polarity ? 1 : 0];
			if (lowData == -1) {
				this.active = false;
				this.listener.lifiDecoderError((byte) 0x00);
				return;
			} else if ((lowData & 0x80) == 0x80) {
				this.polarity = !this.polarity;
				lowData &= 0x07;
			}

			// An output data was properly decoded.
			this.listener.lifiDecoderData((byte) (newData + (lowData << 5)));
		}
	}

	/**
	 * Interface with listening methods to be implemented by holding class.
	 */
	interface DecoderListener {
		/**
		 * Add a Key to the LiFi Buffer
		 */
		void lifiDecoderKey(byte key);

		/**
		 * Add a data byte to the LiFi Buffer
		 */
		void lifiDecoderData(byte data);

		/**
		 * Cancel current frame in LiFi Buffer
		 */
		void lifiDecoderError(byte ignored);
	}
}
