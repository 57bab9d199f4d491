package com.eldanex.transfer;

import java.util.List;
import java.util.Map;

/**
 * Contract for one transfer mechanism. The id returned by createSession is passed to every
 * per-session method and may be an empty string for schemes without sessions. The progress
 * listener may be set only after the file items are added. disconnect belongs at the end of the
 * transfer.
 */
public interface TransferScheme {

    /**
     * Initialize the scheme with its configuration.
     *
     * @param configuration
     * @throws InitializationFailedException
     */
    public void initialize(Map configuration) throws InitializationFailedException;

    /**
     * Set credentials required for the import
     *
     * @param transferSchemeCredentials
     */
    public void setTransferSchemeCredentials(TransferSchemeCredentials transferSchemeCredentials);

    /**
     * Connect to the scheme
     */
    public void connect() throws ConnectionFailedException;

    /**
     * Create a Session for the import.
     *
     * @return String - the session id or an empty String if the scheme does not support sessions.
     * @throws SessionCreationFailedException
     */
    public String createSession(Map<String, String> sessionParams) throws SessionCreationFailedException;
    
    /**
     * Add a file to the list of files to be transferred
     *
     * @param transferSchemeFileItem
     */
    public void addTransferSchemeFileItem(TransferSchemeFileItem transferSchemeFileItem, String sessionId);
    
    /**
     * Add a list of files to the list of files to be transferred
     *
     * @param transferSchemeFileItems
     */
    public void addTransferSchemeFileItemList(List<TransferSchemeFileItem> transferSchemeFileItems, String sessionId);
    
    /**
     * Set the transfer status listener to be informed of the transfer status, namely whether the
     * client transferred all the files successfully. Set this to null if no listener is required.
     *
     * @param transferSchemeStatusListener
     */
    public void setTransferSchemeStatusListener(TransferSchemeStatusListener transferSchemeStatusListener);

    /**
     * Start the transfer.
     *
     * @throws StartTransferFailedException
     */
    public void startTransfer(String sessionId) throws StartTransferFailedException;

    /**
     * Pause the transfer.
     *
     */
    public void pauseTransfer(String sessionId) throws PauseTransferFailedException, UnsupportedOperationException;

    /**
     * Resume the transfer.
     * @throws ResumeTransferFailedException
     */
    public void resumeTransfer(String sessionId) throws ResumeTransferFailedException, UnsupportedOperationException;

    /**
     * Close the Session if it's supported by the Transfer Scheme.
     *
     */
    public void closeSession(String sessionId);
    
    /**
     * Disconnect from the scheme at the end of the transfer.
     */
    public void disconnect();
    
    /**
     * Get the files which are being transferred as part of the scheme
     *
     * @return List<TransferSchemeFileItem>
     */
    public List<TransferSchemeFileItem> getTransferSchemeFileItems(String sessionId);

    /**
     * The scheme name which this implementation will handle.
     *
     * @return String
     */
    public String getSchemeName();

    /**
     * Sets the <code>TransferSchemeProgressListener</code> which will be informed of the progress of the file
     * transfers. To call this method only after the files to be imported/exported are added to the transfer scheme
     * via addTransferSchemeFileItem
     * @param transferSchemeProgressListener
     * @throws UnsupportedOperationException
     */
    public void setTransferSchemeProgressListener(TransferSchemeProgressListener transferSchemeProgressListener) throws UnsupportedOperationException;


    /**
     * Returns a List of scheme urls which can be used to access the resource staged by this instance.
     * @param sessionId
     * @return
     * @throws UnsupportedOperationException
     */
    public List<String> getStagedURLs(String sessionId)  throws UnsupportedOperationException;

    /**
     * Declares only the checked base exception, so implementations may throw any of its
     * subclasses.
     */
    public void removeTransferSchemeFileItems(String sessionId, String fileIds[])  throws TransferSchemeException;
}
