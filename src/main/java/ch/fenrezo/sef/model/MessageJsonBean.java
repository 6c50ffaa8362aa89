package ch.fenrezo.sef.model;

/**
 * A message to send. A meeting request also has a date and a location.
 */
public class MessageJsonBean {
    private String body;
    private long cardcodeTo;
    private String date;
    private String location;

    public void setBody(String body) {
        this.body = body;
    }

    public void setCardcodeTo(long cardcodeTo) {
        this.cardcodeTo = cardcodeTo;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
