/*
 * Drives MFTTransferScheme and MFTTransferSchemeServer end to end as the manager configures them,
 * checking uploads and downloads byte for byte against the staging folder named by
 * mft.staging.dir. The class-wide setUp fixes preferences, TEAMS_HOME and staging once. Each test
 * gets its own local folder and queues, and records its connected scheme in the scheme field so
 * the After method disconnects it even when an assertion fails. Status and progress arrive through
 * listeners into queues read with timeouts, so a missing event fails a test instead of hanging it.
 */
package com.eldanex.transfer.mft;

import static com.eldanex.transfer.TestEnvironment.item;
import static com.eldanex.transfer.TestEnvironment.transferInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.eldanex.transfer.ConnectionFailedException;
import com.eldanex.transfer.PauseTransferFailedException;
import com.eldanex.transfer.ProgressEvent;
import com.eldanex.transfer.SessionCreationFailedException;
import com.eldanex.transfer.StartTransferFailedException;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.StatusEvent.TRANSFER_STATUS;
import com.eldanex.transfer.TestEnvironment;
import com.eldanex.transfer.TransferScheme;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeException;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.TransferSchemeFileItem.TRANSFER_DIRECTION;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transfer.TransferSchemeProgressListener;
import com.eldanex.transfer.server.ServerTransferScheme;
import com.opentext.mft.sshclient.ClientStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transfers through MFTTransferScheme and MFTTransferSchemeServer, set up as TransferSchemeManager
 * configures them, against the stand-in MFT server's staging folder.
 */
public class MFTTransferSchemeTest {

    /**
     * Shared by all tests in the class, so files staged by one test stay in the staging folder for
     * later ones.
     */
    @ClassRule
    public static TemporaryFolder shared = new TemporaryFolder();

    /**
     * A fresh folder for each test, holding local source and target files.
     */
    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    private static File staging;

    /**
     * JUnit builds a new instance for each test, so these queues start empty every time and events
     * never carry over between tests.
     */
    private final BlockingQueue<StatusEvent> statusEvents = new LinkedBlockingQueue<StatusEvent>();

    private final BlockingQueue<ProgressEvent> progressEvents = new LinkedBlockingQueue<ProgressEvent>();

