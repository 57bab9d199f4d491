/*
 * Checks that configuration variables expand from system properties while an unknown name is left
 * as written. Also checks that each decryption failure tried, from null input and bad Base64 to a
 * text that fails padding, surfaces as EncryptionException.
 */
package com.eldanex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;

import org.junit.Test;

public class CommonUtilitiesTest {

    @Test
    public void variablesExpandFromSystemPropertiesAndUnknownOnesStay() {
        // The property stays set for the rest of the run. The second name must be absent from both
        // the system properties and the environment for the expected text to hold.
        System.setProperty("COMMON_TEST_HOME", "/opt/home");
        assertEquals("/opt/home/servers/${NO_SUCH_VARIABLE_ANYWHERE}",
                ConfigurationUtil.expandConfigVariables("${COMMON_TEST_HOME}/servers/${NO_SUCH_VARIABLE_ANYWHERE}"));
    }

    @Test
    public void decryptionFailuresAreEncryptionExceptions() {
        assertThrows(EncryptionException.class, () -> EncryptDecrypt.decryptString(null));
        assertThrows(EncryptionException.class, () -> EncryptDecrypt.decryptString("not base64!"));
        assertThrows(EncryptionException.class, () -> EncryptDecrypt.decryptString("AAECAwQ="));
        // 16 bytes that were not encrypted with the key: the padding does not check out
        assertThrows(EncryptionException.class, () -> EncryptDecrypt.decryptString("AAAAAAAAAAAAAAAAAAAAAA=="));
    }
}
