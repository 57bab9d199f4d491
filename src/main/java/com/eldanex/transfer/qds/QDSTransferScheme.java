/*
 * Holds the settings for one transfer scheme: initialize reads the scheme name out of the init map
 * into a static field, and setTransferSchemeCredentials copies the user id, domain and
 * authentication token into instance fields. getSchemeName hands back that static name, so every
 * instance reports whatever name the most recent initialize call stored, or null before any call.
 * The connection, session, transfer and file-item operations throw UnsupportedOperationException,
 * so callers can use an instance only for its name and credentials.
 */
package com.eldanex.transfer.qds;

import com.eldanex.transfer.ConnectionFailedException;
import com.eldanex.transfer.InitializationFailedException;
import com.eldanex.transfer.PauseTransferFailedException;
import com.eldanex.transfer.ResumeTransferFailedException;
import com.eldanex.transfer.SessionCreationFailedException;
import com.eldanex.transfer.StartTransferFailedException;
import com.eldanex.transfer.TransferConstants;
import com.eldanex.transfer.TransferScheme;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeException;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.TransferSchemeProgressListener;
import com.eldanex.transfer.TransferSchemeStatusListener;

import java.util.List;
import java.util.Map;

public class QDSTransferScheme implements TransferScheme {

	/**
	 * Static, so it is shared by all instances and subclasses; a later initialize with a different
	 * name replaces the earlier one for every instance.
	 */
	private static String schemeName;
	private String userId;
	private String domain;
	private String userLogin;
	private String authToken;
	
	public void initialize(Map initParams) throws InitializationFailedException {
		// A missing key stores null; a value that is not a String fails the cast with
		// ClassCastException before the field changes.
		schemeName = (String) initParams.get(TransferConstants.TRANSFER_SCHEME_NAME);

	}

	public void setTransferSchemeCredentials(TransferSchemeCredentials tsc) {
		// The values are read from tsc once, at call time, so later changes to tsc are not seen
		// here; a null tsc fails with NullPointerException.
		this.userId = tsc.getUserId();
		this.domain = tsc.getDomain();
		this.authToken = tsc.getAuthenticationToken();
		
	}

	public void connect() throws ConnectionFailedException {
		throw new UnsupportedOperationException();
	}

	public String createSession(Map<String, String> sessionParams)
			throws SessionCreationFailedException {
		
		return null;
	}

	public void setTransferSchemeStatusListener(
			TransferSchemeStatusListener statusListener) {
		throw new UnsupportedOperationException();
		
	}
	
	public void startTransfer(String strTransferSessionId)
			throws StartTransferFailedException {
		throw new UnsupportedOperationException();
		
	}

	public void pauseTransfer(String transferSessionId)
			throws PauseTransferFailedException {
		throw new UnsupportedOperationException();
		
	}

	public void resumeTransfer(String transferSessionId)
			throws ResumeTransferFailedException {
		throw new UnsupportedOperationException();
		
	}

	public void closeSession(String strTransferSessionId) {
		throw new UnsupportedOperationException();
		
	}

	public void disconnect() {
		throw new UnsupportedOperationException();
		
	}

	public void addTransferSchemeFileItem(TransferSchemeFileItem fileItem,
			String strTransferSessionId) {
		throw new UnsupportedOperationException();
		
		
	}

	public void addTransferSchemeFileItemList(
			List<TransferSchemeFileItem> fileItemList, String transferSessionId) {
		throw new UnsupportedOperationException();
		
	}

	public List<TransferSchemeFileItem> getTransferSchemeFileItems(
			String transferSessionId) {
		throw new UnsupportedOperationException();
		
		
	}

	/**
	 * Returns the shared static name, which stays null for a subclass whose initialize override
	 * does not set it, unless some other instance has set it.
	 */
	public String getSchemeName() {
		return schemeName;
	}

   public void setTransferSchemeProgressListener(TransferSchemeProgressListener _transferSchemeProgressListener) {
      throw new UnsupportedOperationException();
      
   }

	@Override
	public void removeTransferSchemeFileItems(String transferSchemeSessionId,
			String[] transferSchemeFileIds) throws TransferSchemeException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public List<String> getStagedURLs(String transferSessionId) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
	

}
