/*
 * Turns an array of contacts into a list for a ListView, with each contact row placed after a
 * header row holding the upper-case first letter of its last name. The constructor keeps only
 * visible contacts and sorts them once. getFilteredList then rebuilds the mixed list of String
 * headers and ContactHeader rows, either from all contacts or from the stored favorites. The
 * search text and the four stored filter preferences narrow that list. ParticipantsFilter runs
 * this rebuild and swaps the result into filteredContacts, which getCount, getItem and getView all
 * read. setFavoritesOnly only takes effect on the next filter() call.
 */
package ch.fenrezo.sef.participant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.cache.ImageCache;
import ch.fenrezo.sef.model.ContactHeader;
import ch.fenrezo.sef.util.FavoriteManager;
import ch.fenrezo.sef.util.SefPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ParticipantsAdapter extends ArrayAdapter<Object> {

    private final static String TAG = "ParticipantsAdapter";

    /**
     * Visible contacts in sorted order, fixed after construction; every list rebuild starts from
     * here.
     */
    private ContactHeader[] allContacts;
    /**
     * Holds exactly what the ListView shows. It is replaced as a whole by publishResults, never
     * edited in place.
     */
    private List<Object> filteredContacts; // Could be letter (String) or contact (ContactHeader)
    private boolean favoritesOnly;
    private Filter filter;

    /**
     * Adapter for Participants list
     * @param context Activity context
     * @param contacts All contacts (will be sorted by this constructor)
     */
    public ParticipantsAdapter(Context context, ContactHeader[] contacts) {
        super(context, android.R.layout.simple_list_item_1);
        // Invisible contacts are dropped here, so they can never appear in either mode, favorites
        // included.
        this.allContacts = filterNonVisibleContacts(contacts);
        // Sorting uses ContactHeader's natural ordering. Header grouping below only works if that
        // order keeps equal first letters of last names together.
        Arrays.sort(this.allContacts);
        // Builds the initial list with no search text. favoritesOnly still has its default false
        // here, so this is the normal list.
        this.filteredContacts = getFilteredList(null);
        setFavoritesOnly(false);
    }

    private ContactHeader[] filterNonVisibleContacts(ContactHeader[] contacts) {
        List<ContactHeader> visibleContacts = new ArrayList<ContactHeader>();
        for (ContactHeader contact: contacts) {
            if (contact.isVisible()) {
                visibleContacts.add(contact);
            }
        }
        ContactHeader[] contactArray = new ContactHeader[visibleContacts.size()];
        return visibleContacts.toArray(contactArray);
    }

    @Override
    public int getCount() {
        return filteredContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the item hash codes. Equal header letters give equal ids, so ids need not be
        // unique.
        return filteredContacts.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused. A new row is inflated on every call, with the layout chosen
        // by the item's type.
        View v = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Object object = filteredContacts.get(position);
        if (object instanceof ContactHeader) {
            // Contact
            final ContactHeader contact = (ContactHeader) filteredContacts.get(position);
            v = inflater.inflate(R.layout.participant_item_row, null);

            // Texts
            setText(v, R.id.name, contact.getName());
            setText(v, R.id.company, contact.getCompany());
            setText(v, R.id.function, contact.getFunction());

            // Image (final required for callback)
            final ImageView imageView = (ImageView) v.findViewById(R.id.image);
            // The image is looked up by card code. The callback keeps the row's ImageView, so it
            // can set the picture whenever the cache supplies a file.
            ImageCache.getInstance().getImage(contact.getCardcode(), new ImageCache.ImageCacheCallback() {
                @Override
                public void setImageFile(Uri fileUri) {
                    // Set image only if decoding succeeds
                    Bitmap bmp = BitmapFactory.decodeFile(fileUri.getPath());
                    if (bmp != null) {
                        imageView.setImageURI(fileUri);
                    }
                }
            });
        } else {
            // Initial letter
            String letter = (String) filteredContacts.get(position);
            v = inflater.inflate(R.layout.participant_item_header, null);

            TextView tv = (TextView) v.findViewById(R.id.header);
            tv.setText(letter);
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so every filter() call from the fragment goes through
        // the same ParticipantsFilter.
        if (filter == null) {
            filter = new ParticipantsFilter();
        }
        return filter;
    }

    public boolean getFavoritesOnly() {
        return favoritesOnly;
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        this.favoritesOnly = favoritesOnly;
    }

    private void setText(View v, int resId, String text) {
        TextView tv = (TextView) v.findViewById(resId);
        tv.setText(text);
    }

    private List<Object> getFilteredList(CharSequence constraint) {
        List<Object> list;
        if (favoritesOnly) {
            list = getFilteredListFavorites(constraint);
        } else {
            list = getFilteredListNormal(constraint);
        }
        return list;
    }

    private List<Object> getFilteredListNormal(CharSequence constraint) {
        List<Object> list = new ArrayList<Object>();

        // 32 is the space character. The first kept contact therefore always starts a header,
        // unless its last name begins with a space.
        char lastFirstLetter = 32;

        // Filter
        SefPreferences prefs = new SefPreferences(getContext());
        // An empty set means no restriction for that category. These calls must return non-null
        // sets, because checkFilter calls isEmpty on them.
        Set<String> filterIndustries = prefs.getStringList("ParticipantFilterIndustry");
        Set<String> filterExport = prefs.getStringList("ParticipantFilterExport");
        Set<String> filterTurnover = prefs.getStringList("ParticipantFilterTurnover");
        Set<String> filterSize = prefs.getStringList("ParticipantFilterSize");

        // Go through contacts
        for (ContactHeader contact : allContacts) {
            // Contacts without a last name are skipped, because they have no letter to group
            // under.
            if (!checkSearchText(contact, constraint)
                    || !checkFilter(contact, filterIndustries, filterExport, filterTurnover, filterSize)
                    || contact.getLastname() == null || contact.getLastname().isEmpty()) {
                continue;
            }

            // Group by the upper-case first letter of the last name
            char firstLetter = contact.getLastname().toUpperCase(Locale.GERMAN).charAt(0);
            if (lastFirstLetter != firstLetter) {
                // Add first letter, which becomes a delimiter
                list.add(String.valueOf(firstLetter));
                lastFirstLetter = firstLetter;
            }
            list.add(contact);
        }
        return list;
    }

    private List<Object> getFilteredListFavorites(CharSequence constraint) {
        List<Object> list = new ArrayList<Object>();
        char lastFirstLetter = 32;

        // ContactHeaders: Put into HashMap for fast access
        Map<Long, ContactHeader> contactMap = new HashMap<Long, ContactHeader>();
        for (ContactHeader contact : allContacts) {
            contactMap.put(contact.getCardcode(), contact);
        }

        // Favorite list: We filter for valid contacts and search text
        List<ContactHeader> favoritesList = new ArrayList<ContactHeader>();
        FavoriteManager favoriteManager = FavoriteManager.getInstance(getContext());
        // Favorite ids that are not among the visible contacts are dropped. An id listed twice
        // adds its contact twice. The four category filters from the preferences are not applied
        // in this mode.
        for (long id : favoriteManager.getFavoritesList()) {
            ContactHeader contact = contactMap.get(id);
            if (contact == null || !checkSearchText(contact, constraint)
                    || contact.getLastname() == null || contact.getLastname().isEmpty()) {
                continue;
            }

            favoritesList.add(contactMap.get(id));
        }
        // Favorites come in stored order, so they are sorted here before the same letter grouping
        // as the normal list.
        Collections.sort(favoritesList);

        // Go through contacts
        for (ContactHeader contact : favoritesList) {
            // Group by the upper-case first letter of the last name
            char firstLetter = contact.getLastname().toUpperCase(Locale.GERMAN).charAt(0);
            if (lastFirstLetter != firstLetter) {
                // Add first letter, which becomes a delimiter
                list.add(String.valueOf(firstLetter));
                lastFirstLetter = firstLetter;
            }
            list.add(contact);
        }

        return list;
    }

    private boolean checkSearchText(ContactHeader contact, CharSequence constraint) {
        boolean matches = true;
        // A null or empty constraint matches every contact.
        if (constraint != null && !TextUtils.isEmpty(constraint)) {
            String search = constraint.toString().toLowerCase(Locale.GERMAN);

            // Check last name, first name, company
            if ((contact.getLastname() == null || !contact.getLastname().toLowerCase(Locale.GERMAN).startsWith(search))
                    && (contact.getFirstname() == null || !contact.getFirstname().toLowerCase(Locale.GERMAN).startsWith(search))
                    && (contact.getCompany() == null || !contact.getCompany().toLowerCase(Locale.GERMAN).startsWith(search))) {
                matches = false;
            }
        }
        return matches;
    }

    private boolean checkFilter(ContactHeader contact, Set<String> filterIndustries,
                                Set<String> filterExport, Set<String> filterTurnover, Set<String> filterSize) {
        boolean matches = true;

        // Categories combine with AND, and the values within one category combine with OR.
        // Example: industries {A, B} and size {S} pass only a contact with industry A or B and
        // size S.
        if (matches && !filterIndustries.isEmpty()) {
            // Each category with a selection must match one of its selected values
            matches = contact.hasIndustry() && filterIndustries.contains(contact.getIndustryCode());
        }
        if (matches && !filterExport.isEmpty()) {
            matches = contact.hasExport() && filterExport.contains(contact.getExportCode());
        }
        if (matches && !filterTurnover.isEmpty()) {
            matches = contact.hasRevenue() && filterTurnover.contains(contact.getRevenueCode());
        }
        if (matches && !filterSize.isEmpty()) {
            matches = contact.hasSize() && filterSize.contains(contact.getSizeCode());
        }

        return matches;
    }


    private class ParticipantsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<Object> filteredList = getFilteredList(constraint);
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. It replaces the shown list in one step and then redraws.
            filteredContacts = (List<Object>) results.values;
            notifyDataSetChanged();
        }
    }
}
