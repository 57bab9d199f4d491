package com.eldanex.transfer;

/**
 * Thrown by createSession. Per the interface, schemes without sessions return an empty id instead
 * of throwing.
 */
public class SessionCreationFailedException
    extends TransferSchemeException {

  /**
   * Creates a new instance of <code>SessionCreationFailedException</code> without detail message.
   */
  public SessionCreationFailedException() {
    super();
  }


  /**
   * Constructs an instance of <code>SessionCreationFailedException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public SessionCreationFailedException(String msg) {
    super(msg);
  }


  public SessionCreationFailedException(String msg, Throwable th) {
    super(msg, th);
  }
}
