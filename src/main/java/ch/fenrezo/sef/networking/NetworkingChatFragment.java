/*
 * Shows the message thread with one contact, whose card code and display name arrive as fragment
 * arguments, and lets the user send text or a meeting proposal. Every refresh goes through
 * loadMessages, which GETs the thread, then saveLastMessage and drawScreen rebuild the list. A
 * refresh runs on view creation, every REFRESH_RATE seconds from a scheduled executor, on a
 * NEW_CHAT_MESSAGE broadcast, and after each successful send or meeting answer. The receiver is
 * registered in onResume and unregistered in onPause; the timer is restarted in onResume and shut
 * down in onPause. Incoming messages with a time and a location render as appointment items whose
 * buttons post an accept or a decline.
 */
package ch.fenrezo.sef.networking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFFragment;
import ch.fenrezo.sef.agenda.AgendaActivity;
import ch.fenrezo.sef.model.AcceptAppointmentFromMessage;
import ch.fenrezo.sef.model.MessageJsonBean;
import ch.fenrezo.sef.model.Messages;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.rest.SefRestData;
import ch.fenrezo.sef.util.SefPreferences;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fragment to display a chat of two users
 * 
 */
public class NetworkingChatFragment extends SEFFragment {

    /**
     * Argument keys read in onCreate; getArguments is used without a null check, so the fragment
     * must be created with an arguments bundle.
     */
    public static final String PARAM_NAME_CARDCODE = "cardcode";
    public static final String PARAM_NAME_NAME = "name";
    
    /**
     * Seconds, used as both the initial delay and the period: the first timed reload comes 30
     * seconds after initTimer, then at 60, 90 and so on.
     */
    private static final int REFRESH_RATE = 30;

