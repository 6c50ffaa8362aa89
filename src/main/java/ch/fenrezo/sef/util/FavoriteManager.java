package ch.fenrezo.sef.util;

import android.content.Context;

import java.util.Set;

/**
 * This singleton manages the local favorite list of participant
 * cardcodes by encapsulating, reading and writing to SharedPreferences.
 */
public class FavoriteManager {

    private static FavoriteManager instance;

    private Context context;

    private Set<String> favoriteList;

    // --- Constructor ----------------------------------------------------------------------------

    private FavoriteManager(Context context) {
        this.context = context;
        this.favoriteList = new SefPreferences(context).getStringList(SefPreferences.KEY_PARTICIPANT_FAVORITES);
    }

    // --- Getter/Setter --------------------------------------------------------------------------

    public static FavoriteManager getInstance(Context context) {
        if(instance == null) {
            instance = new FavoriteManager(context);
        }
        return instance;
    }

    public long[] getFavoritesList() {
        long[] longList = new long[favoriteList.size()];
        int i = 0;
        for(String favoriteString: favoriteList) {
            longList[i] = Long.parseLong(favoriteString);
            i++;
        }
        return longList;
    }

    // --- Business Logic -------------------------------------------------------------------------

    /**
     * Toggles the favorite by adding respectively removing the
     * favorite from the favorite list.
     * @param cardcode the cardcode to toggle
     */
    public void toggleFavorite(long cardcode) {
        if(isFavorite(cardcode)) {
            removeFavorite(cardcode);
        } else {
            addFavorite(cardcode);
        }
    }

    /**
     * Adds a favorite to the local favorite list if it wasn't a favorite already.
     *
     * @param cardcode the participant cardcode to set as favorite
     */
    public void addFavorite(long cardcode) {
        if (favoriteList.add(String.valueOf(cardcode))) {
            writeToPrefs();
        }
    }

    /**
     * Removes a favorite to the local favorite list if it was a favorite already.
     *
     * @param cardcode the participant cardcode to remove as favorite
     */
    public void removeFavorite(long cardcode) {
        if (favoriteList.remove(String.valueOf(cardcode))) {
            writeToPrefs();
        }
    }

    /**
     * Returns if the given participant cardcode is marked as a favorite or not.
     *
     * @param cardcode the cardcode to check
     * @return if the participant is a favorite
     */
    public boolean isFavorite(long cardcode) {
        return favoriteList.contains(String.valueOf(cardcode));
    }

    private void writeToPrefs() {
        SefPreferences prefs = new SefPreferences(context);
        prefs.putStringList(SefPreferences.KEY_PARTICIPANT_FAVORITES, favoriteList);
    }
}
