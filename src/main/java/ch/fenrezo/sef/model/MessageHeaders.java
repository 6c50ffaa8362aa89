/*
 * Lists conversations, one nested Message per conversation partner, holding that partner's card
 * code and the time and text of the last message.
 */
package ch.fenrezo.sef.model;

import java.util.Date;

/**
 * One entry per conversation partner with the last message.
 */
public class MessageHeaders {
    /**
     * Stays null until set or filled, so callers should check before iterating.
     */
    private Message[] messageHeaders;

    public Message[] getMessageHeaders() {
        return messageHeaders;
    }

    public void setMessageHeaders(Message[] messageHeaders) {
        this.messageHeaders = messageHeaders;
    }

    public static class Message {
        private int cardcodeOther;
        private Date timestamp;
        private String lastMessage;

        public int getCardcodeOther() {
            return cardcodeOther;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getLastMessage() {
            return lastMessage;
        }
    }
}
