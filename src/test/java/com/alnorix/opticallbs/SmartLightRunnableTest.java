/*
 * Tests SmartLightRunnable against LiFiLight samples served through ShadowAudioRecord, and records
 * every message its handler gets. Many tests go through receive, which applies a setUp callback,
 * plays the light and starts the runnable on a new thread. It then waits for awaitEnd, interrupts
 * the thread until it ends, and idles the main looper so the posted messages arrive in
 * RecordingHandler. runTwice instead runs the runnable twice on the test thread, for failures
 * where a run returns by itself.
 */
package com.alnorix.opticallbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.alnorix.opticallbs.LiFiMessage.UserDataStatus;
import com.alnorix.opticallbs.SmartLightHandlerAbs.MsgWhat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SmartLightRunnableTest {

	private static final byte[] UID = { 1, 2, 3, 4 };
	private static final byte[] DATA = { 0x11, 0x22 };
	/**
	 * One frame with a 4-byte UID, two bytes of user data and a user data CRC, used by many tests
	 * directly or through repeat.
	 */
	private static final byte[] FRAME = LiFiLight.frame(UID, DATA, true);

	/** Records the MsgWhat of each message it gets, and each LiFiMessage. */
	static final class RecordingHandler extends SmartLightHandlerAbs {
		final List<MsgWhat> whats = new ArrayList<>();
		final List<LiFiMessage> lifiMessages = new ArrayList<>();

		@Override
		public void handleMessage(Message message) {
			// what is read as a MsgWhat ordinal; lifiMessages keeps only those messages whose obj
			// is a LiFiMessage.
			whats.add(MsgWhat.values()[message.what]);
			if (message.obj instanceof LiFiMessage) {
				lifiMessages.add((LiFiMessage) message.obj);
			}
		}

		int count(MsgWhat what) {
			return Collections.frequency(whats, what);
		}
	}

	/** A recorder that fails to initialise, as one without the microphone permission does. */
	@Implements(AudioRecord.class)
	public static class UninitialisedAudioRecord {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			return 22050;
		}

		@Implementation
		protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int bufferSize, int[] sessionId, Parcel attributionSource,
				long nativeRecord, int maxSharedAudioHistoryMs, int halFlags) {
			// Returning ERROR from native setup leaves the AudioRecord uninitialised, so the
			// runnable can never start reading.
			return AudioRecord.ERROR;
		}
	}

	/** Runs the runnable twice on this thread, and returns what its handler got. */
	private static RecordingHandler runTwice() {
		RecordingHandler handler = new RecordingHandler();
		SmartLightRunnable runnable = new SmartLightRunnable(handler, RuntimeEnvironment.getApplication());
		runnable.run();
		runnable.run();
		// Both runs post from this thread, so their messages arrive only once the main looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		return handler;
	}

	/** Receives the light with a new runnable set up as given, and returns what its handler got. */
	private static RecordingHandler receive(LiFiLight light, Consumer<SmartLightRunnable> setUp)
			throws InterruptedException {
		RecordingHandler handler = new RecordingHandler();
		SmartLightRunnable runnable = new SmartLightRunnable(handler, RuntimeEnvironment.getApplication());
		setUp.accept(runnable);
		// play comes before the thread starts, so the runnable's recorder reads this light from
		// its first read.
		light.play();
		Thread thread = new Thread(runnable);
		thread.start();
		light.awaitEnd();
		stop(thread);
		return handler;
	}

	private static RecordingHandler receive(LiFiLight light) throws InterruptedException {
		return receive(light, runnable -> {});
	}

	/** Interrupts the thread until it has ended, then delivers its messages. */
	private static void stop(Thread thread) throws InterruptedException {
		// join(100) bounds each wait, so the interrupt is sent again every 100 ms until the
		// runnable has seen one and returned.
		while (thread.isAlive()) {
			thread.interrupt();
			thread.join(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static LiFiLight repeat(boolean inverted, int times) {
		LiFiLight light = new LiFiLight(inverted);
		for (int i = 0; i < times; i++) {
			light.send(FRAME);
		}
		return light;
	}

	private static void assertMessage(LiFiMessage message, byte[] uid, UserDataStatus status, byte[] data) {
		assertArrayEquals(uid, message.getUID());
		assertEquals(status, message.getUserDataStatus());
		assertArrayEquals(data, message.getUserData());
	}

	@Test
	public void startSendsStartLbsOnceAndASecondRunReturnsAtOnce() throws Exception {
		RecordingHandler handler = new RecordingHandler();
		SmartLightRunnable runnable = new SmartLightRunnable(handler, RuntimeEnvironment.getApplication());
		LiFiLight light = repeat(false, 1);
		light.play();
		Thread first = new Thread(runnable);
		first.start();
		light.awaitEnd();
		// The first thread is still recording here, since only stop ends it; a second run of the
		// same runnable must return within 5 seconds and send no second START_LBS.
		Thread second = new Thread(runnable);
		second.start();
		second.join(5000);
		// Read before stop, because stop would end the thread anyway by interrupting it.
		boolean secondReturned = !second.isAlive();
		stop(second);
		stop(first);

		assertTrue(secondReturned);
		assertEquals(MsgWhat.START_LBS, handler.whats.get(0));
		// START_LBS is the first message and comes exactly once across both runs.
		assertEquals(1, handler.count(MsgWhat.START_LBS));
	}

	@Test
	public void aReadErrorStopsWithStopLbsAndTheNextRunStartsAgain() {
		// Every read fails, so each run ends by itself after its START_LBS and the test needs no
		// extra thread.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		assertEquals(Arrays.asList(MsgWhat.START_LBS, MsgWhat.STOP_LBS, MsgWhat.START_LBS, MsgWhat.STOP_LBS),
				runTwice().whats);
	}

	@Test
	@Config(shadows = UninitialisedAudioRecord.class)
	public void aRecorderThatFailsToInitialiseStopsWithStopLbsAndTheNextRunStartsAgain() {
		// The recorder fails at setup, so each run sends STOP_LBS right after START_LBS and
		// returns.
		assertEquals(Arrays.asList(MsgWhat.START_LBS, MsgWhat.STOP_LBS, MsgWhat.START_LBS, MsgWhat.STOP_LBS),
				runTwice().whats);
	}

	@Test
	public void decodesFramesIntoNewMessages() throws Exception {
		byte[] threeByteUid = { 9, 8, 7 };
		// A 3-byte UID gets UID type 0, so this frame also carries a UID length byte.
		RecordingHandler handler = receive(new LiFiLight(false).send(FRAME, LiFiLight.frame(threeByteUid, DATA, true)));

		assertEquals(2, handler.lifiMessages.size());
		assertMessage(handler.lifiMessages.get(0), UID, UserDataStatus.CRC_OK, DATA);
		assertMessage(handler.lifiMessages.get(1), threeByteUid, UserDataStatus.CRC_OK, DATA);
	}

	@Test
	public void filteredUidComesOnceAtTheThirdFrameUnlessTurnedOff() throws Exception {
		RecordingHandler on = receive(repeat(false, 5));
		assertEquals(1, on.count(MsgWhat.FILTERED_UID));
		// With five identical frames, FILTERED_UID comes once and after exactly two NEW_MESSAGEs,
		// that is, at the third sighting of the same UID.
		int filtered = on.whats.indexOf(MsgWhat.FILTERED_UID);
		assertEquals(2, Collections.frequency(on.whats.subList(0, filtered), MsgWhat.NEW_MESSAGE));

		// With filtering off, all five frames come through as NEW_MESSAGE.
		RecordingHandler off = receive(repeat(false, 5), runnable -> runnable.setReceiveFilteredIdMsg(false));
		assertEquals(5, off.count(MsgWhat.NEW_MESSAGE));
		assertEquals(0, off.count(MsgWhat.FILTERED_UID));

		// UIDs whose bytes are not valid UTF-8 (the default charset) are still told apart.
		byte[] a = LiFiLight.frame(new byte[] { (byte) 0x80, 2, 3, 4 }, DATA, true);
		byte[] b = LiFiLight.frame(new byte[] { (byte) 0x81, 2, 3, 4 }, DATA, true);
		// a arrives twice and b once, so a FILTERED_UID here would mean the two UIDs had been
		// taken as equal.
		assertEquals(0, receive(new LiFiLight(false).send(a, b, a)).count(MsgWhat.FILTERED_UID));
	}

	@Test
	public void aSecondWithoutValidFramesGivesDeadUnlessTurnedOff() throws Exception {
		// 44100 samples of silence last one second at the light's 44100 Hz rate; DEAD comes after
		// the single frame and before the STOP_LBS caused by the interrupt.
		RecordingHandler on = receive(repeat(false, 1).silence(44100));
		assertEquals(Arrays.asList(MsgWhat.START_LBS, MsgWhat.NEW_MESSAGE, MsgWhat.DEAD, MsgWhat.STOP_LBS), on.whats);

		RecordingHandler off = receive(repeat(false, 1).silence(44100), runnable -> runnable.setUseDead(false));
		assertEquals(0, off.count(MsgWhat.DEAD));
	}

	@Test
	public void invertedSignalIsDecodedAfterFlipsAndItsPolaritySavedForTheNextRunnable() throws Exception {
		// 50 failures flip the polarity; the first frames, and a recalibration or two, are lost.
		RecordingHandler flipping = receive(repeat(true, 60));
		assertTrue(flipping.lifiMessages.size() > 0);
		assertMessage(flipping.lifiMessages.get(0), UID, UserDataStatus.CRC_OK, DATA);
		// The flipped polarity is saved as smartlight_saved_polarity in the SmartLightRunnable
		// preferences.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("SmartLightRunnable", 0)
				.getBoolean("smartlight_saved_polarity", false));

		// A new runnable reads that saved polarity, so a single inverted frame now decodes without
		// any flips.
		RecordingHandler next = receive(repeat(true, 1));
		assertEquals(1, next.lifiMessages.size());
	}

	@Test
	public void interruptStopsWithStopLbs() throws Exception {
		List<SmartLightRunnable> runnables = new ArrayList<>();
		// Passing runnables::add as setUp keeps the runnable, so isRecording can be checked after
		// it stopped.
		RecordingHandler handler = receive(repeat(false, 1), runnables::add);

		assertEquals(MsgWhat.STOP_LBS, handler.whats.get(handler.whats.size() - 1));
		// After the interrupt, the last message is STOP_LBS and the runnable no longer reports
		// recording.
		assertFalse(runnables.get(0).isRecording());
	}

	@Test
	public void receiveAllOffSendsNoNewMessageButFilteredUid() throws Exception {
		// With receive-all off, the third of three identical frames still gives FILTERED_UID.
		RecordingHandler handler = receive(repeat(false, 3), runnable -> runnable.setReceiveAllLiFiMsg(false));
		assertEquals(0, handler.count(MsgWhat.NEW_MESSAGE));
		assertEquals(1, handler.count(MsgWhat.FILTERED_UID));
	}

	@Test
	public void readsEachUidType() throws Exception {
		byte[] sixteenByteUid = new byte[16];
		Arrays.fill(sixteenByteUid, (byte) 0x5A);
		// UIDs of 6, 0, 4 and 16 bytes get UID types 0, 1, 2 and 3 in LiFiLight.frame; with no
		// user data, each should report NO_DATA.
		byte[][] uids = { { 9, 8, 7, 6, 5, 4 }, {}, UID, sixteenByteUid };
		LiFiLight light = new LiFiLight(false);
		for (byte[] uid : uids) {
			light.send(LiFiLight.frame(uid, new byte[0], false));
		}
		RecordingHandler handler = receive(light);

		assertEquals(uids.length, handler.lifiMessages.size());
		for (int i = 0; i < uids.length; i++) {
			assertMessage(handler.lifiMessages.get(i), uids[i], UserDataStatus.NO_DATA, new byte[0]);
		}
	}

	@Test
	public void userDataStatusesAndDroppedFrames() throws Exception {
		byte[] longData = new byte[15];
		Arrays.fill(longData, (byte) 0x33);
		byte[] badDataCrc = FRAME.clone();
		// Flipping the last byte breaks only the user data CRC.
		badDataCrc[badDataCrc.length - 1] ^= 0xFF;
		byte[] badUidCrc = FRAME.clone();
		// Byte 5 of FRAME is its UID CRC: the header is byte 0 and the four UID bytes are bytes 1
		// to 4.
		badUidCrc[5] ^= 0xFF;
		LiFiLight light = new LiFiLight(false).send(
				LiFiLight.frame(UID, longData, true), // length code 0, with its length byte
				LiFiLight.frame(UID, DATA, false),
				badDataCrc,
				Arrays.copyOf(FRAME, 5), // ends before its UID CRC
				Arrays.copyOf(LiFiLight.frame(UID, new byte[] { 1, 2, 3 }, true), 8), // cut short
				Arrays.copyOf(LiFiLight.frame(UID, longData, true), 6), // no length byte
				badUidCrc);
		RecordingHandler handler = receive(light);

		// Seven frames give five messages, because the frame that ends before its UID CRC and the
		// one with a broken UID CRC give none.
		assertEquals(5, handler.lifiMessages.size());
		assertMessage(handler.lifiMessages.get(0), UID, UserDataStatus.CRC_OK, longData);
		assertMessage(handler.lifiMessages.get(1), UID, UserDataStatus.NO_CRC, DATA);
		// When user data fails its check, it comes back empty rather than as received.
		assertMessage(handler.lifiMessages.get(2), UID, UserDataStatus.CRC_NOK, new byte[0]);
		assertMessage(handler.lifiMessages.get(3), UID, UserDataStatus.DATA_ERROR, new byte[0]);
		assertMessage(handler.lifiMessages.get(4), UID, UserDataStatus.DATA_ERROR, new byte[0]);
	}
}
