/*
 * Holds one contact's summary: name parts, company, contact details, four coded attributes, a card
 * code and three flags. Each has* method reports whether its coded attribute is present, treating
 * null and the empty string alike through TextUtils.isEmpty. Contacts sort by last name, then by
 * first name, ignoring case in both.
 */
package ch.fenrezo.sef.model;

import android.text.TextUtils;

import java.io.Serializable;

public class ContactHeader implements Comparable<ContactHeader>, Serializable {
    
    /**
     * Changing this value makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = -4318767542630771690L;
    
    private String title;
    private String firstname;
    private String lastname;
    private String company;
    private String function;
    private String email;
    private String phone;
    private String mobile;
    private String industry;
    private String revenue;
    private String export;
    private String size;
    /**
     * Identifier that Participants.getParticipantByCode matches against and that the networking
     * screens pass on to address a contact.
     */
    private long cardcode;
    private boolean availableForMessaging;
    private boolean hasImage;
    private boolean isVisible;
       
    public String getTitle() {
            return title;
    }
    public String getFirstname() {
            return firstname;
    }
    public String getLastname() {
            return lastname;
    }
    public String getName() {
            // Joins the two parts with a single space, so an empty first name leaves a leading
            // space.
            return firstname + " " + lastname;
    }
    public String getCompany() {
            return company;
    }
    public String getFunction() {
            return function;
    }
    public String getEmail() {
            return email;
    }
    public String getPhone() {
            return phone;
    }
    public String getMobile() {
            return mobile;
    }
    public String getIndustryCode() {
        return industry;
    }
    
    /**
     * False for both null and "", so a caller can test for presence before using the code; the
     * other three has* methods work the same way.
     */
    public boolean hasIndustry() {
        return !TextUtils.isEmpty(industry);
    }
    
    public String getRevenueCode() {
        return revenue;
    }
    
    public boolean hasRevenue() {
        return !TextUtils.isEmpty(revenue);
    }
    
    public String getExportCode() {
        return export;
    }
    
    public boolean hasExport() {
        return !TextUtils.isEmpty(export);
    }
    
    public String getSizeCode() {
        return size;
    }

    public boolean hasSize() {
        return !TextUtils.isEmpty(size);
    }

    public long getCardcode() {
        return cardcode;
    }

    public boolean isAvailableForMessaging() {
        return availableForMessaging;
    }

    public boolean hasImage() {
        return hasImage;
    }

    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public int compareTo(ContactHeader another) {
        // For example, "meier" and "Meier" tie, so the order falls back to first names, where
        // "anna" sorts before "Bruno".
        int res = getLastname().compareToIgnoreCase(another.getLastname());
        if (res == 0) {
            res = getFirstname().compareToIgnoreCase(another.getFirstname());
        }
        return res;
    }

}
