package ch.fenrezo.sef.model;

/**
 * Answer to a meeting request, by the id of its message.
 */
public class AcceptAppointmentFromMessage {
    private boolean accepted;
    private String messageId;

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
