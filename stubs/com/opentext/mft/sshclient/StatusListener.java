/*
 * Stand-in for the MFT client's status callback interface: the five callbacks that
 * MFTTransferScheme implements. Manager calls statusAvailable when a copy or command ends.
 */
package com.opentext.mft.sshclient;

public interface StatusListener {

    void statusAvailable(ClientStatus cs);

    void connectionStatusAvailable(ClientStatus cs);

    void progressStatusAvailable(ClientStatus cs);

    void fileChooserStatusAvailable();

    void webServiceStatusAvailable(ClientStatus cs);
}
