/*
 * Lets the user pick a contact to message and returns the choice to the caller. onCreate shows a
 * wait layout and starts loadData, which GETs all contacts and keeps only those available for
 * messaging. showScreen then swaps in the participant list layout and hides its filter and
 * favourite buttons. It also wires the search field to the adapter's filter. A tap puts the
 * contact's card code and name into the result and finishes the activity; a load error shows a
 * popup and also finishes it.
 */
package ch.fenrezo.sef.networking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.model.ContactHeader;
import ch.fenrezo.sef.model.Participants;
import ch.fenrezo.sef.participant.ParticipantsAdapter;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.SefUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to select a contact for networking
 * 
 */
public class NetworkingContactsActivity extends SEFActivity {

    /**
     * Result extra keys under which the caller reads the chosen contact's card code (a long) and
     * display name.
     */
    public static final String PARAM_NAME_CARDCODE = "cardcode";
    public static final String PARAM_NAME_NAME = "name";

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Placeholder content until the GET returns; showScreen replaces it.
            setContentView(R.layout.wait);
            
            setDisplayHomeAsUpEnabled(true);
            
            loadData();
    }

    private void loadData() {
        getRestInterface().executeGET(getServiceLocator().getSefContacts(),
                        new HttpRequestCallback() {

                                @Override
                                public void onSuccess(RESTResponse restResponse) {
                                    Gson gson = new Gson();
                                    Participants fromJson = gson.fromJson(restResponse.getEntityContent(), Participants.class);
                                    List<ContactHeader> contactsForMessaging = new ArrayList<ContactHeader>();
                                    // Keeps the server's order and drops contacts not available
                                    // for messaging before the adapter sees them.
                                    for (ContactHeader contactDetail : fromJson.getContactHeaders()) {
                                        if (contactDetail.isAvailableForMessaging()) {
                                            contactsForMessaging.add(contactDetail);
                                        }
                                    }
                                    // Sized to the kept contacts, so a response with no available
                                    // contact yields an empty list rather than an error.
                                    ContactHeader[] contactArray = contactsForMessaging.toArray(new ContactHeader[contactsForMessaging.size()]);
                                    showScreen(contactArray);
                                }

                                @Override
                                public void onError(RESTServiceError serviceError) {
                                    SefUtils.showPopupAndFinish(NetworkingContactsActivity.this, serviceError.getErrorMsg());
                                }

                        });

    }

    private void showScreen(ContactHeader[] contactHeaders) {
            setContentView(R.layout.participant);
            
            // The shared participant layout has filter and favourite buttons that this picker does
            // not show, so GONE removes them from the layout.
            View viewById = findViewById(R.id.buttonFilter);
            viewById.setVisibility(View.GONE);
            viewById = findViewById(R.id.buttonFavorite);
            viewById.setVisibility(View.GONE);

            ListView listView = (ListView) findViewById(R.id.participants_listview);
            final ParticipantsAdapter adapter = new ParticipantsAdapter(this,
                    contactHeaders);
            listView.setAdapter(adapter);
            listView.setFastScrollEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                        // The position refers to the adapter, which the search text may have
                        // filtered, so the item is read from the adapter rather than from
                        // contactHeaders; the instanceof check passes over entries that are not
                        // contacts.
                        Object item = adapter.getItem(position);
                        if (item instanceof ContactHeader) {
                            ContactHeader contact = (ContactHeader) item;
                            // The launching intent is reused as the result, so its existing extras
                            // go back together with the two added ones.
                            Intent intent = getIntent();
                            intent.putExtra(PARAM_NAME_CARDCODE, contact.getCardcode());
                            intent.putExtra(PARAM_NAME_NAME, contact.getName());
                                    // When this activity is embedded in a parent, the result is
                                    // set on the parent so that the caller receives it.
                                    if (getParent() == null) {
                                            setResult(Activity.RESULT_OK, intent);
                                    } else {
                                            getParent().setResult(Activity.RESULT_OK, intent);
                                    }
                            finish();
                        }
                    }

            });

            EditText inputSearch = (EditText) findViewById(R.id.participants_search);

            inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                            int count) {
                // Each keystroke filters the adapter again with the whole current text.
                adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                }

            @Override
            public void afterTextChanged(Editable s) {
                    }
            });

    }

}
