/*
 * Defines configuration key names, message format templates and the default scheme name used when
 * building transfer scheme configuration; implementing classes inherit them unqualified.
 */
package com.eldanex.transfer;

public interface TransferConstants {
    public static final String HTTP_CHUNK_SIZE = "HTTP_CHUNK_SIZE";
    public static final String HTTP_SESSION_KEEP_ALIVE_PINGING_INTERVAL = "HTTP_SESSION_KEEP_ALIVE_PINGING_INTERVAL";
    public static final String TRANSER_SCHEME_CLIENT_IMPLEMENTATION = "SCHEME_CLIENT_IMPLEMENTATION";
    public static final String TRANSER_SCHEME_SERVER_IMPLEMENATION = "SCHEME_SERVER_IMPLEMENTATION";
    public static final String TRANSFER_SCHEME_NAME = "SCHEME_NAME";
    public static final String TRANSFER_SIZE_THRESHOLD = "TRANSFER_SIZE_THRESHOLD";
    /**
     * Format templates: each %s takes one argument through String.format, a scheme name or a class
     * name.
     */
    public static final String ERR_MSG_TRANSFER_SCHEME_CLIENT_IMPL_NOT_SPECIFIED = "Client Implementation class not specified for transfer scheme '%s'";
    public static final String ERR_MSG_CLASS_N0T_FOUND = "Class %s not found in classpath";
    public static final String ERR_MSG_CLASS_INSTANCE_CREATION_FAILED = "Instance creation of class %s failed";
    public static final String ERR_MSG_TRANSFER_SCHEME_INITIALIZATION_FAILED = "Initialization failed for transfer scheme %s";
    /**
     * TransferSchemeManager declares a field with this same name and value, which hides this one
     * inside that class.
     */
    public static final String DEFAULT_TRANSFER_SCHEME = "HTTP";

    public static final String IMPORT_WORKING_AREA = "IMPORT_WORKING_AREA";
    public static final String IMPORT_MAX_RETENTION_TIME = "IMPORT_MAX_RETENTION_TIME";
    /**
     * Each retention time key has a MAGNITUDE companion; TransferSchemeManager stores the value 3
     * under both magnitude keys.
     */
    public static final String IMPORT_MAX_RETENTION_TIME_MAGNITUDE = "IMPORT_MAX_RETENTION_TIME_MAGNITUDE";
    public static final String EXPORT_MAX_RETENTION_TIME = "EXPORT_MAX_RETENTION_TIME";
    public static final String EXPORT_MAX_RETENTION_TIME_MAGNITUDE = "EXPORT_MAX_RETENTION_TIME_MAGNITUDE";

}
