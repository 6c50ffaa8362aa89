/*
 * Keeps the current FilterConfig in memory for the whole process through a lazily created single
 * instance. getFilterConfig returns null until setFilterConfig is called, and nothing is saved.
 */
package ch.fenrezo.sef.cache;

import ch.fenrezo.sef.model.FilterConfig;

public class SefCache {

    private static SefCache instance;

    private FilterConfig filterConfig;

    private SefCache() {
    }

    public static SefCache getInstance() {
        if (instance == null) {
            instance = new SefCache();
        }
        return instance;
    }

    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    public void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }
}
