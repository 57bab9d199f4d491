package com.eldanex.common.encryption.encryption;

import com.eldanex.common.encryption.common.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the server's protected configuration text: Base64 of AES/ECB/PKCS5Padding with the key
 * below. Such a text is made with
 * printf '...' | openssl enc -aes-128-ecb -K fe538d0a4688a5e0ddf76ba853e767aa | base64 -w0
 */
public final class EncryptDecrypt {

    private static final String KEY_HEX = "fe538d0a4688a5e0ddf76ba853e767aa";

    private EncryptDecrypt() {
    }

    /**
     * @return the UTF-8 plain text
     * @throws EncryptionException when the text is null, not Base64, or not encrypted with the key
     */
    public static String decryptString(String encrypted) throws EncryptionException {
        if (encrypted == null) {
            throw new EncryptionException("Nothing to decrypt");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY_HEX), "AES"));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException ex) {
            throw new EncryptionException("Cannot decrypt the text", ex);
        }
    }
}
