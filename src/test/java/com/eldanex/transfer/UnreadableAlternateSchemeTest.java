package com.eldanex.transfer;

import static com.eldanex.transfer.TestEnvironment.transferInfo;
import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alternate scheme MFT is named, but the import timeout that its configuration needs is not a
 * number.
 */
public class UnreadableAlternateSchemeTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnvironment.usePreferences("bad-timeout-preferences.properties");
    }

    @Test
    public void onlyHttpIsOfferedAndChosen() {
        TransferSchemeManager manager = TransferSchemeManager.getInstance();
        assertArrayEquals(new String[] {"HTTP"}, manager.getTransferSchemes());
        assertArrayEquals(new String[] {"HTTP", "alice", "corp", ""},
                manager.getTransferSchemeInfo(transferInfo(1000L, "ticket")));
    }
}
