/*
 * Builds a LiFiLight signal from the -Dframes property, plays it to every AudioRecord through
 * Robolectric's ShadowAudioRecord, and runs a SmartLightRunnable on its own thread with a handler
 * that prints each message it gets. The frames are queued with send before play, and the runnable
 * thread starts only after play. awaitEnd then blocks until a read finds the signal played out.
 * Afterwards the thread is interrupted until it dies, and the main looper is idled so that the
 * queued handler messages reach PrintingHandler.
 */
package com.alnorix.opticallbs.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.alnorix.opticallbs.LiFiLight;
import com.alnorix.opticallbs.LiFiMessage;
import com.alnorix.opticallbs.SmartLightHandlerAbs;
import com.alnorix.opticallbs.SmartLightRunnable;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app receiving LiFi messages, with the stand-in light sending the frames given as
 * -Dframes=UID[:DATA],... in hex:
 * mvn -q test -Dtest=LiFiReceiverExample -Dframes=01020304:1122,01020304:1122,01020304:1122,A1B2C3D4
 */
@RunWith(RobolectricTestRunner.class)
public class LiFiReceiverExample {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	/** Prints each message it gets. */
	static final class PrintingHandler extends SmartLightHandlerAbs {
		@Override
		public void handleMessage(Message message) {
			// message.what is read as an ordinal of MsgWhat, so a what outside its range would
			// throw ArrayIndexOutOfBoundsException.
			SmartLightHandlerAbs.MsgWhat what = SmartLightHandlerAbs.MsgWhat.values()[message.what];
			if (what == SmartLightHandlerAbs.MsgWhat.NEW_MESSAGE) {
				LiFiMessage lifiMessage = (LiFiMessage) message.obj;
				System.out.println(what + " uid=" + HEX.formatHex(lifiMessage.getUID()) + " status="
						+ lifiMessage.getUserDataStatus() + " data=" + HEX.formatHex(lifiMessage.getUserData()));
			} else if (what == SmartLightHandlerAbs.MsgWhat.FILTERED_UID) {
				// For FILTERED_UID the obj is the raw UID bytes rather than a LiFiMessage.
				System.out.println(what + " " + HEX.formatHex((byte[]) message.obj));
			} else {
				System.out.println(what);
			}
		}
	}

	@Test
	public void receive() throws InterruptedException {
		String frames = System.getProperty("frames");
		if (frames == null) {
			System.out.println("Usage: mvn -q test -Dtest=LiFiReceiverExample -Dframes=UID[:DATA],...\n"
					+ "  each frame a UID in hex, then optionally ':' and user data in hex, e.g.\n"
					+ "  -Dframes=01020304:1122,01020304:1122,01020304:1122,A1B2C3D4");
			return;
		}
		LiFiLight light = new LiFiLight(false);
		for (String item : frames.split(",")) {
			// An item without ':' has one part and gets empty user data, so A1B2C3D4 becomes a
			// frame with that UID and no data; the true argument asks for a user data CRC.
			String[] parts = item.split(":");
			light.send(LiFiLight.frame(HEX.parseHex(parts[0]),
					parts.length > 1 ? HEX.parseHex(parts[1]) : new byte[0], true));
		}
		light.play();

		SmartLightRunnable runnable = new SmartLightRunnable(new PrintingHandler(), RuntimeEnvironment.getApplication());
		Thread thread = new Thread(runnable);
		thread.start();
		// awaitEnd returns only after a read has found no samples left, so the runnable has read
		// every frame before the interrupts begin.
		light.awaitEnd();
		// The runnable stops at an interrupt it sees; keep interrupting until it has ended.
		while (thread.isAlive()) {
			thread.interrupt();
			thread.join(100);
		}
		// Messages the runnable posted wait in the main looper's queue until it is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
