package ch.fenrezo.sef.model;

/**
 * Registration with e-mail, chosen password and invitation code (token).
 */
public class RegistrationDetail {
    private String email;
    private String password;
    private String token;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
