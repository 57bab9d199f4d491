/*
 * Example of the library's use: the caller's part of one transfer, with the shipped preferences
 * and the stand-ins of stubs/. The README shows how to run it after the build.
 *
 * Arguments: FILE COPY USER DOMAIN TICKET. FILE is uploaded through the scheme that
 * TransferSchemeManager chooses for its size; the server scheme then downloads the staged file to
 * COPY and removes it from the staging area.
 */
import com.eldanex.transfer.ProgressEvent;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.StatusEvent.TRANSFER_STATUS;
import com.eldanex.transfer.TransferConstants;
import com.eldanex.transfer.TransferScheme;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.TransferSchemeFileItem.TRANSFER_DIRECTION;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transfer.TransferSchemeProgressListener;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TransferExample {

    /**
     * Exits with status 2 when the argument count is wrong and with 1 when any step of the
     * transfer throws. The exception's toString is the only error detail printed.
     */
    public static void main(String[] args) {
        if (args.length != 5) {
            System.err.println("Arguments: FILE COPY USER DOMAIN TICKET");
            System.exit(2);
        }
        try {
            transfer(new File(args[0]), new File(args[1]), args[2], args[3], args[4]);
        } catch (Exception ex) {
            System.err.println("Transfer failed: " + ex);
            System.exit(1);
        }
    }

    /**
     * Runs three phases in order. It chooses a scheme from the file size and the caller's
     * identity, uploads through the client class that the configuration names, then downloads the
     * staged copy through the server scheme and removes it. The download needs the scheme file id
     * that the upload assigned, so the phases cannot be reordered.
     */
    private static void transfer(File file, File copy, String user, String domain, String ticket) throws Exception {
        // 1. The scheme for a transfer of this size
        TransferSchemeManager manager = TransferSchemeManager.getInstance();
        Map<String, Object> transferInfo = new HashMap<String, Object>();
        // The size is the file's length in bytes, boxed as a Long. A file that does not exist has
        // length 0.
        transferInfo.put(TransferSchemeManager.TOTAL_TRANSFER_SIZE, file.length());
        transferInfo.put(TransferSchemeManager.USER_ID, user);
        transferInfo.put(TransferSchemeManager.DOMAIN, domain);
        transferInfo.put(TransferSchemeManager.OTMM_SSO_TICKET, ticket);
        // info holds the chosen scheme name, then the user, domain and token to access it with.
        // For the alternate scheme these can differ from the caller's own values, so the client
        // credentials below take them from info rather than from the arguments.
        String[] info = manager.getTransferSchemeInfo(transferInfo);
        System.out.println("Scheme " + info[0] + " chosen for user " + info[1] + " in domain " + info[2]);
        // Only the alternate scheme's path is exercised. An HTTP result ends the run here without
        // any transfer.
        if (TransferSchemeManager.DEFAULT_TRANSFER_SCHEME.equals(info[0])) {
            System.out.println("HTTP was chosen: " + file + " is below the size threshold, or the alternate scheme"
                    + " refused the credentials (see the log). Stopping.");
            return;
        }

        // 2. Upload with the client scheme that the configuration names
        Map<String, Object> configuration = manager.getTransferSchemeGeneralConfiguration(info[0]);
        // The client class is loaded by the name stored under TRANSER_SCHEME_CLIENT_IMPLEMENTATION
        // and built with its no-argument constructor. A missing key, an unknown class or a class
        // that is not a TransferScheme surfaces as an exception that main reports.
        TransferScheme client = (TransferScheme) Class.forName(
                (String) configuration.get(TransferConstants.TRANSER_SCHEME_CLIENT_IMPLEMENTATION))
                .getDeclaredConstructor().newInstance();
        // initialize receives the general configuration that the manager returned, before
        // credentials are set and before connect.
        client.initialize(configuration);
        TransferSchemeCredentials credentials = new TransferSchemeCredentials();
        credentials.setUserId(info[1]);
        credentials.setDomain(info[2]);
        credentials.setAuthenticationToken(info[3]);
        client.setTransferSchemeCredentials(credentials);
        client.connect();
        // The returned session id must be passed to every later call for this batch. An empty map
        // is given as the parameter map.
        String sessionId = client.createSession(new HashMap<String, String>());
        // The scheme file id is null for an upload. The scheme fills it in, and it is read back
        // once the upload finishes.
        TransferSchemeFileItem upload = item(file, null, TRANSFER_DIRECTION.UPLOAD);
        client.addTransferSchemeFileItem(upload, sessionId);
        client.setTransferSchemeProgressListener(new TransferSchemeProgressListener() {
            public void progressUpdate(ProgressEvent event) {
                System.out.println("Progress of " + event.getTransferSchemeFileId() + " in session "
                        + event.getTransferSessionId() + ": " + event.getPercentageCompletion() + "%, "
                        + event.getBytesTransferred() + " bytes");
            }

            public int getUpdateInterval() {
                return 100;
            }
        });
        // Status events are collected in a queue so the main thread can block until the transfer
        // reports a final status. The listener is set before startTransfer so that no event comes
        // before it.
        BlockingQueue<StatusEvent> uploadStatus = new LinkedBlockingQueue<StatusEvent>();
        client.setTransferSchemeStatusListener(uploadStatus::add);
        client.startTransfer(sessionId);
        awaitDone(uploadStatus, "Upload");
        System.out.println("Staged file id: " + upload.getSchemeFileId());
        System.out.println("Staged URLs: " + client.getStagedURLs(sessionId));
        client.closeSession(sessionId);
        client.disconnect();

        // 3. Download and remove the staged file with the server scheme
        ServerTransferScheme server = manager.getServerTransferScheme(info[0]);
        // The server scheme gets credentials from the manager for the caller's own user, domain
        // and ticket, not the values from info that the client used.
        server.setTransferSchemeCredentials(manager.getTransferSchemeCredentials(info[0], user, domain, ticket));
        server.connect();
        String serverSessionId = server.createSession(new HashMap<String, String>());
        // The download item pairs the target path with the id that the upload assigned, so the
        // server fetches the file that was just staged.
        server.addTransferSchemeFileItem(item(copy, upload.getSchemeFileId(), TRANSFER_DIRECTION.DOWNLOAD), serverSessionId);
        BlockingQueue<StatusEvent> downloadStatus = new LinkedBlockingQueue<StatusEvent>();
        server.setTransferSchemeStatusListener(downloadStatus::add);
        server.startTransfer(serverSessionId);
        awaitDone(downloadStatus, "Download");
        System.out.println("Downloaded " + upload.getSchemeFileId() + " to " + copy + " (" + copy.length() + " bytes)");
        // Removal goes by scheme file id. An id that is not staged makes the call throw, and main
        // reports that as a failure.
        server.removeTransferSchemeFileItems(serverSessionId, new String[] {upload.getSchemeFileId()});
        System.out.println("Removed " + upload.getSchemeFileId() + " from the staging area");
        server.disconnect();
    }

    /**
     * Builds an item from a local path, an optional scheme file id and a direction. Upload items
     * pass null as the id, and download items pass the staged id.
     */
    private static TransferSchemeFileItem item(File localFile, String schemeFileId, TRANSFER_DIRECTION direction) {
        TransferSchemeFileItem item = new TransferSchemeFileItem();
        item.setLocalFile(localFile);
        item.setSchemeFileId(schemeFileId);
        item.setTransferDirection(direction);
        return item;
    }

    /**
     * Waits up to ten minutes for the first status event. It treats anything but DONE, or no event
     * at all, as a failure, and only that first event decides the outcome.
     */
    private static void awaitDone(BlockingQueue<StatusEvent> statusEvents, String transfer) throws Exception {
        StatusEvent event = statusEvents.poll(10, TimeUnit.MINUTES);
        if (event == null || event.getTransferStatus() != TRANSFER_STATUS.DONE) {
            throw new IllegalStateException(transfer + " ended " + (event == null ? "without a final status"
                    : event.getTransferStatus() + "; the scheme's log above gives the cause"));
        }
        System.out.println(transfer + " " + event.getTransferStatus());
    }
}
