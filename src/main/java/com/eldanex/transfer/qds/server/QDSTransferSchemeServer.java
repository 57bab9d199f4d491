/*
 * Server-side variant that turns a user's security session into transfer credentials: the login
 * name becomes the user id, the domain name the domain, and the message digest the authentication
 * token. The three-argument overload wraps its inputs in a new SecuritySession and delegates to
 * the session-based method. Its initialize does nothing, so the inherited scheme name is not set
 * through this class.
 */
package com.eldanex.transfer.qds.server;

import com.eldanex.security.SecuritySession;
import com.eldanex.transfer.InitializationFailedException;
import com.eldanex.transfer.TransferSchemeAuthenticationFailedException;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.qds.QDSTransferScheme;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QDSTransferSchemeServer extends QDSTransferScheme implements
		ServerTransferScheme {
	// Logger for logging messages.
	private static final Log log = LogFactory
			.getLog(QDSTransferSchemeServer.class);

	public void initialize(Map initParams)
			throws InitializationFailedException {

	}

	public TransferSchemeCredentials getTransferSchemeCredentials(
			SecuritySession userSecuritySession)
			throws TransferSchemeAuthenticationFailedException {
		TransferSchemeCredentials tsc = new TransferSchemeCredentials();
		try {
			tsc.setUserId(userSecuritySession.getLoginName());
			tsc.setDomain(userSecuritySession.getDomainName());
			tsc.setAuthenticationToken(userSecuritySession.getMessageDigest());
		} catch (Exception e) {
			// Any failure while reading the session is logged and rethrown as an unchecked
			// RuntimeException wrapping the cause, rather than as the declared authentication
			// exception.
			log.error("Unable to create transfer session", e);
			throw new RuntimeException(e);
		}
		return tsc;
	}

	public TransferSchemeCredentials getTransferSchemeCredentials(
			String userId, String domain, String otdsTicket)
			throws TransferSchemeAuthenticationFailedException {
		return getTransferSchemeCredentials(new SecuritySession(userId, domain, otdsTicket));
	}

}
