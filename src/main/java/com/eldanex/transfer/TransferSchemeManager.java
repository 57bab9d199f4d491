/*
 * Keeps a lazily created singleton that reads transfer scheme preferences once, in its
 * constructor: an HTTP configuration that is always stored, and optionally an alternate scheme
 * whose properties are split into general and server-only maps. getTransferSchemeInfo picks HTTP
 * or the alternate by comparing a total transfer size with a configured threshold, and falls back
 * to HTTP if authentication to the alternate fails. Callers receive per-scheme configuration
 * copies, with server-only entries layered over general ones, and getServerTransferScheme builds
 * and initializes a server-side implementation by reflection from the configured class name.
 */
package com.eldanex.transfer;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements TransferConstants to inherit its keys unqualified.
 */
public class TransferSchemeManager implements TransferConstants {

    public static final String DEFAULT_TRANSFER_SCHEME = "HTTP";
    public static final String NUMBER_OF_FILES_FOR_TRANSFER = "NUMBER_OF_FILES_FOR_TRANSFER";
    public static final String TOTAL_TRANSFER_SIZE = "TOTAL_TRANSFER_SIZE";
    public static final String USER_ID = "USER_ID";
    public static final String DOMAIN = "DOMAIN";
    public static final String OTMM_SSO_TICKET = "OTMM_SSO_TICKET";
    public static final String TRANSFER_JOB_ID = "TRANSFER_JOB_ID";
    public static final String ALT_TRANSFER_SCHEME_NAME = "SCHEME_NAME";
    public static final String USER_NAME = "USER_NAME";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String TRANSFER_DONE = "DONE";
    public static final String TRANSFER_FAILED = "FAILED";
    public static final String DOWNLOAD_PROGRESS_INTERVAL = "DOWNLOAD_PROGRESS_INTERVAL";
    
    /**
     * The lookup string for the JMS queue to post a message which contains the 
     * list of files to be imported in an import job
     */
    public static final String IMPORT_FILE_TRANSFER_QUEUE_LOOKUP_STRING = "jms/eldanex/ImportJobFileTransferQueue";
    
    public static final String IMPORT_FILE_TRANSFER_MESSAGE_TYPE = "ImportJobFileTransferQueue";
    
    /**
     * SQL statements on the TRANSFER_JOB table.
     */
    
    public static final String CREATE_TRANSFER_JOB_SQL = 
            "INSERT INTO TRANSFER_JOB (IMPORT_JOB_ID, CREATED_DATE, SCHEME, FILE_ID_LIST) " +
            "VALUES(?, ?, ?, ?)";
    
    public static final String RETRIEVE_TRANSFER_JOB_SQL = 
            "SELECT SCHEME, FILE_ID_LIST, CREATED_DATE FROM TRANSFER_JOB WHERE IMPORT_JOB_ID=?";
    /**
     * Completing a job deletes its row instead of marking it.
     */
    public static final String COMPLETE_TRANSFER_JOB_SQL = 
            "DELETE FROM TRANSFER_JOB WHERE IMPORT_JOB_ID=?";

    /**
     * Kept as a string so it can serve as the preference default and be reparsed when the
     * configured value is not numeric.
     */
    private static String STR_DEFAULT_TRANSFER_THRESHOLD = "1024";
    private static Log log = LogFactory.getLog(TransferSchemeManager.class);
    /**
     * Created on the first getInstance call, under that method's class-level lock.
     */
    private static TransferSchemeManager instance;
    /**
     * Map of <String, Map<String, Object>> which contains various configuration
     * properties for various transfer schemes. The first String represents the scheme name,
     * the second Map<String, Object> contains the attributes for that scheme.
     */
    private Map<String, Map<String, Object>> transferSchemeGeneralConfigMap = new HashMap<String, Map<String, Object>>();
    /**
     * The configuration of a transfer which is to be used on the server side transfer 
     */
    private Map<String, Map<String, Object>> transferSchemeServerOnlyConfigMap = new HashMap<String, Map<String, Object>>();

    /**
     * Name of the Transfer Scheme to be used when the total transfer size is >= the
     * threshold or HTTP otherwise.
     */
    private String alternateTransferSchemeName;
    /**
     * Threshold of total transfer size in bytes decides whether the default scheme HTTP
     * or an switchable second transfer scheme is to be used
     */
    long transferSizeThreshold = -1L;

    /**
     * Returns an instance of this class.
     * @return TransferSchemeManager
     */
    public static synchronized TransferSchemeManager getInstance() {
        // Because creation is synchronized and happens once, the constructor's preference reads
        // run only once per class loader.
        if (instance == null) {
            instance = new TransferSchemeManager();
        }
        return instance;
    }

