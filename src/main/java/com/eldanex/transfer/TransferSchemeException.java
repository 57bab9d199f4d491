package com.eldanex.transfer;

/**
 * Checked root of the initialization, session, start, pause, resume and authentication failure
 * types.
 */
public class TransferSchemeException
    extends Exception {

  /**
   * Creates a new instance of <code>TransferSchemeException</code> without detail message.
   */
  public TransferSchemeException() {
    super();
  }



  /**
   * Constructs an instance of <code>TransferSchemeException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public TransferSchemeException(String msg) {
    super(msg);
  }

  /**
   * The message becomes cause.toString(), as with Exception(Throwable).
   */
  public TransferSchemeException(Throwable th) {
    super(th);
  }


  /**
   * Constructor that takes a mesage and a Throwable
   * @param msg
   * @param th
   */
  public TransferSchemeException (String msg, Throwable th) {
    super (msg,th);
  }
}
