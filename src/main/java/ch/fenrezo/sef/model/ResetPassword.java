/*
 * Request body naming the e-mail address whose password is to be reset.
 */
package ch.fenrezo.sef.model;

public class ResetPassword {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
