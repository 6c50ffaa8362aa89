package ch.fenrezo.sef.model;

/**
 * A profile picture as Base64 text.
 */
public class ProfilePicture {
    private String data;

    public String getData() {
        return data;
    }
}
