/*
 * Stand-in for the sign-in service's ticket calls that MFTTransferSchemeServer loads by name. It
 * checks no password: any pair of non-blank arguments gets a new ticket.
 */
package com.opentext.mediamanager.otds;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public final class OtdsServices {

    private OtdsServices() {
    }

    /** @return a new ticket, or null when the user or the password is blank */
    public static String requestTicketForUser(String user, String password) {
        return newTicket(user, password);
    }

    /** @return a new ticket, or null when the ticket or the resource id is blank */
    public static String requestTicketForResource(String ticket, String resourceId) {
        return newTicket(ticket, resourceId);
    }

    private static String newTicket(String first, String second) {
        return StringUtils.isNotBlank(first) && StringUtils.isNotBlank(second) ? UUID.randomUUID().toString() : null;
    }
}
