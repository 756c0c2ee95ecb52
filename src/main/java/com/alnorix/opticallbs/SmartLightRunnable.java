package com.alnorix.opticallbs;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SmartLightRunnable records audio from the mic and decodes data transmitted
 * within the sound. The parsed and interpreted data are then sent to the
 * constructor's Handler. See SmartLightHandlerAbs class description.
 * 
 */
public class SmartLightRunnable implements LiFiBitDecoder.DecoderListener, Runnable {

	/**
	 * Indicates which level the signal is in. Note that high and low refers to the
	 * signal polar values, not corresponding to the bit value.
	 */
	private enum SignalLevel {
		HIGH, LOW
	}

	/**
	 * Operation mode. When true (default), bits are decoded after each pair of
	 * level transitions. When false, bits are derived from the length of each
	 * half-cycle compared to the estimated periods.
	 */
	private boolean usePairMode = true;

	/**
	 * By default, all LiFi messages are received, but this can be disabled to save
	 * time for the handler message queue.
	 */
	private boolean receiveAllLiFiMsg = true;
	/**
	 * By default, all filtered UID are received, but this can be disabled to save
	 * time for the handler message queue.
	 */
	private boolean receiveFilteredUid = true;
	/**
	 * Option to enable DEAD notification.
	 */
	private boolean useDead = true;

	/**
	 * Whether the audio listening loop is on-going or not.
	 */
	private boolean recording = false;

	/**
	 * Records audio streams.
	 */
	private AudioRecord audioRecord;

	/**
	 * The min size required in the audioRecord buffer.
	 */
	private int bufferSize;

	/**
	 * Threshold above which the signal switches to HIGH.
	 */
	private short highThreshold = 500;

	/**
	 * Threshold below which the signal switches to LOW.
	 */
	private short lowThreshold = -500;

	/**
	 * Minimum recurrence of an UID to be considered significant.
	 */
	private int filterThreshold = 3;

	/**
	 * Number of samples without a valid LiFi message before DEAD is declared.
	 */
	private int deadSampleLimit = 44100;

	/**
	 * Counts each uidStr occurrences to determine if they should be transmitted.
	 */
	private ConcurrentHashMap<String, Integer> uidCounts;

	/**
	 * String representation of the last notified UID (if any).
	 */
	private String lastUid;

	/**
	 * Counts the number of samples since the last valid LiFi message, to determine
	 * deadness.
	 */
	private int idleSampleCounter;

	/**
	 * Number of samples skipped so far after the recording started.
	 */
	private int warmupSampleCount;

	/**
	 * Number of samples processed in the calibration state.
	 */
	private int calibrationCount;

	/**
	 * Estimated minimum HIGH-state length in samples.
	 */
	private int highPeriod;

	/**
	 * Estimated minimum LOW-state length in samples.
	 */
	private int lowPeriod;

	/**
	 * Estimated maximum HIGH-state length in samples.
	 */
	private int maxHighPeriod;

	/**
	 * Estimated maximum LOW-state length in samples.
	 */
	private int maxLowPeriod;

	/**
	 * Smoothed peak value of the audio signal during the HIGH period.
	 */
	private int peakHigh;

	/**
	 * Smoothed peak value of the audio signal during the LOW period.
	 */
	private int peakLow;

	/**
	 * Dynamic range ratio in percent to determine the high threshold (middle =
	 * 50%).
	 */
	private int highThresholdPercent = 25;

	/**
	 * Dynamic range ratio in percent to determine the low threshold (middle =
	 * 50%).
	 */
	private int lowThresholdPercent = 25;

	/**
	 * Current signal level.
	 */
	private SignalLevel currentLevel = SignalLevel.HIGH;

	/**
	 * Handler to which the data is sent.
	 */
	private SmartLightHandlerAbs handler;

	/**
	 * Buffer storing the current LiFi frame being received. It is reset at each
	 * frame key.
	 */
	private byte[] decodeBuffer = new byte[512];

	/**
	 * Number of bytes stored in the decodeBuffer.
	 */
	private int decodeLength = 0;