    /**
     * Preferences are read eagerly here; the singleton does not see later changes to them.
     */
    private TransferSchemeManager() {
        Map<String, Object> defaultSchemeConfig = new HashMap<String, Object>();
        //get the HTTP specific configuration settings
        int httpChunkSize = Preferences.getIntPreference("TRANSFER_SCHEME", "DEFAULT_SCHEME", 
                HTTP_CHUNK_SIZE, 1024 * 1024);
        int httpSessionKeepAlivePingingInterval = 
                Preferences.getIntPreference("TRANSFER_SCHEME", "DEFAULT_SCHEME", HTTP_SESSION_KEEP_ALIVE_PINGING_INTERVAL, 1500);

        // The chunk size (default 1024 * 1024 = 1048576) is stored as a String but the ping
        // interval (default 1500) as an Integer, so readers of this map must cast each key to its
        // own type.
        defaultSchemeConfig.put(HTTP_CHUNK_SIZE, String.valueOf(httpChunkSize));
        defaultSchemeConfig.put(HTTP_SESSION_KEEP_ALIVE_PINGING_INTERVAL, httpSessionKeepAlivePingingInterval);
        defaultSchemeConfig.put(TRANSFER_SCHEME_NAME, DEFAULT_TRANSFER_SCHEME);
        //but there are no server specific settings for a default scheme Transferlet
        transferSchemeGeneralConfigMap.put(DEFAULT_TRANSFER_SCHEME, defaultSchemeConfig);
        //Now get the configuration for an alternate transfer scheme if one is specified
        Map<String, Object> altSchemeConfigMap = null;
        try {
            // Any exception from here on is caught below and logged, and the alternate name is
            // cleared. The HTTP entry above is already stored, so the manager still serves HTTP.
            altSchemeConfigMap = Preferences.getAllPreferences("TRANSFER_SCHEME", "ALT_SCHEME");
            // A missing or empty ALT_SCHEME section leaves alternateTransferSchemeName null, which
            // later sets the threshold to 0 and keeps every transfer on HTTP.
            if (altSchemeConfigMap != null && altSchemeConfigMap.isEmpty() == false) {
                // The loop below also copies this SCHEME_NAME entry into the general map. Without
                // such an entry the name is null, and the branch after the loop treats the
                // alternate as absent.
                alternateTransferSchemeName = (String) altSchemeConfigMap.get(TRANSFER_SCHEME_NAME);
                Map<String, Object> altSchemeServerOnlyMap = new HashMap<String, Object>();
                Map<String, Object> altSchemeClientOnlyMap = new HashMap<String, Object>();
                Set<Map.Entry<String, Object>> entrySet = altSchemeConfigMap.entrySet();
                String qualifiedPropertyName = null;
                String propertyName = null;
                String propertyValue = null;
                // Example: S-TIMEOUT with value 30 goes to the server-only map as TIMEOUT -> "30";
                // HOST goes to the general map unchanged; a bare S- key is only 2 characters long,
                // so it stays in the general map.
                for (Map.Entry<String, Object> entry : entrySet) {
                    qualifiedPropertyName = entry.getKey();
                    Object value = entry.getValue();
                    // All values become Strings here; a null value throws NullPointerException,
                    // which the outer catch turns into an HTTP-only setup.
                    propertyValue = value.toString();
                    //check if this property is targeted to the server side only.
                    //The prefix "S-" is used to indicate that it is server side only.
                    if (qualifiedPropertyName.startsWith("S-")
                            && qualifiedPropertyName.length() > 2) {
                        propertyName = qualifiedPropertyName.substring(2);
                        altSchemeServerOnlyMap.put(propertyName, propertyValue);
                    } else {
                        propertyName = qualifiedPropertyName;
                        altSchemeClientOnlyMap.put(propertyName, propertyValue);
                    }
                }
                //Now get the import and export retention settings, converted to seconds.
                final int ageThresholdInDays = Preferences.getIntPreference("APPLICATION", "CONTENT_SHARE",
                        "EXPORT_CLEANUP_FILE_AGE_THRESHOLD", 24);
                final String importTimeOutString = Preferences.getPreference("BPM", "SERVER",
                        "DEFAULT_IMPORT_TIMEOUT", "600000");

                // Example: the default 600000 divided by 1000 gives 600. A non-numeric preference
                // throws NumberFormatException, which the outer catch handles by dropping the
                // alternate scheme.
                final int importTimeout = Integer.parseInt(importTimeOutString) / 1000;
                //the import retention time goes to the client map, the export retention time to the server map
                altSchemeClientOnlyMap.put(IMPORT_MAX_RETENTION_TIME, String.valueOf(importTimeout));
                altSchemeClientOnlyMap.put(IMPORT_MAX_RETENTION_TIME_MAGNITUDE, String.valueOf(3));
                // The day count is multiplied by 3600 in int arithmetic: 24 gives 86400, and any
                // value above 596523 overflows.
                altSchemeServerOnlyMap.put(EXPORT_MAX_RETENTION_TIME, String.valueOf(ageThresholdInDays * 60 * 60));
                altSchemeServerOnlyMap.put(EXPORT_MAX_RETENTION_TIME_MAGNITUDE, String.valueOf(3));
                // These stored maps are the source of the copies returned by the two configuration
                // getters below.
                transferSchemeGeneralConfigMap.put(alternateTransferSchemeName, altSchemeClientOnlyMap);
                transferSchemeServerOnlyConfigMap.put(alternateTransferSchemeName, altSchemeServerOnlyMap);
            }
            // This is read even when there is no alternate scheme, but its value is used only in
            // the first branch below.
            String strTransferSizeThreshold = Preferences.getPreference("TRANSFER_SCHEME", "SWITCH", TRANSFER_SIZE_THRESHOLD, STR_DEFAULT_TRANSFER_THRESHOLD);
            if (alternateTransferSchemeName != null) {
                    if (strTransferSizeThreshold != null) {
                        try {
                            // Example: with 1024, a total of 1024 bytes or more selects the
                            // alternate scheme, while 1023 stays on HTTP.
                            transferSizeThreshold = Long.parseLong(strTransferSizeThreshold);
                        } catch (NumberFormatException nfe) {
                            //non numeric value specified, log warning and continue with default
                            log.warn("Non-Numeric value " + strTransferSizeThreshold + " specified for the config entry: "
                                    + "TRANSFER_SCHEME" + "\\" + "SWITCH" + " - " + TRANSFER_SIZE_THRESHOLD + ". Defaulting to "
                                    + STR_DEFAULT_TRANSFER_THRESHOLD + " bytes");
                            transferSizeThreshold = Long.parseLong(STR_DEFAULT_TRANSFER_THRESHOLD);
                        }
                    }
                } else {
                    log.info("No alternate transfer scheme specified. Set to use the Default Transfer Scheme for all transfer sizes.");                               
                    // This 0 never affects selection, because getTransferSchemeInfo checks for a
                    // null alternate name first.
                    transferSizeThreshold = 0;
            }
        } catch (Exception exp) {
            //either no configuration for a secondary transfer scheme found or error in loading
            log.info("Error loading configuration for alternate transfer scheme - will use the default transfer scheme.", exp);
            // Clearing the name makes getTransferSchemeInfo and getTransferSchemes behave as
            // HTTP-only, even if maps for the alternate were already stored.
            alternateTransferSchemeName = null;
        }
    }

