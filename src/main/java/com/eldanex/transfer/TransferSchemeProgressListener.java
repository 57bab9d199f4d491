package com.eldanex.transfer;

/**
 * Receives per-file progress. The update interval controls how often progressUpdate is called,
 * with 0 meaning every chunk.
 */
public interface TransferSchemeProgressListener {
    /**
     * Inform listeners of download or upload progress related to one file
     * @param progressEvent
     */
    public void progressUpdate(ProgressEvent progressEvent);
    /**
     * 
     * @return the interval for the next update. Returning a 0 
     * would mean that the listener is informed everytime a chunk of a file 
     * is upload or downloaded 
     */
    public int getUpdateInterval();

}