	/**
	 * Whether a frame has started or not.
	 */
	private boolean frameActive = false;

	/**
	 * Used to calculate CRC-8 checksums over the received data.
	 */
	private Crc8Checksum crc8;

	/**
	 * Whether the signal polarity has been confirmed by a valid frame.
	 */
	private boolean polarityLocked;

	/**
	 * Failure count to determine when to invert polarity while it is not confirmed
	 * yet.
	 */
	private int polarityMismatchCount = 0;

	/**
	 * Value of the polarity for phase inversions.
	 */
	private boolean polarityInverted;

	/**
	 * Options preferences stored (polarity).
	 */
	private SharedPreferences prefs;

	/**
	 * By default, all LiFi messages are received, but this can be disabled to save
	 * time for the handler message queue.
	 */
	public boolean isReceiveAllLiFiMsg() {
		return receiveAllLiFiMsg;
	}

	/**
	 * By default, all LiFi messages are received, but this can be disabled to save
	 * time for the handler message queue.
	 */
	public void setReceiveAllLiFiMsg(boolean receiveAllLiFiMsg) {
		this.receiveAllLiFiMsg = receiveAllLiFiMsg;
	}

	/**
	 * By default, all filtered UID are received, but this can be disabled to save
	 * time for the handler message queue.
	 */
	public boolean isReceiveFilteredUIDMsg() {
		return receiveFilteredUid;
	}

	/**
	 * By default, all filtered UID are received, but this can be disabled to save
	 * time for the handler message queue.
	 */
	public void setReceiveFilteredIdMsg(boolean receiveFilteredUIDMsg) {
		this.receiveFilteredUid = receiveFilteredUIDMsg;
	}

	/**
	 * Option to enable DEAD notification. If true, the parent thread is notified of
	 * the deadness after a while.
	 */
	public boolean isUseDead() {
		return useDead;
	}