    /**
     * Returns four values in order: scheme name, user id, domain and auth token. transferInfo must
     * hold a Long under TOTAL_TRANSFER_SIZE; a missing entry fails with NullPointerException when
     * it is unboxed.
     */
    public String[] getTransferSchemeInfo(Map transferInfo) {
        String transferSchemeToUse = DEFAULT_TRANSFER_SCHEME;
        long transferSize = (Long) transferInfo.get(TOTAL_TRANSFER_SIZE);
        String userId = (String) transferInfo.get(USER_ID);
        String domain = (String) transferInfo.get(DOMAIN);
        String otmmSSOTicket = (String) transferInfo.get(OTMM_SSO_TICKET);
        String mesg = null;
        String transferSchemeUserId = userId;
        String transferSchemeDomain = domain;
        // On HTTP the token stays empty, and the user and domain pass through unchanged.
        String schemeAuthToken = "";

        TransferSchemeCredentials credentials = null;


        // Example: with threshold 1024, a size of 5000 tries the alternate, while a size of 100
        // keeps HTTP without building any scheme.
        if (alternateTransferSchemeName != null
                && transferSize >= transferSizeThreshold) {
            try {
                credentials =
                        getTransferSchemeCredentials(alternateTransferSchemeName, userId, domain, otmmSSOTicket);
                // If getTransferSchemeCredentials throws, these assignments are skipped and all
                // four results keep their HTTP values.
                transferSchemeToUse = alternateTransferSchemeName;
                schemeAuthToken = credentials.getAuthenticationToken();
                transferSchemeUserId = credentials.getUserId();
                transferSchemeDomain = credentials.getDomain();
            } catch (TransferSchemeAuthenticationFailedException ex) {
                mesg = String.format("Authentication failed for otmm user %s@%s to transfer scheme %s. Suggesting default transfer scheme for use.",
                        userId, domain, alternateTransferSchemeName);
                log.info(mesg, ex);

            }
        }

        return new String[]{transferSchemeToUse, transferSchemeUserId, transferSchemeDomain, schemeAuthToken};
    }

