package com.eldanex.transfer.server;

import com.eldanex.transfer.TransferScheme;
import com.eldanex.transfer.TransferSchemeAuthenticationFailedException;
import com.eldanex.transfer.TransferSchemeCredentials;

/**
 * Transfer scheme used on the server side. It adds the call that turns a user's identity and OTDS
 * ticket into transfer credentials.
 */
public interface ServerTransferScheme extends TransferScheme {

	/**
	 * Gets transfer scheme credentials on the server side on behalf of a
	 * user.
	 * 
	 * @param userId the user id
	 * @param domain the user's domain
	 * @param otdsTicket the OTDS ticket of the user
	 * @return the credentials for the transfer scheme
	 * @throws TransferSchemeAuthenticationFailedException if authentication fails
	 */
	public TransferSchemeCredentials getTransferSchemeCredentials(
			String userId, String domain, String otdsTicket)
			throws TransferSchemeAuthenticationFailedException;

}
