/*
 * Stand-in for the MFT client's queued SFTP command: command 12 removes the staged file m_strFile.
 */
package com.opentext.mft.sshclient;

public class SFTPCommand {

    public int m_iCommand;

    public String m_strFile;
}
