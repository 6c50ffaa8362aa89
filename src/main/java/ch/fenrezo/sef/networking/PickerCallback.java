/*
 * Receives the Calendar that a date or time picker has set.
 */
package ch.fenrezo.sef.networking;

import java.util.Calendar;

interface PickerCallback {
    public void execute(Calendar picked);
}
