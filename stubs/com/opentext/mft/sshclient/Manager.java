/*
 * Stand-in for the MFT client's transfer manager. The MFT server is a staging folder on this
 * machine, named by the system property mft.staging.dir (by default mft-staging under
 * java.io.tmpdir). Files registered with addFile are really copied into or out of it, in chunks,
 * on one background worker thread; every answer is computed from the calls made.
 */
package com.opentext.mft.sshclient;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Manager {

    public static final String STAGING_DIR_PROPERTY = "mft.staging.dir";

    private final File stagingDir = new File(System.getProperty(STAGING_DIR_PROPERTY,
            new File(System.getProperty("java.io.tmpdir"), "mft-staging").getPath()));

    private final Map<Integer, SSHsftp> sessions = new ConcurrentHashMap<Integer, SSHsftp>();

    /**
     * The files registered in the latest session that registered any, in order: startTransfer(session, i)
     * names one by index, also in a later session that registers none (a retry).
     */
    private final List<RegisteredFile> files = new CopyOnWriteArrayList<RegisteredFile>();

    private final Map<String, String> fileTransferStatus = new ConcurrentHashMap<String, String>();

    private String urlPathName;
    private String httpTransferURL;
    private String hostname;
    private String protocol;
    private String username;
    private String otdsServiceTicket;
    private int httpPort;
    private int traceLevel;
    private boolean aftMode;
    private boolean ignoreServerSettings;
    private boolean stormFixedSendRate;
    private boolean stormHybridMode;
    private boolean blockingMode;
    private boolean traceEnabled;
    private int retries = 3;
    private int retryInterval = 10000;

    volatile boolean loggedIn;

    private boolean connected;

    private int lastSessionId;

    private int batchSessionId = -1;

    private ExecutorService messageRouter;

    public void setURLPathName(String urlPathName) {
        this.urlPathName = urlPathName;
    }

    public String getURLPathName() {
        return urlPathName;
    }

    public void setHttpTransferURL(String httpTransferURL) {
        this.httpTransferURL = httpTransferURL;
    }

    public void setHTTPPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHTTPPort() {
        return httpPort;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    public String getHTTPHostname() {
        return hostname;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOtdsServiceTicket(String otdsServiceTicket) {
        this.otdsServiceTicket = otdsServiceTicket;
    }

    public void setAFTMode(boolean aftMode) {
        this.aftMode = aftMode;
    }

    public void setIgnoreServerSettings(boolean ignoreServerSettings) {
        this.ignoreServerSettings = ignoreServerSettings;
    }

    public void setStormFixedSendRate(boolean stormFixedSendRate) {
        this.stormFixedSendRate = stormFixedSendRate;
    }

    public void setStormHybridMode(boolean stormHybridMode) {
        this.stormHybridMode = stormHybridMode;
    }

    public void resetStormHybridMode() {
        this.stormHybridMode = false;
    }

    public void setBlockingMode(boolean blockingMode) {
        this.blockingMode = blockingMode;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setTraceLevel(int traceLevel) {
        this.traceLevel = traceLevel;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }

    /** @param retryInterval in milliseconds */
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public WebRequest WebRequest(String operation, String host, int port, String protocol, String path) {
        return new WebRequest(this, operation);
    }

    /** @return 0 when connected, which needs a service ticket; 1 otherwise */
    public synchronized int connectToServer() {
        connected = otdsServiceTicket != null && !otdsServiceTicket.trim().isEmpty();
        return connected ? 0 : 1;
    }

    /** Closes every session, stopping their copies. */
    public synchronized void disconnect() {
        connected = false;
        for (Integer sessionId : sessions.keySet()) {
            closeSession(sessionId);
        }
    }

    /** Ends the background worker; a later copy or command starts a new one. */
    public synchronized void TerminateMessageRouter() {
        if (messageRouter != null) {
            messageRouter.shutdownNow();
            messageRouter = null;
        }
    }

    /** @return the new session's id, or -1 when not connected */
    public synchronized int startSFTPSession() {
        if (!connected) {
            return -1;
        }
        int sessionId = ++lastSessionId;
        sessions.put(sessionId, new SSHsftp(this, sessionId));
        return sessionId;
    }

    public void registerStatusListener(int sessionId, StatusListener listener) {
        SSHsftp session = sessions.get(sessionId);
        if (session != null) {
            session.listener = listener;
        }
    }

    /** Stops the session's copy in progress; it reports nothing. */
    public void closeSession(int sessionId) {
        SSHsftp session = sessions.remove(sessionId);
        if (session != null) {
            session.close();
        }
    }

    public SSHsftp getSession(int sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * Registers a file: direction "0" uploads the local source to the staged name destination, "1"
     * downloads the staged source to the local path destination.
     *
     * @return false for an unknown session or direction, or an upload whose source does not exist
     */
    public boolean addFile(String fileId, String source, String destination, int sessionId,
            String unused1, String unused2, String direction) {
        boolean upload = "0".equals(direction);
        if (!sessions.containsKey(sessionId) || !(upload || "1".equals(direction))
                || (upload && !new File(source).isFile())) {
            return false;
        }
        if (sessionId != batchSessionId) {
            files.clear();
            batchSessionId = sessionId;
        }
        files.add(new RegisteredFile(source, destination, upload));
        return true;
    }

    /** Starts the first upload not yet done. */
    public boolean startTransfer(int sessionId) {
        return startFirst(sessionId, true);
    }

    /** Starts the first download not yet done. */
    public boolean startDownload(int sessionId) {
        return startFirst(sessionId, false);
    }

    /** Starts registered file index, an upload, in the given session. */
    public boolean startTransfer(int sessionId, int index) {
        return start(sessionId, index, true);
    }

    /** Starts registered file index, a download, in the given session. */
    public boolean startDownload(int sessionId, int index) {
        return start(sessionId, index, false);
    }

    private boolean startFirst(int sessionId, boolean upload) {
        for (int i = 0; i < files.size(); i++) {
            RegisteredFile file = files.get(i);
            if (file.upload == upload && !file.done) {
                return start(sessionId, i, upload);
            }
        }
        return false;
    }

    private boolean start(int sessionId, int index, boolean upload) {
        SSHsftp session = sessions.get(sessionId);
        if (session == null || index < 0 || index >= files.size() || files.get(index).upload != upload) {
            return false;
        }
        RegisteredFile file = files.get(index);
        submit(() -> session.copy(file));
        return true;
    }

    /** @return the session's copy in progress, or a status with operation -1 when there is none */
    public ClientStatus getClientStatus(int sessionId) {
        SSHsftp session = sessions.get(sessionId);
        return session != null ? session.status : SSHsftp.newStatus(-1, sessionId);
    }

    public void pause(int sessionId) {
        SSHsftp session = sessions.get(sessionId);
        if (session != null) {
            session.setPaused(true);
        }
    }

    public void resume(int sessionId) {
        SSHsftp session = sessions.get(sessionId);
        if (session != null) {
            session.setPaused(false);
        }
    }

    public void SetFileTransferStatus(String fileId, String user, String direction, String status) {
        fileTransferStatus.put(fileId, status);
    }

    File staged(String name) {
        stagingDir.mkdirs();
        return new File(stagingDir, name);
    }

    synchronized void submit(Runnable job) {
        if (messageRouter == null) {
            messageRouter = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "mft-message-router");
                thread.setDaemon(true);
                return thread;
            });
        }
        messageRouter.execute(job);
    }

    static class RegisteredFile {

        final String source;
        final String destination;
        final boolean upload;
        volatile boolean done;

        RegisteredFile(String source, String destination, boolean upload) {
            this.source = source;
            this.destination = destination;
            this.upload = upload;
        }
    }
}
