/*
 * Moves files between local disk and an MFT server over an SFTP session managed by a Manager, with
 * URLs, retry settings and the web service proxy built once by the static bootstrap and shared by
 * every instance. Calls must follow the order initialize, setTransferSchemeCredentials, connect,
 * createSession, add items, startTransfer. After that, the Manager's statusAvailable callbacks
 * drive the batch: each completion starts the next item, interruptions are retried by
 * reconnecting, and DONE or FAILED goes to the status listener. Two inner threads share
 * progressEventQueue: one polls the Manager's client status and the other forwards events to the
 * progress listener, both running while trackingOn is true. File removal blocks on
 * deleteEventQueue, which statusAvailable fills from remove-command results.
 */
package com.eldanex.transfer.mft;

import com.eldanex.transfer.ConnectionFailedException;
import com.eldanex.transfer.InitializationFailedException;
import com.eldanex.transfer.OtmmTransferConstants;
import com.eldanex.transfer.PauseTransferFailedException;
import com.eldanex.transfer.ProgressEvent;
import com.eldanex.transfer.ResumeTransferFailedException;
import com.eldanex.transfer.SessionCreationFailedException;
import com.eldanex.transfer.StartTransferFailedException;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.StatusEvent.TRANSFER_STATUS;
import com.eldanex.transfer.TransferConstants;
import com.eldanex.transfer.TransferScheme;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeException;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.TransferSchemeFileItem.TRANSFER_DIRECTION;
import com.eldanex.transfer.TransferSchemeProgressListener;
import com.eldanex.transfer.TransferSchemeStatusListener;
import com.opentext.mft.mftws.MFT;
import com.opentext.mft.mftws.MFT_Service;
import com.opentext.mft.sshclient.ClientStatus;
import com.opentext.mft.sshclient.Manager;
import com.opentext.mft.sshclient.SFTPCommand;
import com.opentext.mft.sshclient.SSHsftp;
import com.opentext.mft.sshclient.StatusListener;
import com.opentext.mft.sshclient.WebRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transfers files to and from an MFT server through an SFTP session.
 * Transfers are started without blocking; their status is reported
 * through the registered status and progress listeners.
 */
public class MFTTransferScheme implements TransferScheme, StatusListener {
	
	
	/**
	 * Names of environment variables read in initialize; TRACE_ENABLED turns Manager tracing on,
	 * and DIAG_TRACE_LEVEL is consulted before TRACE_LEVEL.
	 */
	private static final String TRACE_ENABLED = "OTMFT_TRACE_ENABLED";
	private static final String TRACE_LEVEL = "OTMFT_TRACE_LEVEL";
	private static final int DEFAULT_RETRY_INTERVAL = 10000; // in millis
	private static final String DIAG_TRACE_LEVEL = "OTMFT_ADV_DIAG_TRACE_LEVEL";
	
	private static final QName OTDSWEBSVCSERVICE_QNAME = new QName(
			"http://services.otds.opentext.com/", "OtdsWebSvcService");
	/**
	 * Qualified service name passed with the WSDL URL to MFT_Service when bootstrap builds the
	 * shared proxy.
	 */
	private static final QName MFT_QNAME = new QName(
			"http://mft.opentext.com/MFTWS/", "MFT");

	private static final Log log = LogFactory.getLog(MFTTransferScheme.class);

	/**
	 * Makes bootstrap run its body once per loaded class, so every instance shares one set of
	 * static settings and configs passed to later calls are ignored.
	 */
	private static boolean bootstrappingDone = false;

	/**
	 * Web application context, ending in '/'; defaults to "MFT/" and is replaced by the trimmed
	 * path of the enterprise URL during bootstrap.
	 */
	private static String mftURLPathName = "MFT/";

	private static String mftHost;

	/**
	 * Base URL plus "Transfer", set in bootstrap and handed to each instance's Manager.
	 */
	private static String mftHttpTransferUrl;

	private static int mftHttpPort;

	private static String mftProtocol;

	private static String mftEnterpriseUrl;
	
	private static String mftEmailDownloadContext;

	/**
	 * -1 means not configured: connectToMFTServer then copies the Manager's own retry count and
	 * interval into these statics, otherwise it pushes these values into the Manager.
	 */
	private static int retryCount = -1;

	/**
	 * Milliseconds; the configured value is in seconds and bootstrap multiplies it by 1000.
	 */
	private static int retryInterval = -1;

	/**
	 * Shared web service proxy built in bootstrap with HTTP session maintenance enabled.
	 */
	protected static MFT mft;

	private static String schemeName;

	private static URL mftWebServiceURL = null;

	/**
	 * Per-instance client owning the SFTP session, web requests and status callbacks; created in
	 * initialize, so every other method needs initialize to have run first.
	 */
	private Manager mftManager;

	private String userId;

	private String domain;

	/**
	 * user@domain, built in connect and used for login, as the transaction creator and when
	 * reporting file status.
	 */
	protected String mftUserLogin;

	/**
	 * Upload items followed by download items, filled by startTransfer; transferNextFile indexes
	 * it by transferredFileCount, so its order must match the order files were registered with the
	 * Manager.
	 */
	private List<TransferSchemeFileItem> transferItems = new ArrayList<TransferSchemeFileItem>();
	
	private List<TransferSchemeFileItem> uploadTransferItems = new ArrayList<TransferSchemeFileItem>();

	private List<TransferSchemeFileItem> downloadTransferItems = new ArrayList<TransferSchemeFileItem>();

	/**
	 * Retries left for the current file; reset to retryCount after each successful connect and
	 * each completed file, and decremented by each retry wait, failed reconnect or failed session
	 * attempt.
	 */
	private int currentRetryIndex = -1;

	/**
	 * Maps the id MFT reports for a file (its current name for uploads, its scheme file id for
	 * downloads) to the item, so statusAvailable can find the item on completion; emptied only by
	 * disconnect.
	 */
	private Map<String, TransferSchemeFileItem> fileIdTransferItemMap = new HashMap<String, TransferSchemeFileItem>();

	private TransferSchemeStatusListener transferSchemeStatusListener;

	/**
	 * Items added since the last createSession; the batch is DONE when transferredFileCount
	 * reaches this value.
	 */
	private int fileCount = 0;

	protected String authToken;

	private boolean connected;

	private int transferredFileCount = 0;

	/**
	 * Manager SFTP session id, -1 when no session exists; createSessionInternal allows only one at
	 * a time.
	 */
	private int internalSessionId = -1;

	/**
	 * Text form of internalSessionId handed to callers; isValidSession compares caller ids against
	 * it and progress events carry it.
	 */
	private String externalSessionId = null;
	
	// Required to provide progress update
	private TransferSchemeProgressListener transferSchemeProgressListener;
	
	/**
	 * Created by setTransferSchemeProgressListener, so it exists only once a listener is set,
	 * which is why each use checks the listener first. An event with an empty file id is never
	 * forwarded and serves only to wake the consumer thread.
	 */
	private BlockingQueue<ProgressEvent> progressEventQueue;
	
	// Whether the transfer progress is being tracked
	private volatile boolean trackingOn;
	
