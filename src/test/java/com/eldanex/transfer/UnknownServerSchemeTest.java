/*
 * Points preferences at a file whose MFT server class does not exist. Checks that
 * getServerTransferScheme reports this as a TransferSchemeException.
 */
package com.eldanex.transfer;

import static org.junit.Assert.assertThrows;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alternate scheme names a server class that does not exist.
 */
public class UnknownServerSchemeTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestEnvironment.usePreferences("unknown-server-preferences.properties");
    }

    @Test
    public void unknownServerClassIsATransferSchemeException() {
        assertThrows(TransferSchemeException.class,
                () -> TransferSchemeManager.getInstance().getServerTransferScheme("MFT"));
    }
}
