/*
 * Stand-in for the MFT server's web service interface, with the members that the transfer schemes
 * name.
 */
package com.opentext.mft.mftws;

public interface MFT {

    /** @return "1" when the user name and the token are both non-blank, else "0" */
    String LoginWithAuthenticationToken(String userName, String authenticationToken);

    /** Named by MFTTransferScheme, which holds none. */
    class TransactionInfo {
    }
}
