/*
 * Shows the participant list screen. It starts with a wait layout, fetches the contacts by REST
 * GET and parses them with Gson into participants, then swaps in the list built by createView. A
 * favorites toggle, a filter screen and a search box all drive the list through the adapter's
 * filter, which rebuilds the list from the current favorites flag, the filter preferences and the
 * search text. onPause saves the scroll position and search text, and onResume restores them and
 * refilters, so changes made in the filter screen appear on return. The refresh menu item clears
 * the data and reloads it.
 */
package ch.fenrezo.sef.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFFragment;
import ch.fenrezo.sef.model.ContactHeader;
import ch.fenrezo.sef.model.Participants;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.SefPreferences;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

import com.google.gson.Gson;

public class ParticipantsFragment extends SEFFragment {

    private final static String TAG = "ParticipantsFragment";

    /**
     * Null means not loaded yet. In that state onCreateView and onViewCreated show the wait layout
     * and start loading.
     */
    private Participants participants;
    private boolean showFavorites;
    /**
     * Adapter position of the first visible row, saved in onPause.
     */
    private int index; // List scrolling
    /**
     * Pixel offset of that row from the list's top, so the scroll can be restored exactly.
     */
    private int top;
    private String searchText; // Search field

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracking.log(Tracking.TEILNEHMER_UEBERSICHT);

        // We have our own Options Menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();
        // While the wait layout is shown this view has no list or search field. The null checks
        // below and in the helpers then turn the steps into no-ops.
        View v = getView();

        // Filter
        refreshFilterIcon(v);

        // List
        updateListView(v);

        // Restore list scroll position
        ListView listView = getListView(v);
        if (listView != null) {
            listView.setSelectionFromTop(index, top);
        }

        // Search text
        if (!TextUtils.isEmpty(searchText)) {
            TextView tv = (TextView) v.findViewById(R.id.participants_search);
            if (tv != null) {
                tv.setText(searchText);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        View v = getView();
        if (v != null) {
            // List scroll position
            ListView listView = getListView(v);
            if (listView != null) {
                index = listView.getFirstVisiblePosition();
                View itemView = listView.getChildAt(0);
                // If the list has no rows, the offset is 0.
                top = (itemView == null) ? 0 : itemView.getTop();
            }

            // Search text
            TextView tv = (TextView) v.findViewById(R.id.participants_search);
            if (tv != null) {
                searchText = tv.getText().toString();
            }
        }

        // Keyboard must be closed
        closeKeyboard(getActivity(), getView().getWindowToken());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the data already exists, for example when the view is rebuilt but this fragment
        // instance is kept, the list is built at once without a reload.
        return participants == null ? inflater.inflate(R.layout.wait, null) : createView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (participants == null) {
            loadParticipants(view);
        } else {
            showScreen(view);
        }
    }

    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * The given view is the fragment's root and must be a ViewGroup, because both callbacks
     * replace its children.
     */
    private void loadParticipants(final View view) {
        // Load participants from server
        getRestInterface().executeGET(getServiceLocator().getSefContacts(), new HttpRequestCallback() {
            @Override
            public void onSuccess(RESTResponse restResponse) {
                participants = new Gson().fromJson(restResponse.getEntityContent(), Participants.class);
                showScreen(view);
            }

            @Override
            public void onError(RESTServiceError serviceError) {
                ((ViewGroup) view).removeAllViews();
                SefUtils.showPopup(getActivity(), serviceError.getErrorMsg());
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the activity's own menu items before this screen's menu.
        getActivity().onCreateOptionsMenu(menu);
        inflater.inflate(R.menu.participants, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showScreen(View view) {
        // Called only once participants is set; createView reads its contact headers.
        View v = createView();

        // Remove wait screen, add participants
        ViewGroup fragView = (ViewGroup) view;
        fragView.removeAllViews();
        fragView.addView(v);
    }

    private View createView() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.participant, null);

        // Favorite button
        v.findViewById(R.id.buttonFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch state
                showFavorites = !showFavorites;
                // The root view is passed so that the title, the buttons and the list can all be
                // found from the top of the hierarchy.
                updateScreenAfterFavoriteChange(v.getRootView());
            }
        });

        // Filter button
        v.findViewById(R.id.buttonFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show filter screen
                Intent intent = new Intent(getActivity(), ParticipantFilterActivity.class);
                startActivity(intent);
            }
        });

        // List
        final ListView listView = getListView(v);
        // A new adapter is built from the current data each time the view is created. The saved
        // favorites mode is copied into it before the first filter.
        final ParticipantsAdapter adapter = new ParticipantsAdapter(getActivity(), participants.getContactHeaders());
        adapter.setFavoritesOnly(showFavorites);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);

