package com.eldanex.transfer;

/**
 * Checked failure of resumeTransfer. The UnsupportedOperationException also declared there is
 * unchecked and not related to this type.
 */
public class ResumeTransferFailedException
    extends TransferSchemeException {

  /**
   * Creates a new instance of <code>ResumeTransferFailedException</code> without detail message.
   */
  public ResumeTransferFailedException() {
    super();
  }


  /**
   * Constructs an instance of <code>ResumeTransferFailedException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public ResumeTransferFailedException(String msg) {
    super(msg);
  }


  public ResumeTransferFailedException(String msg, Throwable th) {
    super(msg, th);
  }
}
