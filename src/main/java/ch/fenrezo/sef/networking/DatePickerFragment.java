package ch.fenrezo.sef.networking;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date-only picker. setPickedDate must be called before the dialog is created, because
 * onCreateDialog reads from that Calendar. When the system recreates the picker, the date comes
 * from its saved state and the hosting activity is the callback.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private PickerCallback callback;
    private Calendar pickedDate;

    void setCallback(PickerCallback callback) {
        this.callback = callback;
    }

    void setPickedDate(Calendar pickedDateTime) {
        this.pickedDate = pickedDateTime;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pickedDate = (Calendar) savedInstanceState.getSerializable("pickedDate");
            callback = (PickerCallback) getActivity();
        }
        // Use the picked date as the default date in the picker
        int year = pickedDate.get(Calendar.YEAR);
        int month = pickedDate.get(Calendar.MONTH);
        int day = pickedDate.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("pickedDate", pickedDate);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Changes the caller's own Calendar and keeps its time-of-day fields. The month is
        // 0-based, as in Calendar.
        pickedDate.set(Calendar.YEAR, year);
        pickedDate.set(Calendar.MONTH, month);
        pickedDate.set(Calendar.DAY_OF_MONTH, day);
        // The callback receives the same Calendar instance that was passed in.
        callback.execute(pickedDate);
    }
}
