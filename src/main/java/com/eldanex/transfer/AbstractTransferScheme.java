/*
 * Base for transfer schemes that holds one scheme-specific auth token, set and read through plain
 * accessors.
 */
package com.eldanex.transfer;

public abstract class AbstractTransferScheme implements TransferScheme {

    private String schemeAuthToken;

    public void setAuthToken(String schemeSpecificAuthToken) {
        this.schemeAuthToken = schemeSpecificAuthToken;

    }

    public String getAuthToken() {
        return schemeAuthToken;
    }


}
