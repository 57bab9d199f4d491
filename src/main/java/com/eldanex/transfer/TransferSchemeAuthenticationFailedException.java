package com.eldanex.transfer;

/**
 * Transfer scheme authentication failed.
 */
@SuppressWarnings("serial")
public class TransferSchemeAuthenticationFailedException
    extends TransferSchemeException {

  /**
   * Creates a new instance of <code>TransferSchemeAuthenticationFailedException</code> without detail message.
   */
  public TransferSchemeAuthenticationFailedException() {
    super();
  }


  /**
   * Constructs an instance of <code>TransferSchemeAuthenticationFailedException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public TransferSchemeAuthenticationFailedException(String msg) {
    super(msg);
  }


  /**
   * 
   * @param msg
   * @param cause
   */
  public TransferSchemeAuthenticationFailedException(String msg, Throwable cause) {
    // TransferSchemeManager uses this form to wrap scheme lookup and initialization failures.
    // getTransferSchemeInfo then treats these like a rejected login and falls back to HTTP.
    super(msg, cause);
  }


  /**
   * @param cause
   */
  public TransferSchemeAuthenticationFailedException(Throwable cause) {
    // The message becomes cause.toString(), as with Exception(Throwable).
    super(cause);
  }
}
