package com.eldanex.transfer;

/**
 * Implementations receive a StatusEvent at each stage of a transfer.
 */
public interface TransferSchemeStatusListener {
	/**
	 * This listener will get events throughout the stages of the transfer
	 * 
	 * @param event the status event of the transfer
	 */
	public void statusUpdate(StatusEvent event);
}
