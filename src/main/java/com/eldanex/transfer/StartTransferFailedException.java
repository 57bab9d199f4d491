package com.eldanex.transfer;

public class StartTransferFailedException
    extends TransferSchemeException {

  /**
   * Creates a new instance of <code>StartTransferFailedException</code> without detail message.
   */
  public StartTransferFailedException() {
  }


  /**
   * Constructs an instance of <code>StartTransferFailedException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public StartTransferFailedException(String msg) {
    super(msg);
  }

  /**
   * The message is set to "", so getMessage returns an empty string rather than the cause's text.
   */
  public StartTransferFailedException(Throwable th) {
        super("", th);
      }

  public StartTransferFailedException(String msg, Throwable th) {
    super(msg, th);
  }
}