        // Content: Show contact detail screen
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                // Header rows are Strings, so clicks on them are ignored.
                if (item instanceof ContactHeader) {
                    // Show detail screen
                    showDetail((ContactHeader) item);
                }
            }
        });

        // Search box
        EditText inputSearch = (EditText) v.findViewById(R.id.participants_search);
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters through ParticipantsAdapter
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Init view
        updateScreenAfterFavoriteChange(v);
        refreshFilterIcon(v);

        return v;
    }

    private void showDetail(ContactHeader contact) {
        ParticipantDetailFragment fragment = new ParticipantDetailFragment();
        Bundle args = new Bundle();
        // The detail fragment reads the contact back from its arguments under the key
        // "contactHeader".
        args.putSerializable("contactHeader", contact);
        fragment.setArguments(args);
        replaceFragment(fragment);
    }

    private void refresh() {
        // Show wait message
        participants = null;
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.wait, null);

        // Remove screen, add wait
        ViewGroup fragView = (ViewGroup) getView();
        fragView.removeAllViews();
        fragView.addView(v);

        // Load from server
        loadParticipants(getView());
    }

    private void updateScreenAfterFavoriteChange(View v) {
        // Activity title
        setTitle();

        // Filter only in normal mode
        v.findViewById(R.id.buttonFilter).setVisibility(showFavorites ? View.GONE : View.VISIBLE);

        // Favorite button
        ImageButton ib = (ImageButton) v.findViewById(R.id.buttonFavorite);
        ib.setImageResource(showFavorites ? R.drawable.ic_action_favorite : R.drawable.ic_action_no_favorite);

        // Notify adapter
        ParticipantsAdapter adapter = getListViewAdapter(v);
        if (adapter != null) {
            // Setting the flag alone does not change the list; updateListView then reruns the
            // filter, which reads the new flag.
            adapter.setFavoritesOnly(showFavorites);
            updateListView(v);
        }
    }

    private void setTitle() {
        setTitle(showFavorites ? R.string.favorites : R.string.app_title);
    }

    private void refreshFilterIcon(View v) {
        // Filter button
        SefPreferences prefs = new SefPreferences(getActivity());
        // Uses the same four preference keys as the adapter's filter. The icon shows the set state
        // when any category has a selection.
        boolean filterSet = !prefs.getStringList("ParticipantFilterIndustry").isEmpty()
                || !prefs.getStringList("ParticipantFilterExport").isEmpty()
                || !prefs.getStringList("ParticipantFilterTurnover").isEmpty()
                || !prefs.getStringList("ParticipantFilterSize").isEmpty();
        int iconRes = filterSet ? R.drawable.ic_action_filter_set : R.drawable.ic_action_filter;
        ImageButton ib = (ImageButton) v.findViewById(R.id.buttonFilter);
        if (ib != null) {
            ib.setImageResource(iconRes);
        }
    }

    private ParticipantsAdapter getListViewAdapter(View v) {
        ListView listView = getListView(v);
        // Returns null while the wait layout is shown, because it has no list view.
        return listView != null ? (ParticipantsAdapter) listView.getAdapter() : null;
    }

    private void updateListView(View v) {
        ParticipantsAdapter adapter = getListViewAdapter(v);
        if (adapter != null) {
            // Reapplies the current search text. Filtering also reloads the favorites flag and the
            // filter preferences.
            String editText = getEditText(v, R.id.participants_search);
            adapter.getFilter().filter(editText);
        }
    }

    private ListView getListView(View v) {
        return (ListView) v.findViewById(R.id.participants_listview);
    }
}
