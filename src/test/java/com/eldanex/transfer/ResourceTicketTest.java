package com.eldanex.transfer;

import static com.eldanex.transfer.TestEnvironment.transferInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.transfer.mft.server.MFTTransferSchemeServer;
import com.eldanex.transfer.server.ServerTransferScheme;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alternate scheme MFT with IMPERSONATE_MFT_ACCESS N: the caller's ticket buys one for
 * MFT_RESOURCE_ID.
 */
public class ResourceTicketTest {

    private static TransferSchemeManager manager;

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnvironment.usePreferences("resource-ticket-preferences.properties");
        manager = TransferSchemeManager.getInstance();
    }

    @Test
    public void serverSchemeByClassNameKeepsTheCallerWithAResourceTicket() throws Exception {
        ServerTransferScheme server = manager.getServerTransferScheme("MFT");
        assertTrue(server instanceof MFTTransferSchemeServer);
        TransferSchemeCredentials credentials = server.getTransferSchemeCredentials("alice", "corp", "ticket");
        assertEquals("alice", credentials.getUserId());
        assertEquals("corp", credentials.getDomain());
        assertTrue(StringUtils.isNotBlank(credentials.getAuthenticationToken()));
        assertNotEquals("ticket", credentials.getAuthenticationToken());
    }

    @Test
    public void failedCredentialsFallBackToHttp() {
        assertArrayEquals(new String[] {"HTTP", "alice", "corp", ""},
                manager.getTransferSchemeInfo(transferInfo(1000L, "")));
    }
}
