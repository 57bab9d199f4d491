/*
 * Holds three strings fixed at construction: a login name, a domain name and a message digest.
 * Each is exposed through a getter, and with final fields and no setters an instance never changes
 * after it is built.
 */
package com.eldanex.security;

/**
 * The identity of a logged-in user: login name, domain and message digest.
 */
public class SecuritySession {

    private final String loginName;
    private final String domainName;
    private final String messageDigest;

    public SecuritySession(String loginName, String domainName, String messageDigest) {
        this.loginName = loginName;
        this.domainName = domainName;
        this.messageDigest = messageDigest;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getMessageDigest() {
        return messageDigest;
    }
}
