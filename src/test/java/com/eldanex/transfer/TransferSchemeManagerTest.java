/*
 * Checks what TransferSchemeManager derives from mft-preferences.properties: the HTTP defaults and
 * how entries split between the general configuration and the server configuration. It also checks
 * the list of schemes and the choice of scheme by size against the threshold. Finally it checks
 * that MFTTransferSchemeServer.initialize refuses a bad impersonation flag or a missing resource
 * id. Implementing TransferConstants lets the tests name configuration keys without a prefix.
 */
package com.eldanex.transfer;

import static com.eldanex.transfer.TestEnvironment.transferInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.eldanex.transfer.mft.MFTTransferScheme;
import com.eldanex.transfer.mft.server.MFTTransferSchemeServer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The alternate scheme MFT with IMPERSONATE_MFT_ACCESS unset (Y) and a threshold of 1000 bytes.
 */
public class TransferSchemeManagerTest implements TransferConstants {

    @ClassRule
    public static TemporaryFolder teamsHome = new TemporaryFolder();

    private static TransferSchemeManager manager;

    @BeforeClass
    public static void setUp() throws Exception {
        // Preferences and TEAMS_HOME are set before the manager is obtained. TEAMS_HOME supplies
        // the encrypted account file from which the alternate scheme's credentials come.
        TestEnvironment.usePreferences("mft-preferences.properties");
        TestEnvironment.useTeamsHome(teamsHome.getRoot());
        manager = TransferSchemeManager.getInstance();
    }

    @Test
    public void httpHasItsDefaults() {
        Map<String, Object> http = manager.getTransferSchemeGeneralConfiguration("HTTP");
        // The chunk size is compared as a String and the pinging interval as an Integer, so each
        // value must keep the type that the manager stored.
        assertEquals("1048576", http.get(HTTP_CHUNK_SIZE));
        assertEquals(1500, http.get(HTTP_SESSION_KEEP_ALIVE_PINGING_INTERVAL));
        assertEquals("HTTP", http.get(TRANSFER_SCHEME_NAME));
        assertEquals(http, manager.getTransferSchemeServerConfiguration("HTTP"));
    }

    @Test
    public void serverOnlyEntriesReachOnlyTheServerConfiguration() {
        Map<String, Object> general = manager.getTransferSchemeGeneralConfiguration("MFT");
        Map<String, Object> server = manager.getTransferSchemeServerConfiguration("MFT");
        assertEquals(MFTTransferScheme.class.getName(), general.get(TRANSER_SCHEME_CLIENT_IMPLEMENTATION));
        // The client class reaches the general map, but the server class key appears only in the
        // server map. It must appear there under its plain name and never with an S- prefix.
        assertFalse(general.containsKey(TRANSER_SCHEME_SERVER_IMPLEMENATION));
        assertEquals(MFTTransferSchemeServer.class.getName(), server.get(TRANSER_SCHEME_SERVER_IMPLEMENATION));
        assertFalse(server.containsKey("S-" + TRANSER_SCHEME_SERVER_IMPLEMENATION));
        assertEquals("http://localhost:8080/MFT", server.get("MFT_ENTERPRISE_SERVER_URL"));
    }

    @Test
    public void importRetentionIsGeneralAndExportRetentionServerOnly() {
        Map<String, Object> general = manager.getTransferSchemeGeneralConfiguration("MFT");
        Map<String, Object> server = manager.getTransferSchemeServerConfiguration("MFT");
        assertEquals("600", general.get(IMPORT_MAX_RETENTION_TIME));
        assertEquals("3", general.get(IMPORT_MAX_RETENTION_TIME_MAGNITUDE));
        assertFalse(general.containsKey(EXPORT_MAX_RETENTION_TIME));
        assertEquals("86400", server.get(EXPORT_MAX_RETENTION_TIME));
        assertEquals("3", server.get(EXPORT_MAX_RETENTION_TIME_MAGNITUDE));
        assertEquals("600", server.get(IMPORT_MAX_RETENTION_TIME));
    }

    @Test
    public void transferSchemesAreHttpAndTheAlternate() {
        assertEquals(new HashSet<String>(Arrays.asList("HTTP", "MFT")),
                new HashSet<String>(Arrays.asList(manager.getTransferSchemes())));
    }

    @Test
    public void belowTheThresholdHttpKeepsTheCallersIdentity() {
        // 999 is one byte below the 1000-byte threshold, so HTTP is chosen and the caller's user
        // and domain come back unchanged.
        assertArrayEquals(new String[] {"HTTP", "alice", "corp", ""},
                manager.getTransferSchemeInfo(transferInfo(999L, "ticket")));
    }

    @Test
    public void atTheThresholdTheAlternateGetsTheEncryptedAccount() throws Exception {
        // At exactly 1000 bytes the alternate scheme is chosen, so the threshold is inclusive. The
        // user and domain then come from the encrypted account file rather than from the caller.
        String[] info = manager.getTransferSchemeInfo(transferInfo(1000L, "ticket"));
        assertEquals(Arrays.asList("MFT", "mftadmin", "mftdomain"), Arrays.asList(info).subList(0, 3));
        assertTrue(StringUtils.isNotBlank(info[3]));
        assertTrue(manager.getServerTransferScheme("MFT") instanceof MFTTransferSchemeServer);
    }

    @Test
    public void serverInitializationNeedsYOrNAndAResourceId() {
        // Each case takes the server configuration and spoils one entry: first an impersonation
        // flag other than Y or N, then a missing MFT_RESOURCE_ID.
        Map<String, Object> config = manager.getTransferSchemeServerConfiguration("MFT");
        config.put("IMPERSONATE_MFT_ACCESS", "maybe");
        assertThrows(InitializationFailedException.class, () -> new MFTTransferSchemeServer().initialize(config));

        Map<String, Object> noResource = manager.getTransferSchemeServerConfiguration("MFT");
        noResource.remove("MFT_RESOURCE_ID");
        assertThrows(InitializationFailedException.class, () -> new MFTTransferSchemeServer().initialize(noResource));
    }
}
