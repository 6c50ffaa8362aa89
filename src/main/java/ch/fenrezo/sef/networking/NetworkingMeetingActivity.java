/*
 * Lets the user pick a meeting date, time and location and returns them to the caller. The chosen
 * moment lives in one Calendar, dateTime. It starts rounded ahead of now, survives recreation
 * through the saved state, and is replaced by the pickers' callbacks, each followed by a refresh
 * of the two text views. Done packs the location and dateTime into the result intent and finishes;
 * cancel only finishes.
 */
package ch.fenrezo.sef.networking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ch.fenrezo.sef.AppInfo;
import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.agenda.AgendaActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class NetworkingMeetingActivity extends SEFActivity implements PickerCallback {

    private Calendar dateTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.networking_meeting);

        showDoneCancel(new OnDoneListener() {
            @Override
            public void onDone() {
                askForAppointment();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });

        EditText et = (EditText)findViewById(R.id.networkingLocation);
        // The hint is also the location sent when the field is left blank.
        et.setHint(AppInfo.MEETING_LOCATION_RESID);

        initDateTime();
        // The saved value overrides the rounded default only after a recreation.
        if (savedInstanceState != null) {
            dateTime = (Calendar) savedInstanceState.getSerializable("datetime");
        }
        updatePickedDateTimeInView();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("datetime", dateTime);
    }

    /**
     * Takes the value of a picker that the system recreated, as the pickers' own callbacks do.
     */
    @Override
    public void execute(Calendar picked) {
        dateTime = picked;
        updatePickedDateTimeInView();
    }

    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setPickedDate(dateTime);
        newFragment.setCallback(new PickerCallback() {
            @Override
            public void execute(Calendar picked) {
                dateTime = picked;
                updatePickedDateTimeInView();
            }
        });
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void showTimePickerDialog(View v) {
        TimePickerFragment newFragment = new TimePickerFragment();
        // TimePickerFragment sets hour and minute on this same Calendar object and hands it back,
        // so the date part is kept.
        newFragment.setPickedTime(dateTime);
        newFragment.setCallback(new PickerCallback() {
            @Override
            public void execute(Calendar picked) {
                dateTime = picked;
                updatePickedDateTimeInView();
            }
        });
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    public void askForAppointment() {
        // The incoming intent is reused as the result, so its existing extras go back along with
        // the meeting request.
        Intent intent = getIntent();

        Bundle bundle = new Bundle();
        EditText et = (EditText)findViewById(R.id.networkingLocation);
        String text = et.getText().toString();
        // Whitespace-only input counts as empty and is replaced by the hint text.
        if (text == null || text.trim().isEmpty()) {
            text = et.getHint().toString();
        }
        bundle.putString("location", text);
        bundle.putSerializable("datetime", dateTime);

        intent.putExtra("meetingRequest", bundle);

        // When this activity runs inside a parent activity, the result is set on the parent.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    public void openAgenda(View v) {
        Intent intent = new Intent(this, AgendaActivity.class);
        startActivity(intent);
    }

    private void initDateTime() {
        // Moves to the next ten-minute mark plus ten minutes: at 14:37 it adds 13 to give 14:50,
        // and at 14:30 it adds 20, also giving 14:50. Seconds are left as they are.
        dateTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
        int min = (dateTime.get(Calendar.MINUTE)%10);
        dateTime.add(Calendar.MINUTE, 20-min);
    }

    private void updatePickedDateTimeInView() {
        TextView pickedDateView = (TextView)findViewById(R.id.pickedDate);
        pickedDateView.setText(formatDate("dd.MM.yyyy"));
        TextView pickedTimeView = (TextView)findViewById(R.id.pickedTime);
        pickedTimeView.setText(formatDate("HH:mm"));
    }

    private String formatDate(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.GERMAN);
        // Uses the same fixed GMT+01:00 zone as initDateTime, so the shown date and time are in
        // the zone the Calendar was built in.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        return simpleDateFormat.format(dateTime.getTime());
    }

}
