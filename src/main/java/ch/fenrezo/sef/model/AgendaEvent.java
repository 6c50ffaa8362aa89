package ch.fenrezo.sef.model;

import java.util.Date;

/**
 * An agenda entry. Meetings agreed through a message carry that message's id as correlation id;
 * bookings have none.
 */
public class AgendaEvent {
    private Date start;
    private Date end;
    private String title;
    private String location;
    private String eventCorrelationId;

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getEventCorrelationId() {
        return eventCorrelationId;
    }
}
