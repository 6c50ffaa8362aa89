/*
 * Shows a waiting layout and fetches the agenda events over GET. On success it parses them with
 * Gson, sorts them by start time and inserts a date header before the first event of each day. The
 * mixed list feeds an AgendaAdapter inside a newly inflated agenda layout, which replaces the
 * waiting view. A failed request shows a popup and finishes the activity.
 */
package ch.fenrezo.sef.agenda;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.model.AgendaEvent;
import ch.fenrezo.sef.model.AgendaEventList;
import ch.fenrezo.sef.rest.HttpRequestCallback;
import ch.fenrezo.sef.rest.RESTResponse;
import ch.fenrezo.sef.rest.RESTServiceError;
import ch.fenrezo.sef.util.SefUtils;
import ch.fenrezo.sef.util.Tracking;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AgendaActivity extends SEFActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait);
		setDisplayHomeAsUpEnabled(true);
		Tracking.log(Tracking.MEINE_AGENDA);
		initData();
	}

	private void initData() {
		getRestInterface().executeGET(getServiceLocator().getAgendaEvent(),
				new HttpRequestCallback() {
					@Override
					public void onSuccess(RESTResponse restResponse) {
						setEvents(restResponse);
					}

					@Override
					public void onError(RESTServiceError serviceError) {
						SefUtils.showPopupAndFinish(AgendaActivity.this,
								serviceError.getErrorMsg());
					}
				});
	}

	private void setEvents(RESTResponse restResponse) {

		// Dates in the response are parsed with this pattern, which ends in a time zone.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss z")
				.create();
		AgendaEventList eventList = gson.fromJson(
				restResponse.getEntityContent(), AgendaEventList.class);

		Object[] items = createItemsList(eventList.getEvents());

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.agenda, null);

		ListView listView = (ListView) v.findViewById(R.id.agenda_listview);
		AgendaAdapter adapter = new AgendaAdapter(this, items);
		listView.setAdapter(adapter);
		setContentView(v);
	}

	/**
	 * Returns Date headers mixed with events: two Monday events and one Tuesday event give
	 * Monday's start, e1, e2, Tuesday's start, e3. An empty array gives an empty list.
	 */
	private Object[] createItemsList(AgendaEvent[] events) {
		sortEvents(events);
		List<Object> returnList = new ArrayList<Object>();
		for (int i = 0; i < events.length; i++) {
			AgendaEvent current = events[i];
			if (i == 0
					|| isDateDifferent(current.getStart(), events[i - 1].getStart())) {
				returnList.add(current.getStart());
			}
			returnList.add(current);
		}
		return returnList.toArray((new Object[returnList.size()]));
	}

	private void sortEvents(AgendaEvent[] events) {
		Arrays.sort(events, new Comparator<AgendaEvent>() {

			@Override
			public int compare(AgendaEvent e1, AgendaEvent e2) {
				// A null start compares as equal to anything, so such events keep no time order.
				return (e1.getStart() == null || e2.getStart() == null) ? 0 : e1
						.getStart().compareTo(e2.getStart());
			}
		});
	}

	/**
	 * Compares day, month and year in the default time zone, so 09:00 and 17:00 on the same day
	 * give the same string.
	 */
	private boolean isDateDifferent(Date date1, Date date2) {
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
		return !sdf.format(date1).equals(sdf.format(date2));
	}

}
