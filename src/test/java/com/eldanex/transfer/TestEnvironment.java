/*
 * Static helpers that the transfer tests share to steer the library. usePreferences sets the
 * system property that Preferences reads, so a test's resource file replaces the shipped one.
 * useTeamsHome copies the account file under TEAMS_HOME/servers and sets TEAMS_HOME. Both change
 * JVM-wide state that lasts for the rest of the run, while transferInfo and item only build the
 * inputs that the manager and schemes take.
 */
package com.eldanex.transfer;

import com.eldanex.common.prefs.Preferences;
import com.eldanex.transfer.TransferSchemeFileItem.TRANSFER_DIRECTION;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Points the library at a test's preferences and TEAMS_HOME, and builds transferInfo maps and
 * file items.
 */
public final class TestEnvironment {

    private TestEnvironment() {
    }

    public static void usePreferences(String resource) throws Exception {
        // The resource must be a file on disk, because its URL is turned into a File path. A
        // resource inside a jar would fail here.
        System.setProperty(Preferences.FILE_PROPERTY,
                new File(TestEnvironment.class.getResource("/" + resource).toURI()).getPath());
    }

    /** TEAMS_HOME/servers/MFT_SEC_Srv.cfg holds the encrypted account mftadmin, secret, mftdomain. */
    public static void useTeamsHome(File teamsHome) throws Exception {
        File servers = new File(teamsHome, "servers");
        servers.mkdirs();
        try (InputStream in = TestEnvironment.class.getResourceAsStream("/MFT_SEC_Srv.cfg")) {
            // Files.copy without a replace option fails when the target already exists, so each
            // call needs a folder that does not yet hold the file.
            Files.copy(in, new File(servers, "MFT_SEC_Srv.cfg").toPath());
        }
        System.setProperty("TEAMS_HOME", teamsHome.getPath());
    }

    /** A transfer of size bytes by alice@corp holding the given ticket. */
    public static Map<String, Object> transferInfo(long size, String ticket) {
        Map<String, Object> transferInfo = new HashMap<String, Object>();
        transferInfo.put(TransferSchemeManager.TOTAL_TRANSFER_SIZE, size);
        transferInfo.put(TransferSchemeManager.USER_ID, "alice");
        transferInfo.put(TransferSchemeManager.DOMAIN, "corp");
        transferInfo.put(TransferSchemeManager.OTMM_SSO_TICKET, ticket);
        return transferInfo;
    }

    public static TransferSchemeFileItem item(File localFile, String schemeFileId, TRANSFER_DIRECTION direction) {
        TransferSchemeFileItem item = new TransferSchemeFileItem();
        item.setLocalFile(localFile);
        item.setSchemeFileId(schemeFileId);
        item.setTransferDirection(direction);
        return item;
    }
}
