package com.alnorix.opticallbs;

import android.os.Handler;
import android.os.Message;

public abstract class SmartLightHandlerAbs extends Handler {

	/**
	 * Values for the {@link android.os.Message} object what field when a Message is
	 * sent.
	 */
	public enum MsgWhat {
		/**
		 * The LBS service was started.<br/>
		 * NULL would normally be attached to the Message.
		 */
		START_LBS,

		/**
		 * New LiFi message received. The LiFiMessage object is received in the Message
		 * obj attribute.
		 */
		NEW_MESSAGE,

		/**
		 * An UID has been received several times in a row. The uid is received as a
		 * byte[] in the Message.obj attribute.
		 */
		FILTERED_UID,

		/**
		 * No valid LiFi message has been received for a while; the calibration is
		 * restarted.<br/>
		 * NULL would normally be attached to the Message.
		 */

		DEAD,

		/**
		 * The LBS service has been stopped.<br/>
		 * NULL would normally be attached to the Message.
		 */
		STOP_LBS,

		REQUEST_MSG_HANDLER;

		/**
		 * Message.what carries this ordinal. Sender and receiver rely on the same constant order,
		 * so inserting a constant shifts every later value.
		 */
		public final int value = ordinal();
	}

	@Override
	public void handleMessage(Message inputMessage) {

		// Subclasses override this to act on MsgWhat values; this class adds no handling of its
		// own.
		super.handleMessage(inputMessage);
	}
}
