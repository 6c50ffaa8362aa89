package ch.fenrezo.sef.networking;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * setPickedTime and setCallback must both be called before show, or creating the dialog or setting
 * a time fails on null. When the system recreates the picker, the time comes from its saved state
 * and the hosting activity is the callback.
 */
public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
    private Calendar pickedTime;
    private PickerCallback callback;

    void setCallback(PickerCallback callback) {
        this.callback = callback;
    }

    void setPickedTime(Calendar pickedTime) {
        this.pickedTime = pickedTime;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pickedTime = (Calendar) savedInstanceState.getSerializable("pickedTime");
            callback = (PickerCallback) getActivity();
        }
        // Start the picker at the previously picked time
        final int hour = pickedTime.get(Calendar.HOUR_OF_DAY);
        final int minute = pickedTime.get(Calendar.MINUTE);

        // true selects the 24-hour picker.
        return new TimePickerDialog(getActivity(), this, hour, minute,
                true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("pickedTime", pickedTime);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Changes the caller's Calendar in place, keeping its date and seconds, then hands back
        // that same instance.
        pickedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        pickedTime.set(Calendar.MINUTE, minute);
        callback.execute(pickedTime);
    }


}