	/**
	 * Option to enable DEAD notification. If true, the parent thread is notified of
	 * the deadness after a while.
	 */
	public void setUseDead(boolean useDead) {
		this.useDead = useDead;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * True builds a new AudioRecord at 44100 Hz, mono, 16-bit, but does not start it. False stops
	 * and releases the current one and drops the reference.
	 */
	private void setRecording(boolean r) {
		this.recording = r;

		if (this.recording) {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		} else if (!this.recording && audioRecord != null) {
			// A recorder that failed to initialise cannot be stopped, only released.
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}

		Log.i("SmartLightRunnable", "setRecording(" + r + ")");
	}

	public SmartLightRunnable(SmartLightHandlerAbs handler, Context context) {
		this.handler = handler;
		bufferSize = AudioRecord.getMinBufferSize(
                44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		uidCounts = new ConcurrentHashMap<String, Integer>();
		crc8 = new Crc8Checksum();

		prefs = context.getSharedPreferences("SmartLightRunnable", Context.MODE_PRIVATE);
		// A polarity saved by an earlier run is used from the start, so decoding can succeed
		// before any polarity flip.
		this.polarityInverted = prefs.getBoolean("smartlight_saved_polarity", false);
	}

	@Override
	public void run() {
		// A second call while the loop is running returns at once and sends neither START_LBS nor
		// STOP_LBS.
		if (recording) {
			Log.e("SmartLightRunnable", "LBS service already running!");
			return;
		}

		setRecording(true);
		handler.sendMessage(handler.obtainMessage(SmartLightHandlerAbs.MsgWhat.START_LBS.value));

		// An empty last UID never equals a received UID, so the first filtered UID is always
		// notified.
		lastUid = "";

		// Dynamic signal analysis counters.
		int partialHighCount = 0, partialLowCount = 0;
		// Level of the last decoded blink.
		SignalLevel lastBlinkLevel = null;
		SignalLevel prevLevel = null;
		short levelTransitions = 0;
		LiFiBitDecoder lifiDecoder = new LiFiBitDecoder(this);
		int midPhase = 0;

		// Polarity has not been determined yet.
		polarityLocked = false;
		// Skip the first samples after the recording starts.
		warmupSampleCount = 0;
		// Restart the calibration.
		calibrationCount = 0;
		idleSampleCounter = 0;

		// Container to store the data read by
		// the microphone.
		short[] audioData = new short[bufferSize];

		// Start recording audio stream. A recorder that failed to initialise (no microphone
		// permission) cannot start: it is released, and STOP_LBS follows at once.
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
			audioRecord.startRecording();
		else
			setRecording(false);
		while (recording) {
			// Thread.interrupted() clears the interrupt flag. The recorder is released before
			// leaving, and STOP_LBS is still sent after the loop.
			if (Thread.interrupted()) {
				setRecording(false);
				break;
			}

			try {
				int bufferReadResult = audioRecord.read(audioData, 0, bufferSize);
				// These two read errors stop and release the recorder and end the loop; any other
				// result is used as the sample count.
				if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
					setRecording(false);
					break;
				}
				if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
					setRecording(false);
					break;
				}

				int ignoreSample = 0;
				// The first 500 samples after start are skipped, even across reads. With 320
				// samples per read, the first read is skipped whole and the second is processed
				// from index 180.
				if (warmupSampleCount < 500) {
					ignoreSample = Math.min(500 - warmupSampleCount, bufferReadResult);
					warmupSampleCount += ignoreSample;
				}

				// Process each sample.
				for (int i = ignoreSample; i < bufferReadResult; ++i) {
					// Calibration: estimate peaks, thresholds and blink periods.
					if (calibrationCount < 1000) {
						// Hysteresis: the level changes only when a sample crosses the threshold
						// of the opposite side, so noise between the thresholds keeps the current
						// level.
						if (audioData[i] > highThreshold && currentLevel == SignalLevel.LOW) {
							currentLevel = SignalLevel.HIGH;
						} else if (audioData[i] < lowThreshold && currentLevel == SignalLevel.HIGH) {
							currentLevel = SignalLevel.LOW;
						}

						// The first calibration sample resets every estimator. Peaks start at the
						// opposite extremes so the first samples pull them in quickly.
						if (calibrationCount++ == 0) {
							midPhase = 0;
							highPeriod = 100;
							lowPeriod = 100;
							maxHighPeriod = 0;
							maxLowPeriod = 0;
							partialHighCount = 0;
							partialLowCount = 0;
							levelTransitions = 0;
							peakHigh = Short.MIN_VALUE + 3;
							peakLow = Short.MAX_VALUE - 2;
							prevLevel = lastBlinkLevel = currentLevel;
						}
						// Find the thresholds.
						if (peakHigh < audioData[i]) {
							// Moves halfway toward each new maximum: from -32765, a sample of 1000
							// gives -15882.
							peakHigh = (audioData[i] + peakHigh) / 2;
						}
						if (peakLow > audioData[i]) {
							peakLow = (audioData[i] + peakLow) / 2;
						}
						// Thresholds are only set once the peaks come within 100 of each other,
						// which the extreme start values do not. They sit a percentage inside the
						// peak range: with peaks 4000 and -4000 at 25%, highThreshold is 2000 and
						// lowThreshold -2000.
						if (peakHigh + 100 > peakLow) {
							highThreshold = (short) (peakHigh - (peakHigh - peakLow) * highThresholdPercent / 100);
							lowThreshold = (short) (peakLow + (peakHigh - peakLow) * lowThresholdPercent / 100);
						}
						// Count the level transitions.
						if ((currentLevel == SignalLevel.HIGH && prevLevel == SignalLevel.LOW) // Low to high transition.
								|| (currentLevel == SignalLevel.LOW && prevLevel == SignalLevel.HIGH)) { // High to
																											// low
																											// transition.
							++levelTransitions;
							prevLevel = currentLevel;
						}

						// Find the periods.
						if (levelTransitions == 2) {
							// After one HIGH and one LOW half-cycle, the minimum periods move
							// halfway down and the maximum periods halfway up. A highPeriod of 100
							// and a 40-sample half gives 70.
							if (partialHighCount < highPeriod) {
								highPeriod = Math.round((highPeriod + partialHighCount) / 2.0F);
							}
							if (partialHighCount > maxHighPeriod) {
								maxHighPeriod = (maxHighPeriod + partialHighCount) / 2;
							}
							if (partialLowCount < lowPeriod) {
								lowPeriod = Math.round((lowPeriod + partialLowCount) / 2.0F);
							}
							if (partialLowCount > maxLowPeriod) {
								maxLowPeriod = (maxLowPeriod + partialLowCount) / 2;
							}

							partialHighCount = 0;
							partialLowCount = 0;
							levelTransitions = 0;

							lastBlinkLevel = currentLevel;
						}

						if (currentLevel == SignalLevel.HIGH) {
							++partialHighCount;
						} else if (currentLevel == SignalLevel.LOW) {
							++partialLowCount;
						}

						if (calibrationCount == 1000) {
							// Lowers each long-blink limit by one sample. During decoding, a
							// half-cycle counts as long once its count reaches these limits.
							--maxHighPeriod;
							--maxLowPeriod;
							partialHighCount = 0;
							partialLowCount = 0;
							levelTransitions = 0;
							// Decoding starts from a fresh half-cycle at the current level.
							prevLevel = lastBlinkLevel = currentLevel;
						}
					} else {
						// Deadness detection.
						++idleSampleCounter;
						// 44100 samples is one second at the recording rate. Only a frame with a
						// matching header CRC resets the counter. Reaching the limit restarts
						// calibration on the next sample and drops all UID counts.
						if (idleSampleCounter >= deadSampleLimit) {
							idleSampleCounter = 0;
							calibrationCount = 0;
							uidCounts.clear();

							if (useDead) {
								handler.sendMessage(handler.obtainMessage(SmartLightHandlerAbs.MsgWhat.DEAD.value));

								// Next message is NEW by definition.
								lastUid = "";
							}
						}

						// Calibration finished, we're in decode state, now we need to look at the order
						// of high and low samples...

						// Apply threshold to signal.
						if ((audioData[i] > highThreshold) && (currentLevel == SignalLevel.LOW)) {
							currentLevel = SignalLevel.HIGH;
						} else if ((audioData[i] < lowThreshold) && (currentLevel == SignalLevel.HIGH)) {
							currentLevel = SignalLevel.LOW;
						}

						if ((currentLevel == SignalLevel.HIGH && prevLevel == SignalLevel.LOW) || // Low to high
																									// transition.
								(currentLevel == SignalLevel.LOW && prevLevel == SignalLevel.HIGH)) { // High to low
																										// transition.
							if (usePairMode) {
								++levelTransitions;

								// Pair mode decides a bit once two transitions are pending.
								if (levelTransitions == 2) {
									// Right after calibration, half-cycles shorter than the long
									// limit are skipped until a long one is seen, which aligns
									// decoding on a bit boundary.
									if (midPhase == 0) {
										// First blink after calibration: skip it while it is shorter than a full
										// blink.
										if (((prevLevel == SignalLevel.HIGH) && (partialHighCount < maxHighPeriod))
												|| ((prevLevel == SignalLevel.LOW)
														&& (partialLowCount < maxLowPeriod))) {
											if (prevLevel == SignalLevel.HIGH) {
												partialLowCount = 1;
											} else {
												partialHighCount = 1;
											}

											lastBlinkLevel = prevLevel;
											prevLevel = currentLevel;
											--levelTransitions;

											continue;
										} else {
											midPhase = 1;
										}
									}
									// Option 1: was a long high blink?
									if (prevLevel == SignalLevel.HIGH && partialHighCount >= maxHighPeriod) {
										// A long half-cycle gives one bit by itself. Its count is
										// halved and one transition is kept pending, so its second
										// half pairs with the next half-cycle.
										lifiDecoder.receiveBit(this.polarityInverted ? (byte) 0x01 : (byte) 0x00);
										partialLowCount = 0;
										partialHighCount /= 2;
										--levelTransitions;
										lastBlinkLevel = SignalLevel.HIGH;
									}
									// Option 2: was a long low blink?
									else if (prevLevel == SignalLevel.LOW && partialLowCount >= maxLowPeriod) {
										lifiDecoder.receiveBit(this.polarityInverted ? (byte) 0x00 : (byte) 0x01);
										partialHighCount = 0;
										partialLowCount /= 2;
										--levelTransitions;
										lastBlinkLevel = SignalLevel.LOW;
									}
									// Option 3: two short blinks.
									else {
										// Two short halves give a bit from their order: HIGH then
										// LOW gives 1 and LOW then HIGH gives 0, swapped when
										// polarityInverted is set.
										if (lastBlinkLevel == SignalLevel.HIGH && prevLevel == SignalLevel.LOW) {
											lifiDecoder.receiveBit(this.polarityInverted ? (byte) 0x00 : (byte) 0x01);
											partialHighCount = 0;
											partialLowCount = 0;
											levelTransitions = 0;
										} else if (lastBlinkLevel == SignalLevel.LOW && prevLevel == SignalLevel.HIGH) {
											lifiDecoder.receiveBit(this.polarityInverted ? (byte) 0x01 : (byte) 0x00);
											partialHighCount = 0;
											partialLowCount = 0;
											levelTransitions = 0;
										}

										lastBlinkLevel = currentLevel;
									}
								}
							} else {
								// USE 1-SHOT MODE
								if (partialHighCount > 0) {
									// Bit count comes from half-cycle length: 210 HIGH samples
									// with a highPeriod of 100 round to 2 bits of the HIGH value.
									int virtualBitCount = Math.round((float) partialHighCount / highPeriod);
									for (int bitN = 0; bitN < virtualBitCount; ++bitN) {
										lifiDecoder.receiveBit((this.polarityInverted) ? (byte) 0x00 : (byte) 0x01);
									}
								} else if (partialLowCount > 0) {
									int virtualBitCount = Math.round((float) partialLowCount / lowPeriod);
									for (int bitN = 0; bitN < virtualBitCount; ++bitN) {
										lifiDecoder.receiveBit((this.polarityInverted) ? (byte) 0x01 : (byte) 0x00);
									}
								}

								partialLowCount = 0;
								partialHighCount = 0;
							}

							// prevLevel now equals currentLevel.
							prevLevel = currentLevel;
						}

						// Count the sample in the current level.
						if (currentLevel == SignalLevel.HIGH) {
							++partialHighCount;
						} else {
							++partialLowCount;
						}

						// Refresh the peaks and thresholds from samples beyond the thresholds.
						if (audioData[i] > highThreshold) {
							// During decoding, each sample beyond a threshold moves its peak a
							// tenth of the way, and that side's threshold follows. A peak of 4000
							// and a sample of 5000 give 4100.
							peakHigh = (audioData[i] + 9 * peakHigh) / 10;
							highThreshold = (short) (peakHigh - (peakHigh - peakLow) * highThresholdPercent / 100);
						} else if (audioData[i] < lowThreshold) {
							peakLow = (audioData[i] + 9 * peakLow) / 10;
							lowThreshold = (short) (peakLow + (peakHigh - peakLow) * lowThresholdPercent / 100);
						}
					}
				}
			} catch (Throwable t) {
				// Any failure drops only the rest of the current buffer; the loop goes on with the
				// next read.
				Log.e("SmartLightRunnable", t.toString());
			}
		}

		// Sent on every exit from the loop, including read errors and interruption.
		handler.sendMessage(handler.obtainMessage(SmartLightHandlerAbs.MsgWhat.STOP_LBS.value));
	}

