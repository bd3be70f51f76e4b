/*
 * Shared settings: preference file name, supported default language, limits, timings in
 * milliseconds, default TDS endpoint, app-info node names and logging tags.
 */
package com.mideno.atpass;

public class Constant {
	
	/**
	 * Name of the private preferences file that ApplicationManager opens in initialized.
	 */
	public static final String APP_PREF_FILE = "atpass_pref";
	
	/**
	 * Besides zh_CN and zh_TW, the only language ApplicationManager accepts; it is also the
	 * fallback.
	 */
	public static final String DEFAULT_LANG = "en_US";
		
	public static final String DEFAULT_PIN = "8888";
	
	public static final int MAX_TOKENS_LIMIT = 8;
	
	public static final int MAX_RETRY_COUNT_B4_CHALLENGE = 3;
	
	public static final int MAX_RETRY_COUNT_B4_PROMT_WIPE = 3;
	
	/**
	 * Request code checked in ActivateTokenActivity.onRequestPermissionsResult; the account picker
	 * there uses 10 instead.
	 */
	public static final int REQUEST_PERMISSIONS = 0;
	
	public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 0;
	
	public static final int REQUEST_PERMISSION_READ_PHONE_STATE = 0;
	
	/**
	 * Ten seconds; the activities compare it with the milliseconds between onStop and onResume
	 * before asking for the PIN again.
	 */
	public static final long MAX_IDLE_TIME_B4_LOCK = 10 * 1000;
	
	public static final int MAX_PENALTY_COUNT = 20;
	
	public static final long RETRY_PENALTY = 15 * 60 * 1000;
	
	public static final long OTP_GEN_SEPERATION = 5 * 1000; 
	
	public static final long OTP_DISPLAY_TIME = 60 * 1000;
	
	public static final long CONNECTION_TIMEOUT = 20 * 1000;
	
	public static final int TOKEN_SECRET_LEN = 16;
	
	/**
	 * Default TDS endpoint, returned when none is stored and written back by resetTDSToDefault; it
	 * has no port part.
	 */
	public static final String DEFAULT_TDS_ENDPOINT = "tds.tokenservice.example";
	
	public static final boolean DEFAULT_HTTPS_USED = false;
	
	public static final String DEFAULT_INST_NAME = "AT.PASS Insuitition";  
	
	public static final String APPINFO_NODENAME_DISPLAYNAME = "displayname";
	
	public static final String APPINFO_NODENAME_DESCRIPTION = "description";
	
	public static final String APPINFO_NODENAME_VERSION = "version";
	
	public static final String APPINFO_NODENAME_LOGO = "logo";
	
	public static final String APP_LOG_TAG = "ATPASS_TK_V206";

	public static final String APP_LOG_VER = "_V206";
	
	public static final String TDS_ERR_1208 = "{\"errorcode\":\"1208\"}";
	
	public static final String TDS_ERR_1209 = "{\"errorcode\":\"1209\"}";

}
