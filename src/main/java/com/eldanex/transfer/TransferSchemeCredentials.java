/*
 * Mutable holder of a user id, a domain and an authentication token, each null until its setter is
 * called. Callers fill one in and hand it to a scheme's setTransferSchemeCredentials before
 * connect.
 */
package com.eldanex.transfer;

/**
 * The user, domain and token with which a transfer scheme is accessed.
 */
public class TransferSchemeCredentials {

  private String userId;

  private String domain;

  private String authenticationToken;

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getAuthenticationToken() {
    return authenticationToken;
  }

  public void setAuthenticationToken(String authenticationToken) {
    this.authenticationToken = authenticationToken;
  }
}
