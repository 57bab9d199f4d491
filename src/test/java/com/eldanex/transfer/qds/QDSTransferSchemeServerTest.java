/*
 * Asserts the info the scheme manager returns for one transfer once the QDS preferences file is
 * loaded.
 */
package com.eldanex.transfer.qds;

import static com.eldanex.transfer.TestEnvironment.transferInfo;
import static org.junit.Assert.assertArrayEquals;

import com.eldanex.transfer.TestEnvironment;
import com.eldanex.transfer.TransferSchemeManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alternate scheme QDS, whose server scheme hands the caller's identity back as credentials.
 */
public class QDSTransferSchemeServerTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnvironment.usePreferences("qds-preferences.properties");
    }

    @Test
    public void credentialsComeFromTheThreeStringForm() {
        // The ticket given to transferInfo must come back last, after the scheme name and two
        // strings.
        assertArrayEquals(new String[] {"QDS", "alice", "corp", "ticket"},
                TransferSchemeManager.getInstance().getTransferSchemeInfo(transferInfo(1000L, "ticket")));
    }
}
