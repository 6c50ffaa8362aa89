/*
 * Carries the push registration of this device as four write-only strings: the client, the app
 * version, the language and the push token itself.
 */
package ch.fenrezo.sef.model;

/**
 * Push registration of this device.
 */
public class Token {
    private String client;
    private String appVersion;
    private String language;
    private String token;

    public void setClient(String client) {
        this.client = client;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