    /**
     * Replaced on each initTimer call; a shut-down executor cannot be restarted, which is why
     * onResume builds a new one after onPause.
     */
    private ScheduledExecutorService chatScheduler;
    private long cardcodeTo;
    private String nameTo;
    private BroadcastReceiver broadCastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        cardcodeTo = bundle.getLong(PARAM_NAME_CARDCODE);
        nameTo = bundle.getString(PARAM_NAME_NAME);
        Tracking.log(Tracking.NACHRICHT_DETAILS);
        // Started here and again in onResume; initTimer shuts the earlier executor down first, so
        // only one timer runs at a time.
        initTimer();
        // Only creates the receiver; registering it in onResume pairs it with the unregister in
        // onPause.
        initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setTitle(nameTo);
        this.getSEFActivity().setDisplayHomeAsUpEnabled(true);
        IntentFilter filter = new IntentFilter("ch.fenrezo.sef.networking.NEW_CHAT_MESSAGE");
        // Broadcasts are therefore handled only while the fragment is resumed.
        getActivity().registerReceiver(broadCastReceiver, filter);
        initTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(broadCastReceiver);
        // Stops the periodic reloads while the fragment is paused.
        chatScheduler.shutdownNow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.networking_chat, null);

        ImageButton buttonSend = (ImageButton) v.findViewById(R.id.sendButton);
        buttonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        
        ImageButton buttonMeeting = (ImageButton) v.findViewById(R.id.sendButtonMeeting);
        buttonMeeting.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                openMeetingSelection();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load waits until the view exists, because loadMessages does nothing while
        // getView returns null.
        loadMessages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one openMeetingSelection uses; the returned bundle must hold a
        // Calendar under "datetime" and a string under "location".
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle meetingRequest = data.getBundleExtra("meetingRequest");
                if (meetingRequest != null) {
                    MessageJsonBean sefMessage = new MessageJsonBean();
                    Calendar calendar = (Calendar)meetingRequest.getSerializable("datetime");
                    // Z writes the numeric zone offset, such as +0100, so the proposed time is
                    // sent together with its offset.
                    String dateFormat = "yyyy-MM-dd HH:mm:ss Z";
                    sefMessage.setDate(new SimpleDateFormat(dateFormat, Locale.GERMAN).format(calendar.getTime()));
                    sefMessage.setLocation(meetingRequest.getString("location"));
                    sefMessage.setCardcodeTo(cardcodeTo);
                    sefMessage.setBody("Terminvorschlag");
                    sendMessage(sefMessage);
                }
            }
        }
    }

    private void initTimer() {
        // Stop a previously started refresh timer before starting a new one
        if (chatScheduler != null) {
            chatScheduler.shutdownNow();
        }
        chatScheduler = Executors.newSingleThreadScheduledExecutor();
        // The task runs on the executor's own thread, not on the UI thread.
        chatScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                loadMessages();
            }
        }, REFRESH_RATE, REFRESH_RATE, TimeUnit.SECONDS);
    }

    private void initReceiver() {
        // Ignores the broadcast's content and reloads the whole thread.
        broadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                loadMessages();
            }
        };
    }
    
    private void openMeetingSelection() {
        Intent intent = new Intent(getActivity(), NetworkingMeetingActivity.class);
        // Request code 0 ties this launch to the result handling in onActivityResult.
        startActivityForResult(intent, 0);
    }

    private void sendMessage() {

        EditText text = (EditText) getView().findViewById(R.id.messageBody);

        // Only an empty field is skipped; text of spaces alone is still sent.
        if (!String.valueOf(text.getText()).equals("")) {
            MessageJsonBean sefMessage = new MessageJsonBean();
            sefMessage.setBody(String.valueOf(text.getText()));
            sefMessage.setCardcodeTo(cardcodeTo);
            text.setText("");
            sendMessage(sefMessage);
        }

        // The keyboard is hidden after every press, whether or not a message went out.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromInputMethod(getView().getWindowToken(), 0);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Used by both text messages and meeting proposals; on success the thread is reloaded, so the
     * sent message appears from server data rather than being added locally.
     */
    private void sendMessage(MessageJsonBean sefMessage) {
        getRestInterface().executePOST(getServiceLocator().getSendMessage(),
                new SefRestData(sefMessage), new HttpRequestCallback() {
                    @Override
                    public void onSuccess(RESTResponse restResponse) {
                        loadMessages();
                    }

                    @Override
                    public void onError(RESTServiceError serviceError) {
                        SefUtils.showPopup(getActivity(), serviceError.getErrorMsg());
                    }
                });
    }

    private void loadMessages() {
        // Skipped when there is no view, because drawScreen needs getView; the URL is the messages
        // endpoint, a slash and the partner's card code, such as …/42 for card code 42.
        if (getView() != null) {
            String url = getServiceLocator().getNetworkingMessages() + "/"
                    + cardcodeTo;
            getRestInterface().executeGET(url, new HttpRequestCallback() {

                @Override
                public void onSuccess(RESTResponse restResponse) {
                    // The pattern expects each date string to end in a time zone, given with
                    // lowercase z here, unlike the Z pattern used when sending a proposal.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss z").create();
                    Messages messages = gson.fromJson(
                            restResponse.getEntityContent(), Messages.class);
                    saveLastMessage(messages);
                    drawScreen(messages);
                }

                @Override
                public void onError(RESTServiceError serviceError) {
                    SefUtils.showPopup(getActivity(), serviceError.getErrorMsg());
                }
            });
        }
    }

    private void drawScreen(Messages messages) {
        ViewGroup content = (ViewGroup) getView().findViewById(R.id.content);
        // Clears and rebuilds every item on each load, so the list always mirrors the latest
        // server response.
        content.removeAllViews();

        for (Messages.Message msg : messages.getMessages()) {
            View item = buildMessageItem(msg);
            content.addView(item);
        }
        // Relies on the content container's direct parent being the ScrollView; the scroll is
        // posted so it runs after the new children are laid out, which brings the newest message
        // into view.
        final ScrollView sv = (ScrollView) content.getParent();
        sv.post(new Runnable() {
            public void run() {
                sv.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private View buildMessageItem(final Messages.Message msg) {
        // Incoming messages that have both a timestamp and a non-blank location become appointment
        // requests with accept and decline buttons. All other messages are plain bubbles.
        if (msg.isIncomming() && msg.getTimestamp() != null && msg.getLocation() != null
                && !msg.getLocation().trim().isEmpty()) {
            return buildNetworkingRequestItem(msg);
        } else {
            return buildSimpleMessageItem(msg);
        }
        
    }
    
    private View buildSimpleMessageItem(final Messages.Message msg) {
        // Incoming messages use the _right layout and the user's own messages use the _left
        // layout.
        View item = inflate(msg.isIncomming() ? R.layout.networking_chat_item_right
                : R.layout.networking_chat_item_left);

        TextView tv = (TextView) item.findViewById(R.id.date);
        String line1 = (msg.isIncomming() ? nameTo : getString(R.string.networking_me))
                + ", " + format(msg.getTimestamp());
        tv.setText(line1);
        // The read marker goes at the end of the header line, and only for own messages that the
        // partner has read.
        if (!msg.isIncomming() && msg.isMessageRead()) {
        	Drawable hook = getResources().getDrawable(R.drawable.networking_message_read);
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, hook, null);
        }

        TextView body = (TextView) item.findViewById(R.id.body);
        // A message that reaches here with a location, such as an own proposal, shows the
        // appointment text instead of its body.
        body.setText((msg.getLocation() == null || msg.getLocation().trim().isEmpty()) ? msg.getBody() : appointmentMessage(msg));

        return item;
    }

    /**
     * Formats as dd.MM.yyyy HH:mm in a fixed GMT+01:00 zone, whatever the device zone is; for
     * example, an instant at 13:30 UTC shows as 14:30.
     */
    private String format(Date timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);
    	format.setTimeZone(TimeZone.getTimeZone("GMT+0100"));
    	return format.format(timestamp);
    }
    
    private View buildNetworkingRequestItem(final Messages.Message msg) {
        View item = inflate(R.layout.networking_chat_item_appointment);

        TextView tv = (TextView) item.findViewById(R.id.date);

        // Always the partner's name, because only incoming messages are built into this layout.
        String line1 = nameTo + ", " + format(msg.getTimestamp());
        tv.setText(line1);

        TextView body = (TextView) item.findViewById(R.id.body);
        String bodyContent = appointmentMessage(msg);
        body.setText(bodyContent);
        
        Button buttonAccept = (Button) item.findViewById(R.id.accept_meeting);
        buttonAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The answer carries the message id; the reload after a successful answer lets the
                // server's updated thread replace this item.
                sendMeetingRequestAnswer(msg.getId(), true);
            }
        });
        
        Button buttonDecline = (Button) item.findViewById(R.id.decline_meeting);
        buttonDecline.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMeetingRequestAnswer(msg.getId(), false);
            }
        });
        
        Button buttonCalendar = (Button) item.findViewById(R.id.calendar_meeting);
        // Only opens the agenda screen; nothing from this message is passed to it.
        buttonCalendar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AgendaActivity.class);
                startActivity(intent);
            }
        });

        return item;
    }
    
    private String appointmentMessage(Messages.Message msg) {
        // Produces "<appointment label>: <date> <location label>: <location>", and uses getDate
        // rather than the timestamp shown in the header.
        return new StringBuilder()
            .append(getResources().getString(
                    R.string.networking_appointment)).append(": ")
            .append(format(msg.getDate()))
            .append(" ")
            .append(getResources().getString(
                    R.string.networking_location)).append(": ")
            .append(msg.getLocation())
            .toString();
    }

    private void sendMeetingRequestAnswer(String messageId, boolean accepted) {
        AcceptAppointmentFromMessage acceptAppointmentFromMessage = new AcceptAppointmentFromMessage();
        acceptAppointmentFromMessage.setAccepted(accepted);
        acceptAppointmentFromMessage.setMessageId(messageId);
        
        getRestInterface().executePOST(
                getServiceLocator().getAcceptAppointmentFromMessage(),
                new SefRestData(acceptAppointmentFromMessage), new HttpRequestCallback() {

                    @Override
                    public void onSuccess(RESTResponse restResponse) {
                        loadMessages();
                    }

                    @Override
                    public void onError(RESTServiceError serviceError) {
                        SefUtils.showPopup(getActivity(), serviceError.getErrorMsg());
                    }
                });
        
    }

    private View inflate(int layoutResId) {
        return getActivity().getLayoutInflater()
                .inflate(layoutResId, null);
    }

    /**
     * Stores the first word of the newest message body (the last array element) under the
     * partner's card code as a string key; for card code 42 and the body "See you at noon" it
     * stores "See" under "42". An empty thread leaves the stored value unchanged.
     */
    private void saveLastMessage(Messages message) {
        if (message.getMessages().length == 0) {
            return;
        }
        SefPreferences sefPrefs = new SefPreferences(getActivity());
        Messages.Message lastMsg = message.getMessages()[message.getMessages().length - 1];
        String firstWord = lastMsg.getBody().split(" ", 2)[0];
        sefPrefs.putString(String.valueOf(cardcodeTo), firstWord);
    }
}
