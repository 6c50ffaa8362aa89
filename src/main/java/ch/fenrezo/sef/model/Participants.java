/*
 * Wraps the contact headers of a contacts response and finds one by its card code.
 */
package ch.fenrezo.sef.model;

public class Participants {
    private ContactHeader[] contactHeaders;

    public ContactHeader[] getContactHeaders() {
        return contactHeaders;
    }

    public void setContactHeaders(ContactHeader[] contactHeaders) {
        this.contactHeaders = contactHeaders;
    }
    
    /**
     * Linear scan that returns the first contact whose card code equals code, or null when none
     * matches.
     */
    public ContactHeader getParticipantByCode(long code){
        for (ContactHeader contact : this.contactHeaders) {
            if (contact.getCardcode() == code) {
                return contact;
            }
        }
        return null;
    }
}
