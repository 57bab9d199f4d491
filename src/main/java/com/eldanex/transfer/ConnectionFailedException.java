package com.eldanex.transfer;

/**
 * Thrown by TransferScheme.connect when the scheme cannot log in or reach its server.
 */
public class ConnectionFailedException
    extends TransferSchemeException {

  /**
   * Creates a new instance of <code>ConnectionFailedException</code> without detail message.
   */
  public ConnectionFailedException() {
    super();
  }


  /**
   * Constructs an instance of <code>ConnectionFailedException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public ConnectionFailedException(String msg) {
    super(msg);
  }


  public ConnectionFailedException(String msg, Throwable th) {
    super(msg, th);
  }
}
