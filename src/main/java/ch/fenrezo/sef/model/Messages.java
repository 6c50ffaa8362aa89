/*
 * Holds one conversation as an array of nested Message entries, each readable only through
 * getters. An entry is either a plain text message or a meeting request, which also carries a
 * proposed date and a location.
 */
package ch.fenrezo.sef.model;

import java.util.Date;

/**
 * The conversation with one participant.
 */
public class Messages {
    private Message[] messages;

    public Message[] getMessages() {
        return messages;
    }

    public static class Message {
        /**
         * The id an answer to a meeting request refers to, as AcceptAppointmentFromMessage's
         * messageId.
         */
        private String id;
        private String body;
        private Date timestamp;
        /**
         * Kept apart from timestamp; only meeting requests use it, per getDate.
         */
        private Date date;
        private String location;
        private boolean incomming;
        private boolean messageRead;

        public String getId() {
            return id;
        }

        public String getBody() {
            return body;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        /**
         * The proposed date of a meeting request.
         */
        public Date getDate() {
            return date;
        }

        public String getLocation() {
            return location;
        }

        public boolean isIncomming() {
            return incomming;
        }

        public boolean isMessageRead() {
            return messageRead;
        }
    }
}