	@Override
	public void lifiDecoderKey(byte key) {
		// Only 0xBC is acted on; other keys are ignored. An 0xBC after at least 2 buffered bytes
		// ends one frame and also starts the next, since frameActive stays true.
		if (key == (byte) 0xBC) { // LiFi frame key.
			// The key ends the current frame: read it if it is long enough.
			if (frameActive && (decodeLength >= 2)) {
				readLiFiMessage(decodeBuffer, decodeLength);
			} else {
				// This is the start of a new frame.
				this.frameActive = true;
			}

			this.decodeLength = 0;
		}
	}

	@Override
	public void lifiDecoderData(byte data) {
		// Bytes outside a frame are ignored, and bytes past 512 are dropped without ending the
		// frame.
		if (this.frameActive && (this.decodeLength < this.decodeBuffer.length)) {
			this.decodeBuffer[this.decodeLength++] = data;
		}
	}

	@Override
	public void lifiDecoderError(byte ignored) {
		// Invert polarity after too many errors while it is not confirmed.
		if (!this.polarityLocked && ++polarityMismatchCount >= 50) {
			// While polarity is unconfirmed, every 50 failures flip it. This counter is shared
			// with the frame checks in readLiFiMessage.
			polarityMismatchCount = 0;
			this.polarityInverted = !this.polarityInverted;
		}

		// The current frame is dropped until the next 0xBC key.
		frameActive = false;
	}

