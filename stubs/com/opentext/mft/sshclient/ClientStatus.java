/*
 * Stand-in for the MFT client's status record: the public fields that MFTTransferScheme reads.
 * Operations: 0 download, 1 upload, 12 remove, -1 idle. Status: 3 done, 4 failed.
 */
package com.opentext.mft.sshclient;

public class ClientStatus {

    public int m_iCurrentOperation = -1;

    public int m_iSessionID;

    public int m_iStatus;

    public int m_iMinorStatus;

    public String m_strSourceFileName;

    public String m_strDestinationFileName;

    public int m_iPerCentComplete;

    public long m_lBytesTransferred;

    public String m_strMessage;
}
