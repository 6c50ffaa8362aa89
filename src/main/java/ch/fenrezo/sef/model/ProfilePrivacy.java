/*
 * Wraps a participant's privacy settings: four flags that say which contact fields are released
 * and how widely. Each flag has a getter and a setter, so the settings can be read, changed and
 * handed on as one object.
 */
package ch.fenrezo.sef.model;

/**
 * Which contact data a participant releases to the others.
 */
public class ProfilePrivacy {
    private PrivacySettings privacySettings;

    public PrivacySettings getPrivacySettings() {
        return privacySettings;
    }

    public static class PrivacySettings {
        /**
         * Primitive booleans, so every flag is false when never assigned.
         */
        private boolean phone;
        private boolean handy;
        private boolean email;
        /**
         * Separate from the three field flags; it does not release any field by itself in this
         * class.
         */
        private boolean extendedToAllParticipants;

        public boolean isPhone() {
            return phone;
        }

        public void setPhone(boolean phone) {
            this.phone = phone;
        }

        /**
         * The mobile number.
         */
        public boolean isHandy() {
            return handy;
        }

        public void setHandy(boolean handy) {
            this.handy = handy;
        }

        public boolean isEmail() {
            return email;
        }

        public void setEmail(boolean email) {
            this.email = email;
        }

        public boolean isExtendedToAllParticipants() {
            return extendedToAllParticipants;
        }

        public void setExtendedToAllParticipants(boolean extendedToAllParticipants) {
            this.extendedToAllParticipants = extendedToAllParticipants;
        }
    }
}
