/*
 * Holds a participant's full contact data as a mutable bean that can be serialized and cloned.
 * Plain getters and setters cover the name, phone, e-mail and address fields, and getName and
 * getZipAndCity build display strings from them. The industry, export, size and revenue values are
 * read through getters ending in Code, while their setters have no such suffix. The cardcode has a
 * getter but no setter in this class.
 */
package ch.fenrezo.sef.model;

import java.io.Serializable;

/**
 * Full contact data of a participant. The category codes follow ContactHeader's fields.
 */
public class ContactDetail implements Serializable, Cloneable {

    /**
     * Fixed so that serialized copies stay readable across builds while the fields stay
     * compatible; changing it makes earlier serialized copies fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String firstname;
    private String lastname;
    private String function;
    private String phone;
    private String mobile;
    private String email;
    private String company;
    private String poBox;
    private String street;
    private String zip;
    private String city;
    private String country;
    private String industry;
    private String export;
    private String size;
    private String revenue;
    /**
     * A primitive long, so it is 0 whenever it was never assigned.
     */
    private long cardcode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPoBox() {
        return poBox;
    }

    public void setPoBox(String poBox) {
        this.poBox = poBox;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * First and last name, joined like ContactHeader.getName.
     */
    public String getName() {
        // Always joins the two parts with one space, e.g. "Anna" and "Meier" give "Anna Meier".
        return firstname + " " + lastname;
    }

    public String getZipAndCity() {
        // A missing part becomes empty and the result is trimmed, so zip "8000" with a null city
        // gives "8000", and both null give an empty string.
        return ((zip == null ? "" : zip) + " " + (city == null ? "" : city)).trim();
    }

    public String getIndustryCode() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getExportCode() {
        return export;
    }

    public void setExport(String export) {
        this.export = export;
    }

    public String getSizeCode() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getRevenueCode() {
        return revenue;
    }

    public void setRevenue(String revenue) {
        this.revenue = revenue;
    }

    public long getCardcode() {
        return cardcode;
    }

    @Override
    public ContactDetail clone() {
        try {
            return (ContactDetail) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable, so the checked exception is
            // turned into an AssertionError.
            throw new AssertionError(e);
        }
    }
}
