package com.alnorix.opticallbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartLightRunnableTest {

	private static final byte[] UID = { 1, 2, 3, 4 };
	private static final byte[] DATA = { 0x11, 0x22 };

	/** Records the MsgWhat and object of each message it gets. */
	static final class RecordingHandler extends SmartLightHandlerAbs {
		final List<SmartLightHandlerAbs.MsgWhat> whats = new ArrayList<>();
		final List<Object> objects = new ArrayList<>();

		@Override
		public void handleMessage(Message message) {
			whats.add(SmartLightHandlerAbs.MsgWhat.values()[message.what]);
			objects.add(message.obj);
		}

		List<LiFiMessage> lifiMessages() {
			List<LiFiMessage> messages = new ArrayList<>();
			for (Object object : objects) {
				if (object instanceof LiFiMessage) {
					messages.add((LiFiMessage) object);
				}
			}
			return messages;
		}
	}

	private final RecordingHandler handler = new RecordingHandler();

	private SmartLightRunnable newRunnable() {
		return new SmartLightRunnable(handler, RuntimeEnvironment.getApplication());
	}

	/** Runs the runnable on a thread of its own until the light has played out, then stops it. */
	private void receive(SmartLightRunnable runnable, LiFiLight light) throws InterruptedException {
		light.play();
		Thread thread = new Thread(runnable);
		thread.start();
		light.awaitEnd();
		stop(thread);
	}

	private void stop(Thread thread) throws InterruptedException {
		while (thread.isAlive()) {
			thread.interrupt();
			thread.join(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void decodesFramesIntoNewMessages() throws Exception {
		receive(newRunnable(), new LiFiLight(false).send(LiFiLight.frame(UID, DATA, true),
				LiFiLight.frame(new byte[] { 9, 8, 7 }, new byte[0], false)));

		List<LiFiMessage> messages = handler.lifiMessages();
		assertEquals(2, messages.size());
		assertArrayEquals(UID, messages.get(0).getUID());
		assertEquals(LiFiMessage.UserDataStatus.CRC_OK, messages.get(0).getUserDataStatus());
		assertArrayEquals(DATA, messages.get(0).getUserData());
		assertArrayEquals(new byte[] { 9, 8, 7 }, messages.get(1).getUID());
		assertEquals(LiFiMessage.UserDataStatus.NO_DATA, messages.get(1).getUserDataStatus());
	}
}
