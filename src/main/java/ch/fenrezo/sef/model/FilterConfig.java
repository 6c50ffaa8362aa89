/*
 * Holds contact filter groups. Each group carries three name variants, suffixed De, En and Fr, and
 * a list of filter items. Each item also has an id and a filter value.
 */
package ch.fenrezo.sef.model;

import java.io.Serializable;

public class FilterConfig implements Serializable {
    
    private static final long serialVersionUID = 9157105453464597248L;
    
    private Filter[] contactFilters;

    public Filter[] getContactFilters() {
        return contactFilters;
    }
    
    /**
     * Filter and FilterItem are non-static inner classes, so each instance keeps a reference to
     * its enclosing FilterConfig, and serializing one also serializes that config.
     */
    public class Filter implements Serializable {
        private static final long serialVersionUID = 3371867784166148641L;
        private String nameDe;
        private String nameEn;
        private String nameFr;
        /**
         * Read through getFilterItems, a getter that does not follow the field's name.
         */
        private FilterItem[] filters;

        public String getNameDe() {
            return nameDe;
        }
        public String getNameEn() {
            return nameEn;
        }
        public String getNameFr() {
            return nameFr;
        }
        
        public FilterItem[] getFilterItems() {
            return filters;
        }
        
    }
    
    /**
     * One selectable entry; getId and getFilterValue give the two values that identify it, apart
     * from its display names.
     */
    public class FilterItem implements Serializable {

        private static final long serialVersionUID = -6417343530286724557L;
        private String id;
        private String nameDe;
        private String nameEn;
        private String nameFr;
        private String filterValue;
        public String getNameDe() {
            return nameDe;
        }

        public String getNameEn() {
            return nameEn;
        }

        public String getNameFr() {
            return nameFr;
        }

        public String getFilterValue() {
            return filterValue;
        }

        public String getId() {
            return id;
        }
    }

}
