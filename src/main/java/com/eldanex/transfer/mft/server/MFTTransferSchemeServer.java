/*
 * Gets tickets for an MFT service on the server side and logs in with them before transactions are
 * created. initialize must run first. It rewrites some entries of the given config map, reads the
 * retention settings and the resource id, and picks the access mode from IMPERSONATE_MFT_ACCESS.
 * In mode Y every request uses one MFT account whose user, password and domain come from an
 * encrypted file, loaded once into a static map shared by all instances. In mode N the caller's
 * OTDS ticket is exchanged for a ticket to the configured resource, through a class located by
 * reflection at call time.
 */
package com.eldanex.transfer.mft.server;

import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.transfer.InitializationFailedException;
import com.eldanex.transfer.TransferConstants;
import com.eldanex.transfer.TransferSchemeAuthenticationFailedException;
import com.eldanex.transfer.TransferSchemeCredentials;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.mft.MFTTransferScheme;
import com.eldanex.transfer.mft.MFTTransferSchemeConstants;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MFTTransferSchemeServer extends MFTTransferScheme implements
		ServerTransferScheme {

	private static final Log log = LogFactory
			.getLog(MFTTransferSchemeServer.class);

	/**
	 * Config map keys read in initialize. MFT_USER_ID, MFT_PASSWORD and MFT_DOMAIN are instead
	 * keys inside userCredentialMap.
	 */
	private static final String MFT_RESOURCE_ID = "MFT_RESOURCE_ID";
	private static final String MFT_USER_ID = "MFT_USER_ID";
	private static final String MFT_PASSWORD = "MFT_PASSWORD";
	private static final String MFT_DOMAIN = "MFT_DOMAIN";
	private static final String IMPERSONATE_MFT_ACCESS = "IMPERSONATE_MFT_ACCESS";
	private static final String MFT_ACCESS_CONFIG_FILE = "MFT_ACCESS_CONFIG_FILE";

	/**
	 * Static, so the first successful load serves every instance. A later call with a different
	 * config file path reuses the cached entries.
	 */
	private static Map<String, String> userCredentialMap;

	private String mftResourceId;
	/**
	 * Holds "Y" or "N", compared case-insensitively. It stays null until initialize runs.
	 */
	private String isImpersonationEnabled;
	private String mftUserId;
	private String mftPassword;
	private String mftDomain;

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, String> initializeMFTSingleUserLoginDetails(
			String configFileLocation) throws InitializationFailedException {
		String userName = null;
		String domain = null;
		String password = null;

		// The file is only read when nothing is cached yet. Otherwise the cached map is returned
		// and configFileLocation is ignored.
		if (userCredentialMap == null || userCredentialMap.size() == 0) {
			String cfgFile = ConfigurationUtil
					.expandConfigVariables(configFileLocation != null ? configFileLocation
							: "${TEAMS_HOME}/servers/MFT_SEC_Srv.cfg");
			try {

				BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(cfgFile)));

				// Only the first line of the file is used. It must hold the whole encrypted
				// payload.
				String data = br.readLine();

				br.close();

				String configData = EncryptDecrypt.decryptString(data);

				// The decrypted text is split on newlines into user, password and domain, in that
				// order. For example, "svc\npw\ndom" gives user svc, password pw and domain dom.
				// Tokens beyond the third are ignored.
				StringTokenizer tokens = new StringTokenizer(configData, "\n");

				if (tokens.hasMoreTokens()) {
					userName = tokens.nextToken().trim();
					if (tokens.hasMoreTokens()) {
						password = tokens.nextToken().trim();
						if (tokens.hasMoreTokens()) {
							domain = tokens.nextToken().trim();
						}
					}
				}
				// Fewer than three tokens leaves at least one value null, and the map is then not
				// created.
				if (userName == null || domain == null || password == null) {
					throw new InitializationFailedException(
							"Unable to get the required MFT user credentials from "
									+ cfgFile + " file.");
				}
				userCredentialMap = new HashMap();
				userCredentialMap.put(MFT_USER_ID, userName);
				userCredentialMap.put(MFT_PASSWORD, password);
				userCredentialMap.put(MFT_DOMAIN, domain);
			} catch (IOException ioe) {
				throw new InitializationFailedException(
						"Unable to locate "
								+ cfgFile
								+ " file to get MFT user credentials.", ioe);
			} catch (EncryptionException ex) {
				throw new InitializationFailedException(
						"Unable to decrypt "
								+ cfgFile
								+ " file to get MFT user credentials.", ex);
			}
		}

		return userCredentialMap;
	}

	@Override
	public TransferSchemeCredentials getTransferSchemeCredentials(
			String userId, String domain, String otdsTicket)
			throws TransferSchemeAuthenticationFailedException {

		String mftTicket = null;
		TransferSchemeCredentials credentials = new TransferSchemeCredentials();
		try {
			Class otdsServices = Class
					.forName("com.opentext.mediamanager.otds.OtdsServices");

			Method m = null;

			// A null value here means initialize has not run yet.
			if (isImpersonationEnabled.equalsIgnoreCase("Y")) {
				m = otdsServices.getMethod("requestTicketForUser",
						new Class[] { String.class, String.class });
				// The ticket request uses the fully qualified name, such as svc@dom. The
				// credentials returned keep user and domain separate.
				String mftFQUser = mftUserId + "@" + mftDomain;

				mftTicket = (String) m.invoke(otdsServices, new Object[] {
						mftFQUser, mftPassword });
				credentials.setUserId(mftUserId);
				credentials.setDomain(mftDomain);
			} else {
				m = otdsServices.getMethod("requestTicketForResource",
						new Class[] { String.class, String.class });
				mftTicket = (String) m.invoke(otdsServices, new Object[] {
						otdsTicket, mftResourceId });

				// In mode N the caller's own identity is reported back, paired with the resource
				// ticket.
				credentials.setUserId(userId);
				credentials.setDomain(domain);
			}

			// A null ticket from the service counts as an authentication failure, not as an empty
			// token.
			if (mftTicket == null) {
				throw new TransferSchemeAuthenticationFailedException(
						"Authentication failed for user");
			}
			credentials.setAuthenticationToken(mftTicket);
			return credentials;
		} catch (ClassNotFoundException ex) {
			log.error("", ex);
			throw new RuntimeException(ex);
		} catch (IllegalAccessException ex) {
			log.error("", ex);
			throw new RuntimeException(ex);
		} catch (IllegalArgumentException ex) {
			log.error("", ex);
			throw new RuntimeException(ex);
		} catch (NoSuchMethodException ex) {
			log.error("", ex);
			throw new RuntimeException(ex);
		} catch (SecurityException ex) {
			log.error("", ex);
			throw new RuntimeException(ex);
		} catch (InvocationTargetException ex) {
			throw new TransferSchemeAuthenticationFailedException(ex);
		}
	}

	@Override
	public void initialize(Map config) throws InitializationFailedException {
		String internalMftUrl = (String) config
				.get(MFTTransferSchemeConstants.INTERNAL_MFT_ENTERPRISE_SERVER_URL);
		// An internal URL, when set, replaces the enterprise URL in the caller's own map. This
		// happens before super.initialize, so the superclass receives the substituted value.
		if ((internalMftUrl != null && !StringUtils.isBlank(internalMftUrl))) {
			config.put(MFTTransferSchemeConstants.MFT_ENTERPRISE_SERVER_URL,
					config.get(MFTTransferSchemeConstants.INTERNAL_MFT_ENTERPRISE_SERVER_URL));
		}
		String mftEmailDownloadContext = (String) config.get(MFTTransferSchemeConstants.MFT_EMAIL_DOWNLOAD_CONTEXT);
		// A missing or empty download context is filled with the default before the map is passed
		// on.
		if(mftEmailDownloadContext==null || mftEmailDownloadContext.equals("")){
			mftEmailDownloadContext = "/filexfer.jsp?ID=";
			config.put(MFTTransferSchemeConstants.MFT_EMAIL_DOWNLOAD_CONTEXT, mftEmailDownloadContext);
		}
		super.initialize(config);

		// Both retention entries must be present and numeric. Otherwise Integer.parseInt throws
		// NumberFormatException, which is not wrapped as InitializationFailedException.
		defaultRequestXferExpiration = Integer.parseInt((String) config
				.get(TransferConstants.EXPORT_MAX_RETENTION_TIME));

		defaultRequestXferExpirationMagnitude = Integer
				.parseInt((String) config
						.get(TransferConstants.EXPORT_MAX_RETENTION_TIME_MAGNITUDE));

		mftResourceId = (String) config.get(MFT_RESOURCE_ID);

		// A value made only of whitespace is rejected as well.
		if ((mftResourceId == null) || (mftResourceId.trim().equals(""))) {
			throw new InitializationFailedException(
					"No value specified for mandatory configuration parameter 'MFT_RESOURCE_ID'");
		}

		isImpersonationEnabled = (String) config.get(IMPERSONATE_MFT_ACCESS);

		// An absent setting defaults to impersonation, so the credentials file is then required.
		if (isImpersonationEnabled == null) {
			isImpersonationEnabled = "Y";
		}

		if (isImpersonationEnabled.equalsIgnoreCase("Y")) {
			log.info("Configured to access MFT as a user in MFT domain.");

			String mftCfgFilePath = (String) config.get(MFT_ACCESS_CONFIG_FILE);

			// Reuses credentials already cached by another instance.
			if ((userCredentialMap == null) || (userCredentialMap.size() == 0)) {
				userCredentialMap = initializeMFTSingleUserLoginDetails(mftCfgFilePath);
			}
			mftUserId = userCredentialMap.get(MFT_USER_ID);
			mftDomain = userCredentialMap.get(MFT_DOMAIN);
			mftPassword = userCredentialMap.get(MFT_PASSWORD);

			if (mftUserId == null) {
				throw new InitializationFailedException(
						"Missing configuration for MFT_USER_ID");
			}
			if (mftDomain == null) {
				throw new InitializationFailedException(
						"Missing configuration for MFT_DOMAIN");
			}

		} else {
			// Any value other than Y or N, such as "yes", fails initialization.
			if (isImpersonationEnabled.equalsIgnoreCase("N")) {
				log.info("Configured to access MFT as OTMM User");
			} else {
				throw new InitializationFailedException(
						"IMPERSONATE_MFT_ACCESS should be one of Y Or N");
			}
		}

	}

	/**
	 * With impersonation Y, passes no user, domain or ticket, so the login uses the configured MFT
	 * account. With N, the login uses the caller's credentials set before connect. An
	 * authentication failure is rethrown unchecked.
	 */
	@Override
	public List<String> createTransaction(List<TransferSchemeFileItem> uploadItems) {

        TransferSchemeCredentials transferSchemeCredentials;
        try {
            if (isImpersonationEnabled.equalsIgnoreCase("Y")) {
                // In mode Y, getTransferSchemeCredentials ignores its arguments and uses the
                // configured account, so null arguments are enough here.
                transferSchemeCredentials = getTransferSchemeCredentials(null, null, null);
                // The login name is built as user@domain from the returned credentials.
                mft.LoginWithAuthenticationToken(transferSchemeCredentials.getUserId() + "@" + transferSchemeCredentials.getDomain(), transferSchemeCredentials.getAuthenticationToken());
            } else {
                // Uses the login and token already held by the instance.
                mft.LoginWithAuthenticationToken(mftUserLogin, authToken);
            }
        } catch (TransferSchemeAuthenticationFailedException e) {
            throw new RuntimeException(e);
        }
        // The superclass creates the transaction only after the login above has succeeded.
        return super.createTransaction(uploadItems);
	}

	@Override
	public String getEnterpriseURL() {
		// The URL comes from Preferences, not from the config map handled in initialize.
		return Preferences.getPreference("TRANSFER_SCHEME", "ALT_SCHEME",
                MFTTransferSchemeConstants.MFT_ENTERPRISE_SERVER_URL);
	}

}
