package ch.fenrezo.sef.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A beacon known to the backend, identified by its proximity id, major and minor. Sent back with
 * the time and language of a sighting.
 */
public class IBeacon implements Serializable {

    private static final long serialVersionUID = 1L;

    private String beaconId;
    private int major;
    private int minor;
    private Date currentdate;
    private String language;

    public IBeacon() {
    }

    public IBeacon(String beaconId, int major, int minor) {
        this.beaconId = beaconId;
        this.major = major;
        this.minor = minor;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setCurrentdate(Date currentdate) {
        this.currentdate = currentdate;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
