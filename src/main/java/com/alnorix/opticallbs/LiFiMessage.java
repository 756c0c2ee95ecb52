package com.alnorix.opticallbs;

/**
 * A LiFi message contains up to 2 informations: A necessary UID (Unique
 * IDentifier) and possibly some user data. Error checking information is
 * present in the message to validate it.
 * 
 */
public class LiFiMessage {

	/**
	 * Status of the user data attached to the message.
	 */
	public enum UserDataStatus {
		/**
		 * No user data were detected.
		 */
		NO_DATA,

		/**
		 * No CRC were present to check user data validity.
		 */
		NO_CRC,

		/**
		 * Computed CRC over user data is correct.
		 */
		CRC_OK,

		/**
		 * Computed CRC over user data is not correct.
		 */
		CRC_NOK,

		/**
		 * User data could not be read completely.
		 */
		DATA_ERROR;

		/**
		 * The value is the declaration position, so inserting or reordering constants changes the
		 * number a receiver compares against.
		 */
		public final int value = ordinal();
	}

	/**
	 * UID assigned to the object.
	 */
	private byte[] uid;
	/**
	 * Status of the user data mapped to the UID.
	 */
	private UserDataStatus userDataStatus;
	/**
	 * User data received, empty if there are none or if their CRC is not correct.
	 */
	private byte[] userData;

	public byte[] getUID() {
		return uid;
	}

	public UserDataStatus getUserDataStatus() {
		return userDataStatus;
	}

	public byte[] getUserData() {
		return userData;
	}

	/**
	 * Package-private, so messages are only built inside this package. The arrays are kept as
	 * passed, and the getters return them without copying.
	 */
	LiFiMessage(byte[] uid, UserDataStatus userDataStatus, byte[] userData) {
		this.uid = uid;
		this.userDataStatus = userDataStatus;
		this.userData = userData;
	}
}
