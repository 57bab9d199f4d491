/*
 * Carries one progress report for a single file in a transfer session: the session id, scheme file
 * id, completion percentage and direction are fixed at construction, while the byte count is set
 * separately afterwards.
 */
package com.eldanex.transfer;

import com.eldanex.transfer.TransferSchemeFileItem.TRANSFER_DIRECTION;

public class ProgressEvent {

    private String transferSessionId;
    private String transferSchemeFileId;
    /**
     * Stored as passed; no range check is made.
     */
    private int percentageCompletion;
    private TRANSFER_DIRECTION transferDirection;
    /**
     * The constructor does not set this, so it stays 0 until setBytesTransferred is called, and a
     * reader cannot tell an unset count from zero bytes.
     */
    private long bytesTransferred;

    public ProgressEvent(String transferSessionId, String transferSchemeFileId, int percentCompletion, TRANSFER_DIRECTION transferDirection) {
        this.transferSessionId = transferSessionId;
        this.transferSchemeFileId = transferSchemeFileId;
        this.percentageCompletion = percentCompletion;
        this.transferDirection = transferDirection;
    }

    /**
     * @return the transferSessionId
     */
    public String getTransferSessionId() {
        return transferSessionId;
    }

    /**
     * @return the transferSchemeFileId
     */
    public String getTransferSchemeFileId() {
        return transferSchemeFileId;
    }

    /**
     * @return the percentageCompletion
     */
    public int getPercentageCompletion() {
        return percentageCompletion;
    }

    public TRANSFER_DIRECTION getTransferDirection() {
        return transferDirection;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }


}
