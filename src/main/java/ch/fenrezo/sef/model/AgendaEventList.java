/*
 * Holds an array of agenda events that is set and read through plain accessors.
 */
package ch.fenrezo.sef.model;

public class AgendaEventList {
    private AgendaEvent[] events;

    public void setAgendaEvents(AgendaEvent[] events) {
        this.events = events;
    }

    public AgendaEvent[] getEvents() {
        return events;
    }
}
