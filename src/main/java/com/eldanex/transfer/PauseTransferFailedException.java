package com.eldanex.transfer;

/**
 * Checked failure of pauseTransfer. That method also declares UnsupportedOperationException, which
 * is unchecked and not related to this type.
 */
public class PauseTransferFailedException
        extends TransferSchemeException {

    /**
     * Creates a new instance of <code>PauseTransferFailedException</code> without detail message.
     */
    public PauseTransferFailedException() {
    }


    /**
     * Constructs an instance of <code>PauseTransferFailedException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public PauseTransferFailedException(String msg) {
        super(msg);
    }

    public PauseTransferFailedException(String msg, Throwable th) {
        super(msg, th);
    }
}