	private ProgressNotingThread progressNotingThread;
	
	private ProgressNotifyingThread progressNotifyingThread;
	
	// Used to monitor the deletion of files from the server
	private BlockingQueue<Integer> deleteEventQueue = new LinkedBlockingDeque<Integer>();
	
	/**
	 * True while removeTransferSchemeFileItems waits for results, telling disconnect to post -1
	 * and release it.
	 */
	private boolean deleteOperationInProgress = false;
	
	// Whether the files are uploaded for email download ('true') or not ('false')
	private String isUploadForEmailDownload;
	
	/**
	 * Comma separated list of recipient email addresses,
	 * passed in the <code>createSession</code> method
	 */
	private String recipientEmails;	
	
	// Defaults read from the configuration
	protected static int defaultRequestXferExpiration;

	/**
	 * Both defaults come from the configuration in bootstrap and are copied into the per-session
	 * fields when createSession gets no expiration.
	 */
	protected static int defaultRequestXferExpirationMagnitude;

	/**
	 * Indicates the number of days from current date until when the files SHOULD
	 * remain available for recipient(s) to pick up/download.
	 */
	private int requestXferExpiration;

	/**
	 * Indicates whether <code>requestXferExpiration</code> signifies number
	 * of days, weeks, months or years. The value 0 indicates days, 1 indicates
	 * weeks, 2 indicates months and 3 indicates years.
	 */
	private int requestXferExpirationMagnitude;

	/**
	 * <p>
	 * One time initialization of this class with the specified
	 * <code>config</code> elements.
	 * </p>
	 * 
	 * @param config
	 *            Map containing the TransferScheme specific configuration
	 *            parameters (obtained from the component's config element).
	 * @throws InitializationFailedException
	 */
	public static void bootstrap(Map config) throws InitializationFailedException {
		
		// Everything below runs only until one call completes; bootstrappingDone is set last.
		if (!bootstrappingDone) {
			mftEnterpriseUrl = (String) config.get(MFTTransferSchemeConstants.MFT_ENTERPRISE_SERVER_URL);
			
			mftEmailDownloadContext = (String) config.get(MFTTransferSchemeConstants.MFT_EMAIL_DOWNLOAD_CONTEXT);
			
			// A missing or empty context falls back to the default query path that getStagedURLs
			// appends the file id to.
			if(mftEmailDownloadContext == null || mftEmailDownloadContext.isEmpty()) {
				mftEmailDownloadContext = "/filexfer.jsp?ID=";
			}

			String mftWebAppContext;
			try {
				// Only parses the URL; no connection is made here.
				URL mftURL = new URL(mftEnterpriseUrl);
				mftHost = mftURL.getHost();
				mftHttpPort = mftURL.getPort();
				mftProtocol = mftURL.getProtocol();
				mftWebAppContext = mftURL.getPath();

			} catch (MalformedURLException e) {
				throw new InitializationFailedException(
				"MFT_ENTERPRISE_SERVER_URL:" + mftEnterpriseUrl + " is invalid.");
			}

			schemeName = (String) config.get(TransferConstants.TRANSFER_SCHEME_NAME);
			
			// use if specified AFTER trimming the leading and trailing '/'s				
			if (mftWebAppContext != null) {
				StringBuilder sbMftURLPathName = new StringBuilder("");
				int start = 0;
				int end = mftWebAppContext.length();
				
				if(mftWebAppContext.startsWith("/")) {
					start = 1;
				}
				if(mftWebAppContext.endsWith("/")) {
					end = end - 1;
				}
				sbMftURLPathName.append(mftWebAppContext, start, end);
				sbMftURLPathName.append("/");
				
				mftURLPathName = sbMftURLPathName.toString();
			}

			// A non-numeric value is ignored and leaves -1, which lets connectToMFTServer adopt
			// the Manager's own settings.
			String strRetryCount = (String) config.get(MFTTransferSchemeConstants.MFT_RETRY_COUNT);
			if (strRetryCount != null) {
				try {
					retryCount = Integer.parseInt(strRetryCount);
				} catch (NumberFormatException nfe) {
					// ignore and use the default value
				}
			}

			String strRetryInterval = (String) config.get(MFTTransferSchemeConstants.MFT_RETRY_INTERVAL);
			if (strRetryInterval != null) {
				try {
					// Seconds to milliseconds, e.g. "10" becomes 10000.
					retryInterval = 1000 * Integer.parseInt(strRetryInterval);
				} catch (NumberFormatException nfe) {
					// ignore and use default value
				}
			}

			String mftBaseUrl = mftProtocol + "://" + mftHost + ":" + mftHttpPort
			+ "/" + mftURLPathName;
			String strMFTWebServiceUrl = mftBaseUrl + "MFTWSCS?wsdl";
			log.info("MFT URL is " + strMFTWebServiceUrl);

			mftHttpTransferUrl = mftBaseUrl + "Transfer";

			try {
				mftWebServiceURL = new URL(strMFTWebServiceUrl);
			} catch (MalformedURLException mue) {
				throw new InitializationFailedException("Failed to construct MFT Web Service URL", mue);
			}
			
			/*
			 * Default expiration values sent to MFT with each transaction
			 */			
			defaultRequestXferExpiration = Integer.parseInt((String)config.get(TransferConstants.IMPORT_MAX_RETENTION_TIME));
			// These two values are required: Integer.parseInt throws NumberFormatException on a
			// missing or non-numeric value, which escapes bootstrap and leaves bootstrappingDone
			// false, unlike the retry settings above.
			defaultRequestXferExpirationMagnitude = Integer.parseInt((String)config.get(TransferConstants.IMPORT_MAX_RETENTION_TIME_MAGNITUDE));

			// The proxy is created inside doPrivileged, and SESSION_MAINTAIN_PROPERTY makes the
			// JAX-WS proxy keep its HTTP session across calls.
			mft = (MFT) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					MFT_Service mftService = new MFT_Service(mftWebServiceURL, MFT_QNAME);
					MFT mft = mftService.getMFTSOAP();
					((BindingProvider) mft).getRequestContext().put(
							BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
					return mft;
				}

			});

