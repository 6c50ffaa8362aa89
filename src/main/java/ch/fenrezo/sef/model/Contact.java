/*
 * Wrapper that holds one participant's ContactDetail and exposes it read-only.
 */
package ch.fenrezo.sef.model;

public class Contact {
    private ContactDetail contactDetail;

    public ContactDetail getContactDetail() {
        return contactDetail;
    }
}
