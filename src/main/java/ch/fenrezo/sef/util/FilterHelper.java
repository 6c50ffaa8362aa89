package ch.fenrezo.sef.util;

import android.text.TextUtils;

import ch.fenrezo.sef.model.FilterConfig;
import ch.fenrezo.sef.model.FilterConfig.FilterItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Helper class for Filtering.
 */
public class FilterHelper {

	// --- Constant -------------------------------------------------------------------------------

	public static final String FILTER_KEY_EXPORT		= "Export";
	public static final String FILTER_KEY_INDUSTRY	= "Industry";
	public static final String FILTER_KEY_SIZE		= "Size";
	public static final String FILTER_KEY_TURNOVER	= "Turnover";

	// --- Business Logic -------------------------------------------------------------------------

	/**
	 * Parses and returns all FilterItems from the given filterConfig for the given filterKey.
	 * If no filter was found or no filterItems are available, null will be returned.
	 *
	 * @param filterConfig	instance to parse in
	 * @param filterKey	filter
	 * @return FilterItems or Null
	 */
	public static FilterItem[] getFilterItems(FilterConfig filterConfig, String filterKey) {
		FilterConfig.Filter[] allFilter = filterConfig.getContactFilters();
		if (allFilter != null) {
			for(FilterConfig.Filter filter : allFilter) {
				if(filter.getNameEn().equals(filterKey)) {
					FilterItem[] filterItems = filter.getFilterItems();
					sortFilterItems(filterItems, filterKey);
					return filterItems;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the names of the given filterItems in their respective language
	 *
	 * @param filterItems	to get name for
	 * @return name array
	 */
	public static String[] getFilterItemsName(FilterItem[] filterItems) {
		List<String> itemNames = new ArrayList<String>();
		for(FilterConfig.FilterItem filterItem : filterItems) {
			itemNames.add(getFilterItemName(filterItem));
		}
		return itemNames.toArray(new String[itemNames.size()]);
	}

	/**
	 * Returns the name of the given filterItem in their respective language
	 *
	 * @param filterItem	item to get name for
	 * @return name or null
	 */
	public static String getFilterItemName(FilterItem filterItem) {
		String currentLanguage = Locale.getDefault().getLanguage();
		if(currentLanguage.equals(Locale.GERMAN.getLanguage())) {
			return filterItem.getNameDe();
		} else if(currentLanguage.equals(Locale.FRANCE.getLanguage())) {
			return filterItem.getNameFr();
		} else {
			return filterItem.getNameEn();
		}
	}

	/**
	 * Returns the name of the filterItem defined by the filterKey and filterValue from the given filterConfig
	 * inside the current language. Returns null if no matching name was found.
	 *
	 * @param filterConfig filterConfig instance to parse in
	 * @param filterKey filter identifier
	 * @param filterValue filterItem identifier
	 * @return filterItem name for current language or null
	 */
	public static String getFilterItemName(FilterConfig filterConfig, String filterKey, String filterValue) {
		if (!TextUtils.isEmpty(filterValue)) {
			FilterConfig.Filter[] allFilter = filterConfig.getContactFilters();
			if (allFilter != null) {
				for (FilterConfig.Filter filter : allFilter) {
					if (filter.getNameEn().equals(filterKey)) {
						for (FilterConfig.FilterItem filterItem : filter.getFilterItems()) {
							if (filterItem.getFilterValue().equals(filterValue)) {
								return getFilterItemName(filterItem);
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Sorts the given filterItems inside their respective FilterKey, since some should be sorted by the item value and others by the item name.
	 *
	 * @param filterItems filterItems to sort
	 * @param filterKey filter identifier
	 */
	private static void sortFilterItems(FilterItem[] filterItems, String filterKey) {
		Comparator<FilterItem> comparator;
		if(filterKey.equals(FilterHelper.FILTER_KEY_INDUSTRY)) {
			comparator = new FilterItemNameComparator();
		} else {
			comparator = new FilterItemCodeComparator();
		}
		Arrays.sort(filterItems, comparator);
	}

	private static class FilterItemNameComparator implements Comparator<FilterItem> {
		@Override
		public int compare(FilterItem filterItem1, FilterItem filterItem2) {
			String item1Name = getFilterItemName(filterItem1);
			String item2Name = getFilterItemName(filterItem2);
			return item1Name.compareTo(item2Name);
		}
	}

	private static class FilterItemCodeComparator implements Comparator<FilterItem> {
		@Override
		public int compare(FilterItem filterItem1, FilterItem filterItem2) {
			return filterItem1.getFilterValue().compareTo(filterItem2.getFilterValue());
		}
	}
}
