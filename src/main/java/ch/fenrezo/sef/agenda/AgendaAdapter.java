/*
 * Renders the mixed list built by AgendaActivity. Each AgendaEvent becomes a row with its time
 * span, title, location and an icon, and every other item is treated as a Date and becomes a day
 * header. A new view is inflated for every position.
 */
package ch.fenrezo.sef.agenda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.model.AgendaEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AgendaAdapter extends ArrayAdapter<Object> {

	private SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
	/**
	 * Writes weekday and month names in the default locale's language.
	 */
	private SimpleDateFormat formatterDate = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());

	public AgendaAdapter(Context context, Object[] data) {
		super(context, 0, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		Object item = getItem(position);
		if (item instanceof AgendaEvent) {
			AgendaEvent event = (AgendaEvent) item;
			v = inflater.inflate(R.layout.agenda_item_row, null);
			setText(v, R.id.time, formatterTime.format(event.getStart()) + " - "
					+ formatterTime.format(event.getEnd()));
			setText(v, R.id.titel, event.getTitle());
			setText(v, R.id.location, event.getLocation());

			ImageView iv = (ImageView) v.findViewById(R.id.event_image);
			// An event without a correlation id shows the booking icon; any id shows the meeting
			// icon.
			if (event.getEventCorrelationId() == null) {
				iv.setImageResource(R.drawable.agenda_booking);
			} else {
				iv.setImageResource(R.drawable.agenda_meeting);
			}

		} else {
			// Any item that is not an AgendaEvent must be a Date, or this cast throws.
			Date date = (Date) item;
			v = inflater.inflate(R.layout.agenda_item_header, null);
			setText(v, R.id.header, formatterDate.format(date.getTime()));

		}
		return v;
	}

	private void setText(View v, int resId, String text) {
		TextView tv = (TextView) v.findViewById(resId);
		tv.setText(text);
	}

}