    /**
     * Returns a new HashMap copy, so callers may add entries without changing the stored
     * configuration; an unknown scheme name gives an empty map.
     */
    public Map<String, Object> getTransferSchemeGeneralConfiguration(String transferSchemeName) {
        Map<String, Object> configMap = new HashMap<String, Object>();
        Map<String, Object> generalConfigMap = transferSchemeGeneralConfigMap.get(transferSchemeName);
        if (generalConfigMap != null) {
            configMap.putAll(generalConfigMap);
        }
        return configMap;
    }

    /**
     * Server-only entries are added after the general ones, so a key present in both takes the
     * server-only value.
     */
    public Map<String, Object> getTransferSchemeServerConfiguration(String transferSchemeName) {
        Map<String, Object> configMap = getTransferSchemeGeneralConfiguration(transferSchemeName);
        Map<String, Object> serverConfigMap = transferSchemeServerOnlyConfigMap.get(transferSchemeName);
        if (serverConfigMap != null) {
            configMap.putAll(serverConfigMap);
        }
        return configMap;
    }

    /**
     * Any TransferSchemeException raised while building the implementation, including a missing
     * server class name, is rethrown as an authentication failure with the original as its cause.
     */
    public TransferSchemeCredentials getTransferSchemeCredentials(String transferScheme, String userId, String domain, String otmmSSOToken) throws TransferSchemeAuthenticationFailedException {
        TransferSchemeCredentials transferSchemeCredentials = null;
        ServerTransferScheme transferSchemeServerImpl = null;
        try {
            transferSchemeServerImpl = getServerTransferScheme(transferScheme);
        } catch (TransferSchemeException ex) {
            String strMessageFormat = "Error getting Transfer Scheme for %s";
            throw new TransferSchemeAuthenticationFailedException(String.format(strMessageFormat, transferScheme), ex);
        }
        transferSchemeCredentials = transferSchemeServerImpl.getTransferSchemeCredentials(userId, domain, otmmSSOToken);
        return transferSchemeCredentials;

    }

    /**
     * The set drops the duplicate when the alternate is also named HTTP; HashSet gives no fixed
     * order in the result.
     */
    public String[] getTransferSchemes() {
        Set<String> transferSchemeSet = new HashSet<String>();
        transferSchemeSet.add(DEFAULT_TRANSFER_SCHEME);
        if (alternateTransferSchemeName != null) {
            transferSchemeSet.add(alternateTransferSchemeName);
        }
        return transferSchemeSet.toArray(new String[0]);
    }

    /**
     * Each call creates a new instance; nothing is cached.
     */
    public ServerTransferScheme getServerTransferScheme(String transferScheme) throws TransferSchemeException {
        ServerTransferScheme transferSchemeServerImpl = null;
        //get the server-only configured properties

        Map transferSchemeConfig = getTransferSchemeServerConfiguration(transferScheme);
        // The class name may come from a general entry or from an S- prefixed server-only entry,
        // since both are merged above.
        String transferSchemeServerImplClassName = (String) transferSchemeConfig.get(TRANSER_SCHEME_SERVER_IMPLEMENATION);
        TransferSchemeException tse = null;
        if (transferSchemeServerImplClassName == null) {
            // The HTTP configuration has no server implementation entry, so a request for HTTP
            // ends here.
            throw new TransferSchemeException("No server implementation configured for " + transferScheme);
        }
        try {
            // The class needs an accessible no-argument constructor. A reflective failure is
            // logged, wrapped as the cause in tse and thrown after the catch blocks.
            Class c = Class.forName(transferSchemeServerImplClassName);
            transferSchemeServerImpl = (ServerTransferScheme) c.newInstance();
            // When the working area is missing, the error is only logged and the instance is
            // returned without initialize being called.
            String importWorkingArea = Preferences.getPreference("CONTENT", "CONFIG", IMPORT_WORKING_AREA);
            if (importWorkingArea == null) {
                log.error("Import Working area is null - cannot proceed with import");
            } else {
                // This put changes only the local copy, not the stored maps.
                transferSchemeConfig.put(IMPORT_WORKING_AREA, importWorkingArea);
                transferSchemeServerImpl.initialize(transferSchemeConfig);
            }

        } catch (ClassNotFoundException ex) {
            log.error("", ex);
            tse = new TransferSchemeException(ex);
        } catch (InstantiationException ie) {
            log.error("", ie);
            tse = new TransferSchemeException(ie);
        } catch (IllegalAccessException iae) {
            log.error("", iae);
            tse = new TransferSchemeException(iae);
        }
        if (tse != null) {
            throw tse;
        }
        return transferSchemeServerImpl;
    }

    /**
     * Creating the singleton runs the preference loading; the returned scheme list is discarded.
     */
    public static void main(String[] args) {
        getInstance().getTransferSchemes();
    }
}
