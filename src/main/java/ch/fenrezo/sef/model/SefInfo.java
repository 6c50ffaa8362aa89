/*
 * Holds a list of info items. Each item has a sort order, an image URL, three content URLs, three
 * title variants and three Boolean flags. The @SerializedName annotations let Gson map lowercase
 * JSON keys such as contenturl onto camel-case fields. The remaining fields use their own names as
 * keys. Items order by ascending sortorder.
 */
package ch.fenrezo.sef.model;

import com.google.gson.annotations.SerializedName;

public class SefInfo {
    
    private SefInfoItem[] sefInfos;

    public SefInfoItem[] getItems() {
        return sefInfos;
    }

    public class SefInfoItem implements Comparable<SefInfoItem> {
        
        @SerializedName("sortorder")
        private int sortorder;
        @SerializedName("imageurl")
        private String imageUrl;
        @SerializedName("contenturl")
        private String contentUrl;
        @SerializedName("contenturlen")
        private String contentUrlEn;
        @SerializedName("contenturlfr")
        private String contentUrlFr;
        private String titleDe;
        private String titleEn;
        private String titleFr;
        /**
         * Boxed, so a key absent from the JSON leaves the field null; isCalendar and isProfile
         * return the Boolean unchanged.
         */
        private Boolean isCalendar;
        private Boolean isProfile;
        private Boolean isActive;

        public int getSortorder() {
            return sortorder;
        }
        public String getImageUrl() {
            return imageUrl;
        }
        public String getContentUrl() {
            return contentUrl;
        }
        public String getContentUrlEn() {
            return contentUrlEn;
        }
        public String getContentUrlFr() {
            return contentUrlFr;
        }
        public String getTitleFr() {
            return titleFr;
        }
        public String getTitleDe() {
            return titleDe;
        }
        public String getTitleEn() {
            return titleEn;
        }
        public boolean isActive() {
            return isActive;
        }

        public Boolean isCalendar() {
            return isCalendar;
        }

        public Boolean isProfile() {
            return isProfile;
        }

        @Override
        public int compareTo(SefInfoItem another) {
            // Compares instead of subtracting, so extreme values cannot overflow; for example, 2
            // against 5 gives -1 and equal orders give 0.
            return (sortorder < another.sortorder ? -1 : (sortorder > another.sortorder ? 1 : 0));
        }

    }

}
