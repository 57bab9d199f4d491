/*
 * Holds string key constants for transfer code; interface fields are implicitly public, static and
 * final, so implementing classes can use them unqualified.
 */
package com.eldanex.transfer;

public interface OtmmTransferConstants {
    public static final String PROCESS_ID = "PROCESS_ID";
    public static final String USER_ID = "USER_ID";
    public static final String DOMAIN = "DOMAIN";
    /**
     * Unlike most keys here, the value is camel case and differs from the constant name, so match
     * it only through the constant.
     */
    public static final String IS_HTML_UX = "isHTMLUX";
    public static final String MESSAGE_DIGEST = "messageDigest";
    public static final String FALLBACK_URL = "fallbackUrl";
    public static final String BASE_URL_STRING = "BASE_URL";
    public static final String UPLOAD_URL_PATH = "UPLOAD_URL_PATH";
    public static final String SESSION_ID = "SESSION_ID";
    public static final String EMAIL_DOWNLOAD = "EMAIL_DOWNLOAD";
    public static final String RECIPIENT_EMAIL_ADDRESSES = "RECIPIENT_EMAIL_ADDRESSES";
    public static final String SHARE_ASSET_EMAIL_URL = "SHARE_ASSET_EMAIL_URL";
    public static final String NO_OF_DAYS_TO_EXPIRE = "NO_OF_DAYS_TO_EXPIRE";
}
