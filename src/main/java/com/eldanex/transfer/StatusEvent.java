/*
 * Pairs a transfer session id with a coarse status of STARTED, FAILED or DONE; both fields stay
 * changeable through setters after construction.
 */
package com.eldanex.transfer;

public class StatusEvent {

    private String sessionId;
    private TRANSFER_STATUS transferStatus;

    public StatusEvent(String sessionId, TRANSFER_STATUS transferStatus) {
        this.sessionId = sessionId;
        this.transferStatus = transferStatus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public TRANSFER_STATUS getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(TRANSFER_STATUS transferStatus) {
        this.transferStatus = transferStatus;
    }

    /**
     * This enum is separate from TransferSchemeFileItem.TRANSFER_STATUS, which tracks per-file
     * state.
     */
    public enum TRANSFER_STATUS {

        STARTED,
        FAILED,
        DONE;
    }
}
