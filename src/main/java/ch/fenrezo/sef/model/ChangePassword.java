/*
 * Request body that carries only the new password for a password change.
 */
package ch.fenrezo.sef.model;

public class ChangePassword {
    private String newPassword;

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
