package com.ralnevan.sdk.c2dm;

/**
 * 
 * It defines the various constants used like Error codes, intent names etc. 
 * 
 *
 */
public interface GoogleCloudConstants {

	/**
	 * It defines the different intent names used to register, unregister and receive from ralnevan server.
	 *
	 */
	public interface Intent {
		/** Intent used to register  */
		public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
		/** Intent used to receive messages */
		public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	}

	/**
	 * It defines the key of the intent extra parameter defined
	 *
	 */
	public interface Extra {
		/** key for registration id */
		public static final String EXTRA_REGISTRATION_ID = "registration_id";
		/** key for error notification */
		public static final String EXTRA_ERROR = "error";
		/** key for unregister notification */
		public static final String EXTRA_UNREGISTERED = "unregistered";
	}

	/**
	 * It describes the error code when registration notification is received 
	 *
	 */
	public interface ErrorCode {
		/** Error Code , Signals an error while getting phone registration */
		public final static String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
		/** Error Code , when phone does not contain valid account */
		public final static String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
		/** Error Code , when authentication fails from android server */
		public final static String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
		/** Error Code , if too many registrations are done for the sender id */
		public final static String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
		/** Error Code , If invalid sender id is defined */
		public final static String ERR_INVALID_SENDER = "INVALID_SENDER";
		/** Error Code if subsystem fails */
		public final static String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
		/** Error Code if invalid parameters are passed */
		public final static String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";

		
	}

}
