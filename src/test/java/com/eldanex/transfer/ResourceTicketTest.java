/*
 * Runs the manager against preferences in which the MFT server keeps the caller's identity. The
 * server scheme keeps the caller's user and domain but swaps the ticket for a new token, and a
 * blank ticket falls back to HTTP. A server-side upload stages its file, and switching
 * impersonation on makes the server take its account from a configured file. setUp points the
 * preferences and the staging folder at test files before the manager is obtained.
 */
package com.eldanex.transfer;

import static com.eldanex.transfer.TestEnvironment.transferInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.transfer.StatusEvent.TRANSFER_STATUS;
import com.eldanex.transfer.TransferSchemeFileItem.TRANSFER_DIRECTION;
import com.eldanex.transfer.mft.server.MFTTransferSchemeServer;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The alternate scheme MFT with IMPERSONATE_MFT_ACCESS N: the caller's ticket buys one for
 * MFT_RESOURCE_ID.
 */
public class ResourceTicketTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static TransferSchemeManager manager;

    private static File staging;

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnvironment.usePreferences("resource-ticket-preferences.properties");
        staging = folder.newFolder("staging");
        // Files staged by the server scheme land in this folder, which the upload test reads back
        // directly.
        System.setProperty("mft.staging.dir", staging.getPath());
        manager = TransferSchemeManager.getInstance();
    }

    @Test
    public void serverSchemeByClassNameKeepsTheCallerWithAResourceTicket() throws Exception {
        ServerTransferScheme server = manager.getServerTransferScheme("MFT");
        assertTrue(server instanceof MFTTransferSchemeServer);
        // The credentials come from the server scheme itself, given the caller's user, domain and
        // ticket.
        TransferSchemeCredentials credentials = server.getTransferSchemeCredentials("alice", "corp", "ticket");
        assertEquals("alice", credentials.getUserId());
        assertEquals("corp", credentials.getDomain());
        assertTrue(StringUtils.isNotBlank(credentials.getAuthenticationToken()));
        // The token must be non-blank and differ from the ticket passed in, so the scheme
        // exchanged the ticket rather than passing it through.
        assertNotEquals("ticket", credentials.getAuthenticationToken());
    }

    @Test
    public void failedCredentialsFallBackToHttp() {
        // Only the ticket is blank here. HTTP is expected, with the caller's user and domain kept.
        assertArrayEquals(new String[] {"HTTP", "alice", "corp", ""},
                manager.getTransferSchemeInfo(transferInfo(1000L, "")));
    }

    @Test
    public void serverUploadLogsInAsTheCallerAndStagesTheFile() throws Exception {
        ServerTransferScheme server = manager.getServerTransferScheme("MFT");
        server.setTransferSchemeCredentials(manager.getTransferSchemeCredentials("MFT", "alice", "corp", "ticket"));
        server.connect();
        // The try/finally makes disconnect run even when an assertion below fails.
        try {
            String sessionId = server.createSession(new HashMap<String, String>());
            File file = folder.newFile("export.bin");
            Files.write(file.toPath(), new byte[] {1, 2, 3});
            // The id starts null. The scheme assigns it during the upload, and the staged copy is
            // then found under that name in the staging folder.
            TransferSchemeFileItem item = TestEnvironment.item(file, null, TRANSFER_DIRECTION.UPLOAD);
            server.addTransferSchemeFileItem(item, sessionId);
            BlockingQueue<StatusEvent> statusEvents = new LinkedBlockingQueue<StatusEvent>();
            server.setTransferSchemeStatusListener(statusEvents::add);
            server.startTransfer(sessionId);

            // Waits at most 20 seconds for the first status event.
            assertEquals(TRANSFER_STATUS.DONE, statusEvents.poll(20, TimeUnit.SECONDS).getTransferStatus());
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(staging, item.getSchemeFileId()).toPath()));
        } finally {
            server.disconnect();
        }
    }

    @Test
    public void impersonationReadsTheConfiguredAccessFile() throws Exception {
        // The MFT server configuration is edited to switch impersonation on and to point at the
        // test's access file. It is then handed to a server built directly rather than one
        // obtained through the manager.
        Map<String, Object> config = manager.getTransferSchemeServerConfiguration("MFT");
        config.put("IMPERSONATE_MFT_ACCESS", "Y");
        config.put("MFT_ACCESS_CONFIG_FILE", new File(getClass().getResource("/MFT_SEC_Srv.cfg").toURI()).getPath());
        MFTTransferSchemeServer server = new MFTTransferSchemeServer();
        server.initialize(config);

        TransferSchemeCredentials credentials = server.getTransferSchemeCredentials("alice", "corp", "ticket");
        // With impersonation on, the account comes from the access file, so neither the user nor
        // the domain is the one passed in.
        assertEquals("mftadmin", credentials.getUserId());
        assertEquals("mftdomain", credentials.getDomain());
    }
}
