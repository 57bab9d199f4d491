package com.eldanex.transfer;

/**
 * Thrown by TransferScheme.initialize. It is a TransferSchemeException, so callers that declare or
 * catch the base type receive it unchanged.
 */
public class InitializationFailedException
    extends TransferSchemeException {

  /**
   * Creates a new instance of <code>InitializationFailedException</code> without detail message.
   */
  public InitializationFailedException() {
    super();
  }


  /**
   * Constructs an instance of <code>InitializationFailedException</code> with the specified detail message.
   * @param msg the detail message.
   */
  public InitializationFailedException(String msg) {
    super(msg);
  }


  
  
  /**
   * Constructs an instance of <code>InitializationFailedException</code> with the specified detail message.
   * @param msg the detail message.
   * @param ex the Exception which caused this Exception.
   */
  public InitializationFailedException(String msg, Throwable ex) {
    super(msg, ex);
    
  }

}