			// Set only after every step succeeded, so a bootstrap that threw is attempted again on
			// the next call.
			bootstrappingDone = true;
		}
	}

	/**
	 * Gives each instance its own Manager configured from the shared static settings; this must
	 * precede setTransferSchemeCredentials and connect, which both use mftManager.
	 */
	public void initialize(Map config) throws InitializationFailedException {
		bootstrap(config);

		mftManager = new Manager();

		mftManager.setURLPathName(mftURLPathName);
		mftManager.setHttpTransferURL(mftHttpTransferUrl);
		mftManager.setHTTPPort(mftHttpPort);
		mftManager.setHostname(mftHost);
		mftManager.setAFTMode(true);
		mftManager.setIgnoreServerSettings(false);
		mftManager.setStormFixedSendRate(false);
		mftManager.resetStormHybridMode();
		mftManager.setBlockingMode(false);
		// The Manager takes the protocol with a trailing colon, e.g. "https:".
		mftManager.setProtocol(mftProtocol + ":");

		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				boolean traceEnabled = false;
				String propValue = System.getenv(TRACE_ENABLED);
				if (propValue != null) {
					traceEnabled = Boolean.parseBoolean(propValue);
				}

				mftManager.setTraceEnabled(traceEnabled);
				if (traceEnabled) {
					// trace levels: default -> 7, verbose -> 2119

					int traceLevel = 0;
					// Check if the diagnostic trace level is set
					propValue = System.getenv(DIAG_TRACE_LEVEL);
					// A value that is not an integer is logged and treated as if it were unset.
					if (propValue != null) {
						try {
							traceLevel = Integer.parseInt(propValue);
						} catch (NumberFormatException nfe) {
							log.info("Invalid value '" + propValue + "' specified for diagnostic trace level");
						}
					}

					// Diagnostic trace level was not specified or is invalid
					if (traceLevel == 0) {
						// With no usable diagnostic level, TRACE_LEVEL decides: "verbose" in any
						// case and with surrounding spaces selects 2119, anything else or unset
						// selects 7.
						propValue = System.getenv(TRACE_LEVEL);
						if ((propValue != null) && (propValue.trim().equalsIgnoreCase("VERBOSE"))) {
							mftManager.setTraceLevel(2119);
						} else {
							mftManager.setTraceLevel(7);
						}
					}
				}

				return null;
			}
		});
	}

	/**
	 * Needs initialize first. The caller's token is set on the Manager now and is also sent at
	 * login; connectToMFTServer later replaces the ticket with one fetched from the server.
	 */
	public void setTransferSchemeCredentials(TransferSchemeCredentials credentials) {
		this.userId = credentials.getUserId();
		this.domain = credentials.getDomain();
		this.authToken = credentials.getAuthenticationToken();

		mftManager.setOtdsServiceTicket(authToken);
	}

	/**
	 * Does nothing when already connected. Login must succeed before connectToMFTServer runs; a
	 * failure in either throws ConnectionFailedException and leaves connected false.
	 */
	public void connect() throws ConnectionFailedException {
		if (!connected) {
			if (userId == null || userId.equals("")) {
				throw new ConnectionFailedException("userId needs to be set.");
			}
			if (domain == null || domain.equals("")) {
				throw new ConnectionFailedException("domain needs to be set.");
			}

			// E.g. user "u1" in domain "d1" logs in as "u1@d1".
			mftUserLogin = userId + "@" + domain;

			mftManager.setUsername(mftUserLogin);

			loginIntoMFTEnterpriseServer();

			connectToMFTServer();
		} else {
			log.info("Already connected to MFT Transfer Server");
		}
	}

	/**
	 * A null contextData skips all of this, keeping email and expiration values from an earlier
	 * session. A given expiration is a count of days, e.g. "30" gives 30 with the days indicator;
	 * a non-numeric value throws NumberFormatException.
	 */
	public String createSession(Map<String, String> contextData) throws SessionCreationFailedException {

		if(contextData != null) {
			this.isUploadForEmailDownload = contextData.get(OtmmTransferConstants.EMAIL_DOWNLOAD);
			
			this.recipientEmails = contextData.get(OtmmTransferConstants.RECIPIENT_EMAIL_ADDRESSES);
						
			String expiration = contextData.get(OtmmTransferConstants.NO_OF_DAYS_TO_EXPIRE);
			
			// If expiration has value then it will get used 
			if (StringUtils.isNotBlank(expiration)) {
				this.requestXferExpiration = Integer.parseInt(expiration);
				this.requestXferExpirationMagnitude = Integer.parseInt(MFTTransferSchemeConstants.MFT_EXPIRE_MAGNITUDE_DAYS_IND);
			} 
			// Use the configured defaults
			else {
				this.requestXferExpiration = defaultRequestXferExpiration;
				this.requestXferExpirationMagnitude = defaultRequestXferExpirationMagnitude;
			}


		}		
		// Always invoked so that there is a stage 1 SFTP Session created.
		createSessionInternal(contextData);
		// A new session starts a new batch: items and counts of an earlier session are dropped.
		transferItems.clear();
		uploadTransferItems.clear();
		downloadTransferItems.clear();
		fileCount = 0;
		transferredFileCount = 0;
		// The session is created before the clears, so when creation throws, the items of the
		// earlier batch stay. The returned id is the Manager session number as text, e.g. 5 gives
		// "5".
		externalSessionId = String.valueOf(internalSessionId);
		return externalSessionId;
	}

	/**
	 * Allows one SFTP session per instance: a second call throws until closeSession or disconnect
	 * resets internalSessionId to -1. Registering this object as listener is what routes the
	 * session's events to statusAvailable; the retry path in statusAvailable calls this too.
	 */
	private int createSessionInternal(Map<String, String> contextData) throws SessionCreationFailedException {
		if (connected) {
			if (internalSessionId == -1) {
				internalSessionId = mftManager.startSFTPSession();
				if (internalSessionId != -1) {
					mftManager.registerStatusListener(internalSessionId, this);
				} else {
					throw new SessionCreationFailedException();
				}

			} else {
				throw new SessionCreationFailedException("A session with id '"
						+ externalSessionId + "' is already in progress." +
						" This implementation does not support concurrent sessions");
			}
		} else {
			throw new SessionCreationFailedException(
			"Cannot create session - Not connected to MFT Server");
		}

		return internalSessionId;
	}

	public void setTransferSchemeStatusListener(TransferSchemeStatusListener listener) {
		transferSchemeStatusListener = listener;
	}

	// Should be non blocking
	// Status is reported through statusAvailable
	public void startTransfer(String strTransferSessionId) throws StartTransferFailedException {
		// Requires a connection and the id returned by createSession; items added after an earlier
		// start are appended again, since transferItems is emptied only by createSession and
		// disconnect.
		if (connected) {
			
			// Merge the upload and download items, uploads first
			transferItems.addAll(uploadTransferItems);
			transferItems.addAll(downloadTransferItems);

			// Clear events from previous transfers, if any
			if (transferSchemeProgressListener != null) {
				// Non-null here because setting a listener always creates the queue.
				progressEventQueue.clear();
			}
			
			// Parsing comes first, so a non-numeric id throws IllegalArgumentException rather than
			// StartTransferFailedException.
			int transferSessionId = convertTransferSession2Int(strTransferSessionId);						
			if (isValidSession(strTransferSessionId)) {											
				// registerTransferItemsForTransfer returns true or throws, so tracking and the
				// threads start only after every file was registered and the Manager accepted the
				// start.
				if (registerTransferItemsForTransfer(transferSessionId)) {
					// Enable tracking
					trackingOn = true;
					// Start the threads that notify the progress
					if (transferSchemeProgressListener != null) {
						// The consumer starts before the producer; both loop while trackingOn is
						// true.
						progressNotifyingThread = new ProgressNotifyingThread();
						progressNotifyingThread.start();
						
						// The listener's update interval becomes the polling thread's sleep time
						// in milliseconds.
						progressNotingThread = new ProgressNotingThread(
								transferSchemeProgressListener.getUpdateInterval(),
								transferSessionId);
						
						progressNotingThread.start();
					}
				}
			} else {
				throw new StartTransferFailedException(
						"Invalid session id: " + strTransferSessionId);
			}
		} else {
			throw new StartTransferFailedException("Not connected to MFT Server.");
		}

	}

	// Should be non blocking
	// Status events will come through statusAvailable
	public void pauseTransfer(String transferSessionId) throws PauseTransferFailedException {
		// A non-numeric id throws IllegalArgumentException before the session check.
		int sessionId = convertTransferSession2Int(transferSessionId);
		if (isValidSession(transferSessionId)) {
			mftManager.pause(sessionId);
		} else {
			throw new PauseTransferFailedException(
					"Invalid session id : " + transferSessionId);
		}

	}

	// Should be non blocking
	// Status events will come through statusAvailable
	public void resumeTransfer(String transferSessionId) throws ResumeTransferFailedException {
		// The id check comes first here, so an unknown non-numeric id gets
		// ResumeTransferFailedException.
		if (isValidSession(transferSessionId)) {
			int sessionId = convertTransferSession2Int(transferSessionId);
			  
			mftManager.resume(sessionId);
		} else {
			throw new ResumeTransferFailedException(
					"Invalid session id : " + transferSessionId);
		}
	}
	
	/**
	 * Ids other than the current session are only logged. Close errors are logged, and the id is
	 * reset to -1 in both cases so a new session can be created.
	 */
	private void closeSessionInternal(int sessionId) {
		if(sessionId != internalSessionId) {
			log.warn("Invalid internal session - " + sessionId);
		} else {
			try {
				mftManager.closeSession(internalSessionId);
			} catch(Exception exp) {
				log.warn("Error closing MFT Session", exp);
			}
			internalSessionId = -1;
		}
	}

	/**
	 * Informs MFT that the stage 1 SFTP session of the specified
	 * transfer session needs to be closed
	 */
	public void closeSession(String strTransferSessionId) {
		// Closes only when the caller's id matches; externalSessionId is kept, so repeating the
		// call finds internalSessionId -1 and does nothing.
		if(isValidSession(strTransferSessionId)) {
			if(internalSessionId != -1) {
				closeSessionInternal(internalSessionId);
			}
		} else {
			log.error("Request to close Unknown MFT Session with id " + strTransferSessionId);
		}
	}

	// Implies a logoff
	public void disconnect() {

		/*
		 * Clear state variables captured during session creation.
		 * This will simulate a 'logout' from the perspective of session creation.
		 */
		this.internalSessionId = -1;
		// Session ids are reset first so createSession works after reconnecting; each step below
		// has its own try so one failure does not skip the rest.
		this.externalSessionId = null;
		
		// Try to explicitly logout
		try {
			// Logout is sent even when not connected; any error is only logged.
			WebRequest webRequest = mftManager.WebRequest("Logout",	
					mftManager.getHostname(), 
					mftManager.getHTTPPort(),
					mftManager.getProtocol(), 
					mftManager.getURLPathName());
			
			webRequest.send();
		} catch (Exception exp) {
			log.warn("Erro logging off from MFT", exp);
		}

		try {
			if (connected) {
				mftManager.disconnect();
			}
		} catch (Throwable th) {
			log.warn("Error disconnecting from MFT", th);
		}

		connected = false;

		try {
			mftManager.TerminateMessageRouter();
		} catch (Exception exp) {
			log.warn("Possible failure in terminating the MFT Message router.", exp);
		}

		// The status listener has to be set again before the next batch.
		transferSchemeStatusListener = null;
		transferItems.clear();
		uploadTransferItems.clear();
		downloadTransferItems.clear();
		fileIdTransferItemMap.clear();
		if (progressEventQueue != null) {
			// Turning tracking off stops the polling thread after its current sleep.
			if(progressNotingThread != null && progressNotingThread.isAlive()) {
				trackingOn = false;
			}
			// The notifying thread blocks in take(), so an event with an empty file id is queued
			// to wake it without reaching the listener; the join waits up to 5 seconds.
			if(progressNotifyingThread != null && progressNotifyingThread.isAlive()){
				trackingOn = false;
				// unblock
				progressEventQueue.add(
						new ProgressEvent("-1", "", -1, TRANSFER_DIRECTION.DOWNLOAD));
				try {
					progressNotifyingThread.join(5000); // 5 seconds
				} catch(InterruptedException exp) {
					// do nothing
				}
			}
			progressEventQueue.clear();
			progressNotingThread = null;
			progressNotifyingThread = null;
		}
		
		// Posting -1 makes a waiting removeTransferSchemeFileItems stop with a
		// TransferSchemeException.
		if(deleteOperationInProgress) {
			try {
				deleteEventQueue.put(new Integer(-1));
			} catch (InterruptedException ex) {
				log.error("Error stopping the in-progress delete operation.", ex);
			}
		}
	}

	/**
	 * Only checks that the id is numeric, throwing IllegalArgumentException otherwise; it is not
	 * compared with the current session. Any direction other than UPLOAD goes to the download
	 * list.
	 */
	public void addTransferSchemeFileItem(TransferSchemeFileItem fileItem, String strTransferSessionId) {
		convertTransferSession2Int(strTransferSessionId);
		fileCount++;
		if (fileItem.getTransferDirection() == TRANSFER_DIRECTION.UPLOAD) {
			uploadTransferItems.add(fileItem);
		} else {
			downloadTransferItems.add(fileItem);
		}
	}

	/**
	 * The session id is not checked at all here; fileCount grows by the list size.
	 */
	public void addTransferSchemeFileItemList(List<TransferSchemeFileItem> fileItems, String transferSessionId) {
		for (TransferSchemeFileItem transferSchemeFileItem : fileItems) {
			if (transferSchemeFileItem.getTransferDirection() == TRANSFER_DIRECTION.UPLOAD) {
				uploadTransferItems.add(transferSchemeFileItem);
			} else {
				downloadTransferItems.add(transferSchemeFileItem);
			}
		}
		fileCount = fileCount + fileItems.size();
	}

	/**
	 * Returns a new list each call, uploads first, the same order startTransfer uses.
	 */
	@Override
	public List<TransferSchemeFileItem> getTransferSchemeFileItems(String transferSessionId) {
		List<TransferSchemeFileItem> transferSchemeFileItemList = new ArrayList<TransferSchemeFileItem>();
		transferSchemeFileItemList.addAll(uploadTransferItems);
		transferSchemeFileItemList.addAll(downloadTransferItems);
		return transferSchemeFileItemList;
	}
	
	/**
	 * Contacts the MFT Enterprise Server to create an upload transaction
	 * and returns the name(s) by which the specified list of file(s) will
	 * be identified in the MFT Server.
	 * Returns only the 'current' names of the specified files.
	 * 
	 * @param uploadItems List<TransferSchemeFileItem>
	 * 
	 * @return List<String> that contains the 'current' names of the files
	 *         on the remote server. 
	 */
	protected List<String> createTransaction(List<TransferSchemeFileItem> uploadItems) {
		// Sends one CreateTransactionInfo request with numbered parameters per upload item, then
		// reads MFT's current name for each file from the XML response in input order, so position
		// i matches the i-th upload item. Items of other directions are skipped in both loops.
		log.trace(">>createTransaction");
		
		/* 
		 * Use the provided values. Pass on these values onto MFT
		 */
		String requestSubject = "Import";
		String requestMessageBody = "";
		int requestExpirationMagnitude = this.requestXferExpirationMagnitude;
		int requestExpiration = this.requestXferExpiration;
		
		/*
		 * Set creator; mftUserLogin is in the form user@domain
		 */
		String reqCreator = this.mftUserLogin;
		
		WebRequest webRequest = mftManager.WebRequest("CreateTransactionInfo", 
				mftManager.getHTTPHostname(), 
				mftManager.getHTTPPort(),
				mftManager.getProtocol(), 
				mftManager.getURLPathName());
		
		File localFile = null;
		int i = 0;
		for (TransferSchemeFileItem transferSchemeFileItem : uploadItems) {
			if (transferSchemeFileItem.getTransferDirection() == TRANSFER_DIRECTION.UPLOAD) {				
				localFile = transferSchemeFileItem.getLocalFile();
				
				// i counts only uploads, e.g. two uploads send FILE0, FSIZE0, and so on, then
				// FILE1, FSIZE1, and so on.
				webRequest.addParameter("FILE" + i, localFile.getAbsolutePath());
				webRequest.addLongParameter("FSIZE" + i, localFile.length());
				webRequest.addLongParameter("FMODIFIED" + i, localFile.lastModified());
				webRequest.addParameter("USEORIGNALNAME" + i, "false");
				// Target path on MFT server. Should be Relative to MFT Root and not full path.
				webRequest.addParameter("TARGETPATH" + i, transferSchemeFileItem.getSchemeDirectory());

				i++;
			}
		}
		
		// Creator, subject and expiration come from this instance; every invitation, agreement and
		// notification option is sent as off.
		webRequest.addParameter("CREATOR", reqCreator);		
		webRequest.addParameter("SUBJECT", requestSubject);
		webRequest.addParameter("MESSAGEBODY", requestMessageBody);
		// Values chosen in createSession, e.g. 30 with the days indicator.
		webRequest.addParameter("XferExpiration", requestExpiration + "");
		webRequest.addParameter("XferExpirationMagnitude", requestExpirationMagnitude + "");
		webRequest.addParameter("AgreementTemplate", "NONE");
		webRequest.addParameter("RecipientAuthenticationRequired", "0");
		webRequest.addParameter("AutoInviteRecipients", "0");
		webRequest.addParameter("NotifyOnUploadSuccess", "0");
		webRequest.addParameter("NotifyOnUploadFailure", "0");
		
		webRequest.addParameter("NotifyOnDownloadOfOneFileByAllReceivers","0");
		webRequest.addParameter("NotifyOnDownloadOfOneFileByOneReceiver","0");
		webRequest.addParameter("NotifyOnDownloadOfAllFilesByAllReceivers","0");
		webRequest.addParameter("NotifyOnDownloadOfAllFilesByAllReceivers","0");
				
		webRequest.send();
		
		// The response lists, for each file, the original name and the
		// current name by which MFT identifies the uploaded file:
		//  <Transaction>
		//    <FileList>
		//       <File>
		//          <OriginalFile>...</OriginalFile>
		//          <CurrentFile>...</CurrentFile>
		//       </File>
		//    </FileList>
		//  </Transaction>
		
		String currentName = null;
		
		List<String> fileInfoNames = new ArrayList<String>();		
		for (TransferSchemeFileItem transferSchemeFileItem : uploadItems) {
			if (transferSchemeFileItem.getTransferDirection() == TRANSFER_DIRECTION.UPLOAD) {
				// For /tmp/a'b the expression becomes concat('/tmp/a', "'", 'b', ''); the trailing
				// '' keeps concat at two or more arguments when the path has no quote.
				localFile = transferSchemeFileItem.getLocalFile();

				// The path is an XPath concat() of its pieces, so that a quote in it ends no literal.
				currentName = webRequest.getKeyValue("//Transaction/FileList/File[OriginalFile=concat(\'"
						+ localFile.getAbsolutePath().replace("'", "', \"'\", '")
						+ "\', \'\')]/CurrentFile/text()");
				
				log.debug("Original File Name - '" + localFile.getAbsolutePath() 
						+ "' : MFT Current Name - '" + currentName + "'");
				
				// One entry is added per upload item, so positions stay aligned with the items.
				fileInfoNames.add(currentName);
			}
		}
		
		log.trace("<<createTransaction");
		return fileInfoNames;
	}

	/**
	 * Uploads first: their current names become scheme file ids and map keys, each file is added
	 * with mode "0" from its local path to that name, then the upload is started. Downloads are
	 * added with mode "1" from scheme id to local path, then started. Every failure throws
	 * StartTransferFailedException; the method never returns false.
	 */
	private boolean registerTransferItemsForTransfer(int sftpSessionId) throws StartTransferFailedException {
		MFT.TransactionInfo transactionInfo = null;
		boolean transferStarted = false;
		boolean fileAdded = false;
		if (uploadTransferItems.isEmpty() == false) {
			List<String> fileInfoCurrentNames = createTransaction(uploadTransferItems);
			if (fileInfoCurrentNames != null) {
				int index = 0;
				TransferSchemeFileItem transferSchemeFileItem = null;
				for (String currentName : fileInfoCurrentNames) {
					// Pairs names and items by position, relying on createTransaction returning
					// names in the order of uploadTransferItems.
					transferSchemeFileItem = uploadTransferItems.get(index++);
					//Set the Scheme File Id of the transfer file item. 
					transferSchemeFileItem.setSchemeFileId(currentName);
					fileIdTransferItemMap.put(currentName, transferSchemeFileItem);
					fileAdded = mftManager.addFile(currentName, transferSchemeFileItem.getLocalFile()
							.getAbsolutePath(), currentName, sftpSessionId, "", "", "0");
					if (!fileAdded) {
						throw new StartTransferFailedException("Failed to register file "
								+ transferSchemeFileItem.getLocalFile().getAbsolutePath()
								+ " for upload. Aborting Transfer.");
					}

				}
			} else {
				throw new StartTransferFailedException(
				"Failed to create an upload transaction with MFT Server");
			}

			// Started only after every upload file has been added to the session.
			transferStarted = mftManager.startTransfer(sftpSessionId);
			if (!transferStarted) {
				throw new StartTransferFailedException(
						"Upload failed for session " + sftpSessionId);
			}

		}
		if (!downloadTransferItems.isEmpty()) {
			for (TransferSchemeFileItem transferItem : downloadTransferItems) {
				
				fileAdded = mftManager.addFile(transferItem.getSchemeFileId(), 
						transferItem.getSchemeFileId(),
						transferItem.getLocalFile().getAbsolutePath(), 
						sftpSessionId, "", "", "1");
				
				
				if (!fileAdded) {
					throw new StartTransferFailedException("Failed to register file "
							+ transferItem.getLocalFile().getAbsolutePath()
							+ " for download. Aborting Transfer.");
				}
				// For downloads the map entry is made only after addFile succeeds, unlike uploads
				// where it is made before.
				fileIdTransferItemMap.put(transferItem.getSchemeFileId(), transferItem);

			}

			transferStarted = mftManager.startDownload(sftpSessionId);
			if (!transferStarted) {
				throw new StartTransferFailedException(
						"Download failed for session " + sftpSessionId);
			}

		}
		return true;
	}

	/**
	 * Wraps parse failures, including null, in the unchecked IllegalArgumentException, e.g. "12"
	 * gives 12 and "abc" throws.
	 */
	private int convertTransferSession2Int(String strTransferSessionId) 
	throws IllegalArgumentException {
		int transferSessionId = -1;
		try {
			transferSessionId = Integer.parseInt(strTransferSessionId);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Invalid transferSession Id "
					+ strTransferSessionId
					+ " ; transferSession Id should be a number.");
		}

		return transferSessionId;
	}

	public String getSchemeName() {
		return schemeName;
	}

	/**
	 * Manager callback for the session. A completion marks the file done, queues a 100% progress
	 * event and starts the next item or reports DONE. An interruption reconnects and restarts the
	 * current item within the retry budget or reports FAILED. Remove-command results go to
	 * deleteEventQueue. The retry path sleeps inside this callback, blocking its caller for the
	 * whole retry sequence.
	 */
	public void statusAvailable(ClientStatus cs) {
		String fileId = null;
		String strTransferDirection = null;
		StatusEvent statusEvent = null;
		int currentOperation = -1;
		String sourceFileName = null;
		int index = -1;
		ProgressEvent progressEvent = null;
		int sessionId = -1;
		TRANSFER_DIRECTION transferDirection = TRANSFER_DIRECTION.UPLOAD;
		currentOperation = cs.m_iCurrentOperation;
		// Download operations are 0 and 17, upload operations are 1 and 16
		boolean transferOperation = (currentOperation == 0 
					|| currentOperation == 17 
					|| currentOperation == 1 
					|| currentOperation == 16);
		
		if (transferOperation) {
			sessionId = cs.m_iSessionID;						
			
			// Statuses 3 and 20 report a completed transfer
			if (cs.m_iStatus == 3 ||
				cs.m_iStatus == 20) {
				
				if (currentOperation == 0 
						|| currentOperation == 17) {					
					sourceFileName = cs.m_strSourceFileName;
					// A download reports the server path; the id is the part after the last '/',
					// e.g. "in/abc123" gives "abc123", and a name without '/' is used whole.
					index = sourceFileName.lastIndexOf("/");					
					fileId = sourceFileName.substring(index + 1);
					transferDirection = TRANSFER_DIRECTION.DOWNLOAD;
				} else {					
					// An upload reports the destination, which is the current name used as the map
					// key at registration.
					fileId = cs.m_strDestinationFileName;
					transferDirection = TRANSFER_DIRECTION.UPLOAD;
				}
				TransferSchemeFileItem transferSchemeFileItem = fileIdTransferItemMap.get(fileId);
				if (transferSchemeFileItem.getTransferDirection() == TRANSFER_DIRECTION.UPLOAD) {
					strTransferDirection = "UPLOAD";
				} else {
					strTransferDirection = "DOWNLOAD";
				}
				// The status direction comes from the stored item, not from the reported
				// operation.
				mftManager.SetFileTransferStatus(fileId, mftUserLogin, strTransferDirection, "Completed");				
				progressEvent = new ProgressEvent(externalSessionId, 
						fileId, 
						100, 
						transferDirection);
				
				if(transferSchemeProgressListener != null) {
					progressEventQueue.add(progressEvent);
				}
				
				transferredFileCount++;
				// Each completed file restores the full retry budget.
				currentRetryIndex = retryCount;
				// E.g. with fileCount 3, the first completion starts item 1 of transferItems, and
				// the third reports DONE.
				if (transferredFileCount == fileCount) {					
					statusEvent = new StatusEvent(externalSessionId,
							TRANSFER_STATUS.DONE);
				} else {
					transferNextFile(sessionId);
				}
			} else if (cs.m_iStatus == 4
					|| cs.m_iStatus == 8) {
				log.info("Transfer interrupted! Possible network error.");
				
				// Minor statuses -2, 2 and 10 fail the batch at once without retrying.
				boolean unrecoverableError = ((cs.m_iMinorStatus == -2) 
						|| (cs.m_iMinorStatus == 2) 
						|| (cs.m_iMinorStatus == 10));				
				if (!unrecoverableError) {					
					// Each retry first costs one from the budget and waits retryInterval.
					if (currentRetryIndex > 0) {
						log.info("Will retry after "
								+ (retryInterval / 1000) + " seconds.");
						try {
							currentRetryIndex--;
							Thread.sleep(retryInterval);
						} catch (InterruptedException ie) {
							// Ignore
							log.error(ie);
						}

						// Close the existing session to MFT Server
						try {
							// Close and disconnect errors are ignored because a fresh connection
							// follows anyway.
							closeSessionInternal(sessionId);
						} catch(Exception exception) {
							// ignore
						}
							
						// Disconnect from the MFT Server
						try {
							mftManager.disconnect();
						} catch (Exception exp) {
							// ignore
						}
						connected = false;

						// Each failed reconnect costs one retry and a wait; a successful one
						// resets currentRetryIndex to retryCount in connectToMFTServer. E.g.
						// budget 3: the first wait leaves 2, and two failed reconnects leave 0, so
						// the batch fails. Status 8 reconnects in hybrid mode, which is reset
						// after success.
						while (currentRetryIndex > 0 && !connected) {
							
							try {
								// Reconnect to the MFT Server so that we
								// can request for sending from a later point
								// in time
								if (cs.m_iStatus == 8) {
									mftManager.setStormHybridMode(true);
								}

								connectToMFTServer();
								// revert the hybrid mode
								mftManager.resetStormHybridMode();
							} catch (ConnectionFailedException cfe) {
								// Try again
								currentRetryIndex--;
								log.info("Attempt to reconnect with MFT Server failed." +
										" Will retry after "	+ (retryInterval / 1000) + " seconds.");
								try {
									Thread.sleep(retryInterval);
								} catch (InterruptedException ex) {
									//ignore
								}

							}
						}
						
						if (!connected) {
							log.error("Unable to reconnect with MFT Server."
									+ " Exhausted all retries.");

							statusEvent = new StatusEvent(externalSessionId,
									TRANSFER_STATUS.FAILED);
						} else {

							boolean sessionEstablished = false;
							// Creating a session works here because closeSessionInternal reset
							// internalSessionId to -1; null contextData keeps the expiration
							// settings.
							while (!sessionEstablished && currentRetryIndex > 0) {								
								try {
									sessionId = createSessionInternal(null);
									sessionEstablished = true;
								} catch (SessionCreationFailedException ex) {
									currentRetryIndex--;
									log.warn("Unable to re-start the Transfer Session."
											+ " Will retry after "
											+ (retryInterval / 1000)
											+ " seconds.", ex);
									try {
										Thread.sleep(retryInterval);
									} catch (InterruptedException interruptedException) {
										// Ignore
									}
								}
							}

							if (!sessionEstablished) {
								log.error("Unable to re-start a Transfer Session." +
										" Exhausted all the retries.");
								statusEvent = new StatusEvent(externalSessionId,
										TRANSFER_STATUS.FAILED);
							} else {
								// Restarts with the item at index transferredFileCount, the one
								// that was interrupted, on the new session.
								transferNextFile(sessionId);
							}
						}
					} else {
						log.error("Exhausted all the retries. Failing the transfer process.");
						statusEvent = new StatusEvent(externalSessionId,
								TRANSFER_STATUS.FAILED);
					}
				} else {
					// Unrecoverable error. Notify and fail the transfer.
					log.error("Unrecoverable error. Failing the transfer process.");
					statusEvent = new StatusEvent(externalSessionId,
							TRANSFER_STATUS.FAILED);
				}
			}
		}
		// Operation 12 removes files from the MFT staging area
		else if (currentOperation == 12) {
			// Maps remove results for the waiting thread: status 3 gives 1 (one file removed), 6
			// gives 0 (ignored by the waiter), and errors or unknown codes give -1, which fails
			// the removal.
			Integer deleteEvent = null;
			int deletionStatus = -1;
			if (cs.m_iStatus == 3) {
				deletionStatus = 1;
			} else if (cs.m_iStatus == 4
					|| cs.m_iStatus == 8) {
				log.error("MFT error while deleting files! - " + cs.m_strMessage);
			} else if(cs.m_iStatus == 6){
				deletionStatus = 0;
				log.debug("Exiting delete operation.");
			} else {
				log.warn("Unhandled code '" + cs.m_iStatus + "' while deleting files from MFT Staging area!");
			}
			
			deleteEvent = new Integer(deletionStatus);
			
			try {
				deleteEventQueue.put(deleteEvent);
			} catch(InterruptedException ex) {
				log.error(ex);
			}
		} 
		if (statusEvent != null) {
			// Terminate the progress tracking threads
			TRANSFER_STATUS transferStatus = statusEvent.getTransferStatus();
			// Stops both tracking threads; the event with an empty file id wakes the notifying
			// thread so it sees trackingOn false without forwarding anything.
			if(transferStatus == TRANSFER_STATUS.DONE ||
					transferStatus == TRANSFER_STATUS.FAILED) {
				trackingOn = false;
				
				if(transferSchemeProgressListener != null) {
					progressEvent = new ProgressEvent("", "", -1, TRANSFER_DIRECTION.DOWNLOAD);
					
					try {
						progressEventQueue.put(progressEvent);
					} catch (InterruptedException ie) {
						log.warn(ie);
					}
				}				
			}
			
			if (transferSchemeStatusListener != null) {
				transferSchemeStatusListener.statusUpdate(statusEvent);
			}
		}
	}

	public void connectionStatusAvailable(ClientStatus cs) {
		log.debug("connectionStatusAvailable");
	}

	public void progressStatusAvailable(ClientStatus cs) {
		log.debug("progressStatusAvailable");
	}

	public void fileChooserStatusAvailable() {
		log.debug("fileChooserStatusAvailable");
	}

	/**
	 * Exact string match against externalSessionId, which is null after disconnect, so no id
	 * matches then.
	 */
	private boolean isValidSession(String transferSessionId) {
		return transferSessionId.equals(this.externalSessionId);
	}

	/**
	 * transferredFileCount is both the number of completed files and the index of the next one,
	 * e.g. after 2 completions item 2, the third, starts; the Manager call follows the item's
	 * direction.
	 */
	private void transferNextFile(int sessionId) {
		TransferSchemeFileItem transferSchemeFileItem = transferItems.get(transferredFileCount);
		if (transferSchemeFileItem.getTransferDirection() == TRANSFER_DIRECTION.UPLOAD) {
			mftManager.startTransfer(sessionId, transferredFileCount);
		} else {
			mftManager.startDownload(sessionId, transferredFileCount);
		}
	}

	public void webServiceStatusAvailable(ClientStatus cs) {
		// nothing to be done here
	}

	/**
	 * Sends user@domain and the caller's token; success requires the response text to be exactly
	 * "1", and any error thrown during the request is wrapped in ConnectionFailedException.
	 */
	private void loginIntoMFTEnterpriseServer() throws ConnectionFailedException {
		String loggedIn = null;
		boolean authenticated = false;

		try {
			WebRequest webRequest = mftManager.WebRequest(
					"LoginWithAuthenticationToken",
					mftManager.getHostname(), 
					mftManager.getHTTPPort(),
					mftManager.getProtocol(), 
					mftManager.getURLPathName());
			webRequest.addParameter("UserName", mftUserLogin);
			webRequest.addParameter("AuthenticationToken", authToken);
			webRequest.send();
			loggedIn = webRequest.getKeyValue("//LoginWithAuthenticationToken/text()");
			if ("1".equals(loggedIn)) {
				authenticated = true;
			}
		} catch (Throwable th) {
			throw new ConnectionFailedException("Unexpected error logging in into MFT", th);
		}

		if (authenticated) {
			log.info("Authenticated as " + mftUserLogin + " to MFT Server");
		} else {
			throw new ConnectionFailedException(
					"Authentication failed for " + mftUserLogin + " to MFT Server.");
		}

	}

	/**
	 * Fetches a fresh ticket from the server, sets it on the Manager and connects, treating 0 from
	 * connectToServer as success. A missing or empty ticket fails before any connect attempt.
	 */
	private void connectToMFTServer() throws ConnectionFailedException {
		WebRequest webRequest = mftManager.WebRequest("getOtdsAuthenticationToken",
				mftManager.getHTTPHostname(), 
				mftManager.getHTTPPort(),
				mftManager.getProtocol(), 
				mftManager.getURLPathName());
		webRequest.send();
		String otdsServiceTicket = webRequest.getKeyValue("//OtdsAuthenticationToken/text()");
		if (otdsServiceTicket != null && !otdsServiceTicket.equals("")) {
			
			mftManager.setOtdsServiceTicket(otdsServiceTicket);
			
			int i = mftManager.connectToServer();
			if (i == 0) {
				
				connected = true;
				// On the first connection with unconfigured retries, the Manager's values are
				// adopted into the statics and then apply to every instance.
				if (retryCount != -1) {
					mftManager.setRetries(retryCount);
					mftManager.setRetryInterval(retryInterval);
				} else {
					retryCount = mftManager.getRetries();
					retryInterval = mftManager.getRetryInterval();
				}
				currentRetryIndex = retryCount;
			} else {
				throw new ConnectionFailedException();
			}

		} else {
			throw new ConnectionFailedException(
			"Failed to get Service Ticket for MFT");
		}
	}
	
	/**
	 * A listener is accepted only when none is set or it is the same one; a different one is
	 * ignored. Each accepted call replaces the queue with a new empty one.
	 */
	public void setTransferSchemeProgressListener(TransferSchemeProgressListener _transferSchemeProgressListener) {
		if (this.transferSchemeProgressListener == null || 
				_transferSchemeProgressListener == this.transferSchemeProgressListener) {
			this.transferSchemeProgressListener = _transferSchemeProgressListener;
			progressEventQueue = new LinkedBlockingQueue<ProgressEvent>();
		}
	}
	
	/**
	 * Queues one remove command (12) per id on the session, then blocks until statusAvailable
	 * reports that many successes, or a failure or disconnect posts -1; events of 0 are skipped.
	 */
	public void removeTransferSchemeFileItems(String transferSchemeSessionId,
			String[] transferSchemeFileIds) throws TransferSchemeException {
		int sessionId = convertTransferSession2Int(transferSchemeSessionId);
		
		int totalFileCount = transferSchemeFileIds.length;
				
		SSHsftp sshSession = mftManager.getSession(sessionId);
		
		SFTPCommand command =  null;
		
		// Clear if there is something from previous deletions
		deleteEventQueue.clear();
		// Set before any command is queued so a disconnect during the wait can release this
		// thread.
		deleteOperationInProgress = true;
		
		// Create remove commands (12) with file information
		for (String fileId : transferSchemeFileIds) {
			command = new SFTPCommand();
			command.m_iCommand = 12;
			command.m_strFile = fileId;
			sshSession.addCmdToQueue(command);
		}

		// Wait till file deletion is done
		int deletedFileCount = 0;		
		Integer deleteEvent = null;		
		try {
			while(true) {
				
				deleteEvent = deleteEventQueue.take();
				
				// E.g. with 3 ids, three events of 1 end the wait; a -1 after two reports "2 out
				// of 3 files deleted".
				if(deleteEvent.intValue() == 1) {
					deletedFileCount++;
					if (deletedFileCount == totalFileCount) {
						break;
					}
				} else if(deleteEvent.intValue() == -1) {
					String errorMessage = "Failed to delete all of the specified files from MFT Staging area. " +
							deletedFileCount + " out of " + totalFileCount + " files deleted";
					log.error(errorMessage);
					throw new TransferSchemeException(errorMessage);
				}				
			}
		} catch (InterruptedException ex) {
			log.error("Error while confirming deletion of files from MFT Staging area!");
			throw new TransferSchemeException("Interrupted while confirming deletion of files from MFT Staging area. "
					+ deletedFileCount + " out of " + totalFileCount + " files deleted", ex);
		} finally {
			// Cleared on every exit path, including exceptions.
			deleteOperationInProgress = false;
		}
	}
		
	/**
	 * Notifies registered listener about the progress events
	 *
	 */
	class ProgressNotifyingThread extends Thread {
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			ProgressEvent progressEvent = null;			
			// take() blocks, so the loop ends only after an event arrives while trackingOn is
			// false, which is why statusAvailable and disconnect queue wake-up events. An
			// interrupt is logged and the loop continues.
			while(trackingOn) {
				try {
					progressEvent = progressEventQueue.take();
					
					// Events with an empty file id are wake-up events and are dropped.
					if(!progressEvent.getTransferSchemeFileId().equals("")) {
						
						transferSchemeProgressListener.progressUpdate(progressEvent);
					}
				} catch(InterruptedException ex) {
					log.warn("Error processing progress notification from Queue.", ex);
				}
			}
		}
	}
	
	/**
	 * Determines the progress details and makes them available
	 * 
	 */
	class ProgressNotingThread extends Thread {
		
		private long interval;
		
		private int sessionId;
		
		/**
		 * interval is the sleep between polls in milliseconds; sessionId stays fixed for the
		 * thread's lifetime.
		 */
		public ProgressNotingThread(long interval, int sessionId) {
			this.interval = interval;
			this.sessionId = sessionId;
		}
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {			
			
			ProgressEvent progressEvent = null;
			ClientStatus clientStatus = null;
			int currentOperation = -1;
			int percentageCompleted = 0;
			long bytesTransferred = 0;
			String sourceFileName = null;
			String fileId = null;
			int index = -1;
			TRANSFER_DIRECTION transferDirection = TRANSFER_DIRECTION.UPLOAD;
			// Polls the Manager every interval; only operations 0 and 1 produce events here, while
			// statusAvailable also treats 16 and 17 as transfers.
			while(trackingOn) {
				clientStatus = mftManager.getClientStatus(sessionId);

				// Submit progress details only while downloading (0) or uploading (1)
				currentOperation = clientStatus.m_iCurrentOperation;
				if (currentOperation == 0 ||
						currentOperation == 1) {
					

					if (currentOperation == 0) {
						sourceFileName = clientStatus.m_strSourceFileName;
						// Same id extraction as statusAvailable, so polled and completion events
						// name a file the same way.
						index = sourceFileName.lastIndexOf("/");
						fileId = sourceFileName.substring(index + 1);
						transferDirection = TRANSFER_DIRECTION.DOWNLOAD;
					} else if (currentOperation == 1) {
						fileId = clientStatus.m_strDestinationFileName;
						transferDirection = TRANSFER_DIRECTION.UPLOAD;
					}
					
					percentageCompleted = clientStatus.m_iPerCentComplete;
					bytesTransferred = clientStatus.m_lBytesTransferred;
					progressEvent = new ProgressEvent(externalSessionId, 
							fileId, 
							percentageCompleted, 
							transferDirection);
										
					progressEvent.setBytesTransferred(bytesTransferred);
					
					try {
						progressEventQueue.put(progressEvent);
					} catch (InterruptedException ex) {
						log.warn("Failed to add progress notification event to queue", ex);
					}
				}
				try {
					// Because the sleep follows each poll, a stop is noticed up to one interval
					// late.
					Thread.sleep(interval);
				} catch (InterruptedException ex) {
					//Ignore
				}
			}
				
		}

	}

	/**
	 * Returns the staged download URL of each file item of the session,
	 * built from the enterprise URL, the email download context and the
	 * scheme file id of the item.
	 *
	 * @return List<String> containing the staged download URLs.
	 * 
	 * @param transferSessionId the transfer session id
	 * 
	 */
	public List<String> getStagedURLs(String transferSessionId) throws UnsupportedOperationException {
		
		// The items come from this instance's current lists whatever id is given; uploads get
		// their scheme file ids only once startTransfer has registered them.
		List<TransferSchemeFileItem> transferSchemeFileItemList = getTransferSchemeFileItems(transferSessionId);
    	
    	String url = getEnterpriseURL() + mftEmailDownloadContext;
    	
    	Iterator<TransferSchemeFileItem> iterator = transferSchemeFileItemList.iterator();
    	List<String> returnURLs = new ArrayList<String>();
    	
    	while(iterator.hasNext()) {
    		StringBuilder returnURL = new StringBuilder();
    		
    		TransferSchemeFileItem fileItem = iterator.next();
    		String fileId = fileItem.getSchemeFileId();

    		returnURL.append(url);
    		returnURL.append(fileId);
    		
    		returnURLs.add(returnURL.toString());
    	}
    	return returnURLs;
    }
	
	/**
	 * Returns the configured enterprise URL as given, set by bootstrap.
	 */
	public String getEnterpriseURL(){
		return mftEnterpriseUrl;
	}
}
