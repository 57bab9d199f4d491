/*
 * Defines the configuration keys for the MFT transfer scheme. Each key constant except the last
 * holds its own name as its value. MFTTransferSchemeServer reads the enterprise URL, internal URL
 * and email download context entries from the config map it receives in initialize, and it also
 * writes the enterprise URL and email download context entries back into that map.
 */
package com.eldanex.transfer.mft;

public interface MFTTransferSchemeConstants {
	public static final String MFT_ENTERPRISE_SERVER_URL = "MFT_ENTERPRISE_SERVER_URL";
	public static final String INTERNAL_MFT_ENTERPRISE_SERVER_URL = "INTERNAL_MFT_ENTERPRISE_SERVER_URL";
	public static final String MFT_EMAIL_DOWNLOAD_CONTEXT = "MFT_EMAIL_DOWNLOAD_CONTEXT";
	public static final String MFT_HTTP_PORT = "MFT_HTTP_PORT";
	public static final String MFT_WEB_CONTEXT = "MFT_WEB_CONTEXT";
	public static final String MFT_HOST_NAME = "MFT_HOST_NAME";
	public static final String MFT_PROTOCOL = "MFT_PROTOCOL";
	public static final String MFT_USER_NAME = "MFT_USER_NAME";
	public static final String MFT_PORT = "MFT_PORT";
	public static final String MFT_RETRY_COUNT = "MFT_RETRY_COUNT";
	public static final String MFT_RETRY_INTERVAL = "MFT_RETRY_INTERVAL";
	public static final String MFT_AFT_MODE = "MFT_AFT_MODE";
	public static final String MFT_IGNORE_SERVER_SETTINGS = "MFT_IGNORE_SERVER_SETTINGS";
	public static final String MFT_STROM_FIXED_SEND_RATE = "MFT_STROM_FIXED_SEND_RATE";
	
	/**
	 * Unlike the constants above, this one holds a value rather than the name of a key.
	 */
	public static final String MFT_EXPIRE_MAGNITUDE_DAYS_IND = "0";
}