	/**
	 * Reads a received LiFi frame and notifies the handler. Frame layout:
	 * <ul>
	 * <li>1 header byte: b6-b5 UID type, b4-b1 user data length code, b0 CRC over
	 * user data flag</li>
	 * <li>1 UID length byte for UID type 0</li>
	 * <li>UID bytes (in reverse order)</li>
	 * <li>1 byte: CRC-8 over all the previous bytes</li>
	 * <li>1 user data length byte when the length code is 0</li>
	 * <li>user data bytes (in reverse order), then optional CRC-8 over the user
	 * data part</li>
	 * </ul>
	 * A valid frame confirms the polarity; an invalid one counts as a polarity
	 * mismatch.
	 */
	private void readLiFiMessage(byte[] iLiFiMsg, int iLiFiMsgLength) {
		int extraHeaderBytes = 0;
		LiFiMessage.UserDataStatus status = LiFiMessage.UserDataStatus.NO_DATA;
		byte[] allUserdata = new byte[0]; // No user data yet.

		// Uid elements.
		byte uidType = (byte) ((iLiFiMsg[0] & 0x60) >> 5);
		// Worked example: a header of 0x45 gives UID type 2 (4-byte UID), length code 2 (one user
		// data byte) and the CRC flag set. Code 1 means no user data, so its CRC flag is ignored.
		byte userDataCode = (byte) ((iLiFiMsg[0] & 0x1E) >> 1);
		// CRC over user data flag.
		boolean userDataCrc = userDataCode != 1 && (iLiFiMsg[0] & 0x01) == 0x01;

		int uidLength;
		// Type 1 yields a zero-length UID; only type 0 takes a length byte.
		switch (uidType) {
		case 0: // UID length given by the next byte.
			uidLength = (iLiFiMsg[1] & 0xFF);
			++extraHeaderBytes;
			break;
		case 2:
			uidLength = 4;
			break;
		case 3:
			uidLength = 16;
			break;
		default:
			uidLength = 0;
			break;
		}

		// Position of the CRC over the header and the UID.
		int uidCrcPos = extraHeaderBytes + (uidLength + 1);
		// With type 2, uidCrcPos is 5: header at 0, UID at 1 to 4, and the CRC at 5 covering bytes
		// 0 to 4. The frame must reach the CRC byte.
		if (uidCrcPos >= iLiFiMsgLength) {
			// LiFi frame too short.
			if (!this.polarityLocked && ++polarityMismatchCount >= 50) {
				polarityMismatchCount = 0;
				this.polarityInverted = !this.polarityInverted;
			}
		} else if (crc8.computeCrc(iLiFiMsg, uidCrcPos) == iLiFiMsg[uidCrcPos]) {
			// The polarity is confirmed: save it.
			if (!this.polarityLocked) {
				this.polarityLocked = true;
				// Polarity stays locked until run() starts again. The preference is written only
				// when missing or different, and commit() writes synchronously.
				if (!prefs.contains("smartlight_saved_polarity")
						|| prefs.getBoolean("smartlight_saved_polarity", false) != this.polarityInverted) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("smartlight_saved_polarity", this.polarityInverted);
					editor.commit();
				}
			}

			// Tag has transmitted a valid LiFi message: reengage deadness timeout.
			idleSampleCounter = 0;

			byte[] uid = new byte[uidLength];
			for (int i = 0; i < uidLength; i++) {
				// UID bytes are stored reversed: uid[0] is the byte just before the CRC.
				uid[i] = iLiFiMsg[uidCrcPos - 1 - i];
			}

			if (receiveFilteredUid && uidLength > 0) {
				// Message filtering: notify an UID once it has been received often enough.
				String uidStr = new String(uid, StandardCharsets.ISO_8859_1);
				// A repeat of the last notified UID is not counted while no other UID has been
				// counted. All UIDs share the map, which is cleared when any of them reaches
				// filterThreshold, so A, A, A notifies A on the third frame.
				if (!uidStr.equals(lastUid) || (uidCounts.size() != 0)) {
					if (uidCounts.containsKey(uidStr)) {
						int count = uidCounts.get(uidStr) + 1;
						if (count >= filterThreshold) {
							if (!lastUid.equals(uidStr)) {
								handler.sendMessage(handler.obtainMessage(
										SmartLightHandlerAbs.MsgWhat.FILTERED_UID.value, uid));
								lastUid = uidStr;
							}
							// Reset map counts.
							uidCounts.clear();
						} else {
							uidCounts.put(uidStr, count);
						}
					} else {
						uidCounts.put(uidStr, 1);
					}
				}
			}

			if (receiveAllLiFiMsg) {
				int userDataLength;
				// Code 0 reads the length from the byte after the UID CRC (0 to 255). Codes 1 to
				// 15 mean 0 to 14 bytes.
				switch (userDataCode) {
				case 0: // Length given by the byte following the UID CRC.
					if (uidCrcPos + 1 >= iLiFiMsgLength) {
						userDataLength = 0;
						status = LiFiMessage.UserDataStatus.DATA_ERROR;
						break;
					}
					userDataLength = iLiFiMsg[uidCrcPos + 1] & 0xFF;
					break;
				default:
					userDataLength = userDataCode - 1;
					break;
				}

				if (userDataLength > 0) {
					// Position of the last user data byte.
					int userDataEnd = uidCrcPos + (userDataCode == 0 ? 1 : 0) + userDataLength;
					// Example with code 0, length 3 and the CRC at 5: the length byte is at 6,
					// data at 7 to 9, and userDataEnd is 9. The CRC covers bytes 6 to 9, including
					// the length byte, and is expected at 10. With a non-zero code, the CRC covers
					// only the data bytes.
					if (userDataEnd + (userDataCrc ? 1 : 0) < iLiFiMsgLength) {
						if (userDataCrc && crc8.computeCrc(iLiFiMsg, uidCrcPos + 1,
								userDataEnd - uidCrcPos) != iLiFiMsg[userDataEnd + 1]) {
							status = LiFiMessage.UserDataStatus.CRC_NOK;
						} else {
							status = userDataCrc ? LiFiMessage.UserDataStatus.CRC_OK
									: LiFiMessage.UserDataStatus.NO_CRC;
							allUserdata = new byte[userDataLength];
							for (int i = 0; i < userDataLength; i++) {
								// User data is stored reversed: allUserdata[0] is the last byte of
								// the data field.
								allUserdata[i] = iLiFiMsg[userDataEnd - i];
							}
						}
					} else {
						// ERROR: the full LiFi message not received.
						status = LiFiMessage.UserDataStatus.DATA_ERROR;
					}
				}

				// Sent for every frame whose header CRC matches, including NO_DATA, DATA_ERROR and
				// CRC_NOK, whose data array is then empty.
				handler.sendMessage(handler.obtainMessage(SmartLightHandlerAbs.MsgWhat.NEW_MESSAGE.value,
						new LiFiMessage(uid, status, allUserdata)));
			}
		} else {
			// CRC-8 checksum failed.
			if (!this.polarityLocked && ++polarityMismatchCount >= 50) {
				polarityMismatchCount = 0;
				this.polarityInverted = !this.polarityInverted;
			}
		}
	}

}