    /**
     * Set by whichever helper connected a scheme. It is disconnected after each test.
     */
    private TransferScheme scheme;

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnvironment.usePreferences("mft-preferences.properties");
        TestEnvironment.useTeamsHome(shared.newFolder("teams"));
        staging = shared.newFolder("staging");
        System.setProperty("mft.staging.dir", staging.getPath());
    }

    @After
    public void disconnect() {
        if (scheme != null) {
            scheme.disconnect();
        }
    }

    /** The client scheme with the credentials that the manager chose, connected. */
    private MFTTransferScheme connectedClient() throws Exception {
        TransferSchemeManager manager = TransferSchemeManager.getInstance();
        // 1000 bytes is enough under these preferences for MFT to be chosen, so info carries the
        // account from the encrypted file, which the client then uses as its credentials.
        String[] info = manager.getTransferSchemeInfo(transferInfo(1000L, "ticket"));
        MFTTransferScheme client = new MFTTransferScheme();
        client.initialize(manager.getTransferSchemeGeneralConfiguration(info[0]));
        client.setTransferSchemeCredentials(credentials(info[1], info[2], info[3]));
        client.connect();
        scheme = client;
        return client;
    }

    /** The server scheme by class name, with the credentials that it gives itself, connected. */
    private ServerTransferScheme connectedServer() throws Exception {
        TransferSchemeManager manager = TransferSchemeManager.getInstance();
        ServerTransferScheme server = manager.getServerTransferScheme("MFT");
        // The server takes its credentials from the manager for the caller's own user, domain and
        // ticket, not from info.
        server.setTransferSchemeCredentials(manager.getTransferSchemeCredentials("MFT", "alice", "corp", "ticket"));
        server.connect();
        scheme = server;
        return server;
    }

    private static TransferSchemeCredentials credentials(String userId, String domain, String token) {
        TransferSchemeCredentials credentials = new TransferSchemeCredentials();
        credentials.setUserId(userId);
        credentials.setDomain(domain);
        credentials.setAuthenticationToken(token);
        return credentials;
    }

    private File randomFile(File folder, String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: the same size always gives the same
        // bytes.
        new Random(size).nextBytes(bytes);
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private TRANSFER_STATUS finalStatus() throws InterruptedException {
        // Only the first status event is taken. A null after 20 seconds means the scheme reported
        // no final status.
        StatusEvent event = statusEvents.poll(20, TimeUnit.SECONDS);
        assertNotNull("no final status", event);
        return event.getTransferStatus();
    }

    private static void assertSameBytes(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void uploadHeldByPauseReportsProgressAndStagesEachFileOnResume() throws Exception {
        MFTTransferScheme client = connectedClient();
        String sessionId = client.createSession(new HashMap<String, String>());
        List<TransferSchemeFileItem> items = Arrays.asList(
                item(randomFile(local.getRoot(), "a.bin", 300000), null, TRANSFER_DIRECTION.UPLOAD),
                item(randomFile(local.getRoot(), "b.bin", 1000), null, TRANSFER_DIRECTION.UPLOAD));
        for (TransferSchemeFileItem item : items) {
            client.addTransferSchemeFileItem(item, sessionId);
        }
        client.setTransferSchemeStatusListener(statusEvents::add);
        client.setTransferSchemeProgressListener(new TransferSchemeProgressListener() {
            public void progressUpdate(ProgressEvent progressEvent) {
                progressEvents.add(progressEvent);
            }

            public int getUpdateInterval() {
                // A small interval, so that progress events come often enough to be seen while the
                // upload is held.
                return 1;
            }
        });
        // Pausing before starting holds the batch. Progress must still arrive while held, no
        // status may come within 300 ms, and only resumeTransfer lets the batch finish.
        client.pauseTransfer(sessionId);
        client.startTransfer(sessionId);

        assertNotNull("no progress while held", progressEvents.poll(20, TimeUnit.SECONDS));
        assertNull("finished while paused", statusEvents.poll(300, TimeUnit.MILLISECONDS));
        client.resumeTransfer(sessionId);
        assertEquals(TRANSFER_STATUS.DONE, finalStatus());
        for (TransferSchemeFileItem item : items) {
            // The scheme file id that the upload assigned names the staged copy. The staged URL
            // for that id must also be listed.
            assertSameBytes(item.getLocalFile(), new File(staging, item.getSchemeFileId()));
            assertTrue(client.getStagedURLs(sessionId).contains(
                    "http://localhost:8080/MFT/filexfer.jsp?ID=" + item.getSchemeFileId()));
        }
        // Every progress event must carry this session's id.
        for (ProgressEvent event : progressEvents) {
            assertEquals(sessionId, event.getTransferSessionId());
        }
    }

    @Test
    public void reusedInstanceTransfersEachNewBatchAfterClosingAndAfterReconnecting() throws Exception {
        MFTTransferScheme client = connectedClient();
        List<TransferSchemeFileItem> items = null;
        // Four batches run on one instance. Batches 0 and 2 upload two new files, and batches 1
        // and 3 download the two files that the batch before staged. Before batch 3 the client
        // disconnects and reconnects, so a download also runs on a reconnected instance.
        for (int batch = 0; batch < 4; batch++) {
            if (batch == 3) {
                client.disconnect();
                client.connect();
            }
            String sessionId = client.createSession(new HashMap<String, String>());
            // Even batches upload new files, odd ones download the files that the batch before staged.
            List<TransferSchemeFileItem> batchItems = new ArrayList<TransferSchemeFileItem>();
            for (int i = 0; i < 2; i++) {
                batchItems.add(batch % 2 == 0
                        ? item(randomFile(local.getRoot(), batch + "-" + i + ".bin", 1000 + 100 * batch + i), null, TRANSFER_DIRECTION.UPLOAD)
                        : item(new File(local.getRoot(), batch + "-" + i + ".copy"), items.get(i).getSchemeFileId(), TRANSFER_DIRECTION.DOWNLOAD));
            }
            items = batchItems;
            client.addTransferSchemeFileItemList(items, sessionId);
            client.setTransferSchemeStatusListener(statusEvents::add);
            client.startTransfer(sessionId);

            assertEquals(TRANSFER_STATUS.DONE, finalStatus());
            // getTransferSchemeFileItems must give back a list equal to the one added, order
            // included.
            assertEquals(items, client.getTransferSchemeFileItems(sessionId));
            for (TransferSchemeFileItem item : items) {
                // For uploads this compares each source with its staged copy, and for downloads
                // each new copy with the staged file.
                assertSameBytes(item.getLocalFile(), new File(staging, item.getSchemeFileId()));
            }
            // Each session is closed before the next one is created, checking that an instance
            // accepts new sessions after closeSession.
            client.closeSession(sessionId);
        }
    }

    @Test
    public void uploadOfAPathWithAnApostropheIsStaged() throws Exception {
        MFTTransferScheme client = connectedClient();
        String sessionId = client.createSession(new HashMap<String, String>());
        // A file name containing an apostrophe must still upload and be staged intact.
        TransferSchemeFileItem item = item(randomFile(local.getRoot(), "o'brien.bin", 1000), null, TRANSFER_DIRECTION.UPLOAD);
        client.addTransferSchemeFileItem(item, sessionId);
        client.setTransferSchemeStatusListener(statusEvents::add);
        client.startTransfer(sessionId);

        assertEquals(TRANSFER_STATUS.DONE, finalStatus());
        assertSameBytes(item.getLocalFile(), new File(staging, item.getSchemeFileId()));
    }

    @Test
    public void serverDownloadsStagedFilesToNewPaths() throws Exception {
        // The files are written straight into staging, so their names serve as scheme file ids for
        // the download. They are 300000 and 1000 bytes.
        File first = randomFile(staging, "first-staged", 300000);
        File second = randomFile(staging, "second-staged", 1000);
        ServerTransferScheme server = connectedServer();
        String sessionId = server.createSession(new HashMap<String, String>());
        File firstCopy = new File(local.getRoot(), "first.bin");
        File secondCopy = new File(local.getRoot(), "second.bin");
        server.addTransferSchemeFileItemList(Arrays.asList(
                item(firstCopy, first.getName(), TRANSFER_DIRECTION.DOWNLOAD),
                item(secondCopy, second.getName(), TRANSFER_DIRECTION.DOWNLOAD)), sessionId);
        server.setTransferSchemeStatusListener(statusEvents::add);
        server.startTransfer(sessionId);

        assertEquals(TRANSFER_STATUS.DONE, finalStatus());
        assertSameBytes(first, firstCopy);
        assertSameBytes(second, secondCopy);
        // The staged URLs follow the order in which the items were added.
        assertEquals(Arrays.asList("http://localhost:8080/MFT/filexfer.jsp?ID=first-staged",
                "http://localhost:8080/MFT/filexfer.jsp?ID=second-staged"), server.getStagedURLs(sessionId));
    }

    @Test
    public void recoverableInterruptionReconnectsAndFinishesInANewSession() throws Exception {
        MFTTransferScheme client = connectedClient();
        String sessionId = client.createSession(new HashMap<String, String>());
        TransferSchemeFileItem item = item(randomFile(local.getRoot(), "retried.bin", 200000), null, TRANSFER_DIRECTION.UPLOAD);
        client.addTransferSchemeFileItem(item, sessionId);
        client.setTransferSchemeStatusListener(statusEvents::add);
        client.pauseTransfer(sessionId);
        client.startTransfer(sessionId);

        // A hand-built status for this session goes straight to statusAvailable while the transfer
        // is held by pause. No resumeTransfer follows, so finishing with DONE depends on how the
        // scheme handles this status.
        ClientStatus interruption = new ClientStatus();
        interruption.m_iCurrentOperation = 1;
        // The session id from createSession must parse as an int for the status to name it.
        interruption.m_iSessionID = Integer.parseInt(sessionId);
        interruption.m_iStatus = 8;
        interruption.m_iMinorStatus = 5;
        client.statusAvailable(interruption);

        assertEquals(TRANSFER_STATUS.DONE, finalStatus());
        assertSameBytes(item.getLocalFile(), new File(staging, item.getSchemeFileId()));
    }

    @Test
    public void downloadOfAFileThatIsNotStagedFails() throws Exception {
        ServerTransferScheme server = connectedServer();
        String sessionId = server.createSession(new HashMap<String, String>());
        // not-staged names no file in staging. startTransfer must not throw, and the failure must
        // come as a FAILED status.
        server.addTransferSchemeFileItem(item(new File(local.getRoot(), "never.bin"), "not-staged", TRANSFER_DIRECTION.DOWNLOAD), sessionId);
        server.setTransferSchemeStatusListener(statusEvents::add);
        server.startTransfer(sessionId);

        assertEquals(TRANSFER_STATUS.FAILED, finalStatus());
    }

    @Test
    public void removeDeletesStagedFilesAndRefusesOthers() throws Exception {
        File first = randomFile(staging, "remove-first", 10);
        File second = randomFile(staging, "remove-second", 10);
        ServerTransferScheme server = connectedServer();
        String sessionId = server.createSession(new HashMap<String, String>());

        // Both staged files are removed in one call. An id that was never staged makes the call
        // throw instead of being ignored.
        server.removeTransferSchemeFileItems(sessionId, new String[] {first.getName(), second.getName()});
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertThrows(TransferSchemeException.class,
                () -> server.removeTransferSchemeFileItems(sessionId, new String[] {"never-staged"}));
    }

    @Test
    public void connectSessionAndStartRefuseWhatTheyCannotServe() throws Exception {
        TransferSchemeManager manager = TransferSchemeManager.getInstance();
        MFTTransferScheme client = new MFTTransferScheme();
        client.initialize(manager.getTransferSchemeGeneralConfiguration("MFT"));
        // With an empty token, connect must throw, and createSession on the unconnected client
        // must then fail as well.
        client.setTransferSchemeCredentials(credentials("alice", "corp", ""));
        scheme = client;
        assertThrows(ConnectionFailedException.class, client::connect);
        assertThrows(SessionCreationFailedException.class, () -> client.createSession(new HashMap<String, String>()));

        // scheme now refers to this newly connected client, not the one that failed above.
        // Appending 0 to its session id gives an id that no session has, so startTransfer must
        // throw.
        String sessionId = connectedClient().createSession(new HashMap<String, String>());
        assertThrows(StartTransferFailedException.class, () -> scheme.startTransfer(sessionId + "0"));
    }

    @Test
    public void disconnectEndsEarlierSessions() throws Exception {
        MFTTransferScheme client = connectedClient();
        String sessionId = client.createSession(new HashMap<String, String>());
        // A session created before disconnect must be unknown after reconnect, so pausing or
        // starting it throws.
        client.disconnect();
        client.connect();

        assertThrows(PauseTransferFailedException.class, () -> client.pauseTransfer(sessionId));
        assertThrows(StartTransferFailedException.class, () -> client.startTransfer(sessionId));
    }
}
