package com.eldanex.common.encryption.common;

/**
 * Thrown when a text cannot be encrypted or decrypted.
 */
public class EncryptionException
    extends Exception {

  public EncryptionException(String msg) {
    super(msg);
  }

  public EncryptionException(String msg, Throwable th) {
    super(msg, th);
  }
}
