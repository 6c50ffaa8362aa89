/*
 * Holds a user's name, role, card code and timestamp; only the role and the card code have
 * getters.
 */
package ch.fenrezo.sef.model;

import java.util.Date;

public class UserInfo {

    private String username;
    private String role;
    private long cardcode;
    private Date timestamp;

    public String getRole() {
        return role;
    }

    public long getCardcode() {
        return cardcode;
    }

}
