/*
 * Shows the networking conversation list. Two GET requests, one for the participants and one for
 * the message headers, run in parallel and meet in a shared ResponsesInfo. The list is drawn, or
 * an error popup is shown, only after both have answered. A broadcast for new chat messages,
 * registered only between onResume and onPause, repeats both requests. Tapping a row, or getting a
 * contact back from the contact picker, replaces this fragment with a chat fragment built by
 * createChatFragment.
 */
package ch.fenrezo.sef.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.fenrezo.sef.MainActivity;
import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFFragment;
import ch.fenrezo.sef.model.ContactHeader;
import ch.fenrezo.sef.model.MessageHeaders;
import ch.fenrezo.sef.model.Participants;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Comparator;

public class NetworkingListFragment extends SEFFragment {

    private BroadcastReceiver broadcastReceiver;

    /**
     * Per-load state shared by both request callbacks; count reaches 2 once each request has
     * reported success or error, in either order.
     */
    private class ResponsesInfo {
        private Participants participants;
        private MessageHeaders messages;
        private RESTServiceError serviceError;
        private int count = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracking.log(Tracking.NACHRICHTEN_UEBERSICHT);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast starts a new load with its own ResponsesInfo, so its count is
                // independent of any load still running.
                loadParticipants();
            }
        };
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        getSEFActivity().setDisplayHomeAsUpEnabled(false);
        IntentFilter filter = new IntentFilter("ch.fenrezo.sef.networking.NEW_CHAT_MESSAGE");
        // Must stay paired with the unregister in onPause; the receiver reloads the list only
        // while the fragment is resumed.
        getSEFActivity().registerReceiver(broadcastReceiver, filter);

        // The cast requires this fragment to be hosted by MainActivity; each resume passes false
        // to the activity's new-message flag.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setNewMessage(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getSEFActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The activity's own items are added first, then the networking menu with its new-message
        // entry.
        getActivity().onCreateOptionsMenu(menu);
        inflater.inflate(R.menu.networking, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.newmessage:
                Intent intent = new Intent(getActivity(),
                        NetworkingContactsActivity.class);
                // Request code 0 is not checked in onActivityResult; any result that carries an
                // intent opens a chat.
                startActivityForResult(intent, 0);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null intent means the contact picker returned nothing; otherwise a missing card code
        // defaults to 0.
        if(data != null) {
            long cardcode = data.getLongExtra("cardcode", 0);
            String name = data.getStringExtra("name");

            NetworkingChatFragment fragment = createChatFragment(cardcode, name);

            replaceFragment(fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wait layout stays until drawScreen empties this root view and adds the list layout
        // to it.
        return inflater.inflate(R.layout.wait, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadParticipants();
    }

    private void loadParticipants() {
        final ResponsesInfo responseInfo = new ResponsesInfo();
        getRestInterface().executeGET(getServiceLocator().getSefContacts(), new HttpRequestCallback() {
            @Override
            public void onSuccess(RESTResponse response) {
                responseInfo.participants = new Gson().fromJson(response.getEntityContent(),
                        Participants.class);
                responseInfo.count = responseInfo.count +1;
                checkforLastResponse(responseInfo);
            }

            @Override
            public void onError(RESTServiceError serviceError) {
                // Only the latest error is kept, so if both requests fail, the one that answered
                // last supplies the popup text.
                responseInfo.serviceError = serviceError;
                responseInfo.count = responseInfo.count +1;
                checkforLastResponse(responseInfo);
            }
        });
        getRestInterface().executeGET(getServiceLocator().getNetworkingMessages(), new HttpRequestCallback() {
            @Override
            public void onSuccess(RESTResponse response) {
                // Server timestamps are parsed with this pattern, which ends in a time zone,
                // before sortMessages orders them.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss z").create();
                MessageHeaders messages = gson.fromJson(response.getEntityContent(), MessageHeaders.class);
                responseInfo.messages = sortMessages(messages);
                responseInfo.count = responseInfo.count +1;
                checkforLastResponse(responseInfo);
            }

            @Override
            public void onError(RESTServiceError serviceError) {
                responseInfo.serviceError = serviceError;
                responseInfo.count = responseInfo.count +1;
                checkforLastResponse(responseInfo);
            }
        });
    }

    private void checkforLastResponse(ResponsesInfo responseInfo) {
        // Nothing happens until both callbacks have counted. After that, drawing needs both
        // results, and if either is missing the stored error message goes to
        // SefUtils.showPopupAndFinish.
        if(responseInfo.count == 2) {
            if((responseInfo.participants != null) && (responseInfo.messages != null)) {
                drawScreen(responseInfo.participants, responseInfo.messages);
            } else {
                SefUtils.showPopupAndFinish(getActivity(), responseInfo.serviceError.getErrorMsg());
            }
        }
    }


    private void drawScreen(final Participants participants, final MessageHeaders messages) {
        ViewGroup fragView = (ViewGroup) getView();
        // Removes the wait layout before the list layout is added into the same root.
        fragView.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.networking_list, null);
        fragView.addView(v);
        // The adapter gets the same sorted array that the click handler indexes, so a row position
        // maps to the header shown in that row.
        NetworkingListArrayAdapter adapter = new NetworkingListArrayAdapter(getActivity(),
                messages.getMessageHeaders(), participants);
        ListView lv = (ListView) getView().findViewById(R.id.listview);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                int cardcodeTo = messages.getMessageHeaders()[pos].getCardcodeOther();
                ContactHeader contact = participants.getParticipantByCode(cardcodeTo);
                // A partner without a participant entry has no name, as in the list row.
                String name = contact != null ? contact.getName() : "";
                NetworkingChatFragment fragment = createChatFragment(cardcodeTo, name);
                replaceFragment(fragment);
            }
        });
    }

    /**
     * Card code and name go under the keys "cardcode" and "name", the same keys that
     * onActivityResult reads from the contact picker's result.
     */
    public static NetworkingChatFragment createChatFragment(long cardcodeTo, String name) {
        Bundle bundle = new Bundle();
        bundle.putLong("cardcode", cardcodeTo);
        bundle.putString("name", name);
        NetworkingChatFragment fragment = new NetworkingChatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private MessageHeaders sortMessages(MessageHeaders messageHeaders) {
        MessageHeaders.Message[] msgs = messageHeaders.getMessageHeaders();
        // Newest first: with m1 at 10:00 and m2 at 11:00, m2.compareTo(m1) is positive, so 11:00
        // sorts ahead. A header with a null timestamp compares equal to every other header, so its
        // place is left to the sort.
        Arrays.sort(msgs, new Comparator<MessageHeaders.Message>() {
            @Override
            public int compare(MessageHeaders.Message m1, MessageHeaders.Message m2) {
                if(m1.getTimestamp() == null || m2.getTimestamp() == null) return 0;
                return m2.getTimestamp().compareTo(m1.getTimestamp());
            }
        });

        // Arrays.sort has reordered msgs in place; the array is set back on the headers, and that
        // same object is returned.
        messageHeaders.setMessageHeaders(msgs);
        return messageHeaders;
    }
}
