/*
 * Base activity that requests the indeterminate progress window feature and wraps each visible
 * period in a Flurry session. It keeps a home-as-up flag that survives recreation, and offers
 * shared helpers for the REST interface, text fields and a done/cancel action bar. Fragments reach
 * the REST interface and service locator through these methods.
 */
package ch.fenrezo.sef;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import ch.fenrezo.sef.rest.RESTInterface;
import ch.fenrezo.sef.rest.ServiceLocator;

import com.flurry.android.FlurryAgent;

public abstract class SEFActivity extends ActionBarActivity {
	/**
	 * Public name of the shared preferences file, so every user of the app's preferences refers to
	 * the same file.
	 */
	public static final String				PREFS_NAME		= "SEF_APP_PREFS";

	private static final String				STATE_HOME_AS_UP	= "homeAsUp";

	/**
	 * Mirrors what was last passed to the action bar. onOptionsItemSelected only navigates back
	 * when it is true.
	 */
	private boolean homeAsUpEnabled = false;

	public static interface OnDoneListener {
		void onDone();

		void onCancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added. Subclasses therefore have to
		// call super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		if (savedInstanceState != null) {
			// Only the flag is restored. The action bar itself is updated again when a fragment
			// calls setDisplayHomeAsUpEnabled in onResume.
			homeAsUpEnabled = savedInstanceState.getBoolean(STATE_HOME_AS_UP, false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each session spans onStart to onStop and is closed by the matching onEndSession below.
		FlurryAgent.onStartSession(this, AppInfo.FLURRY_AGENT_SESSION);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean(STATE_HOME_AS_UP, homeAsUpEnabled);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The Home press is consumed even when up navigation is off, so it never reaches the
		// default handling.
		case android.R.id.home:
			if (homeAsUpEnabled) {
				onBackPressed();
			}
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		homeAsUpEnabled = enabled;
		// Updates the flag and the action bar together so that both stay in agreement.
		getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
	}

	public RESTInterface getRestInterface() {
		// The cast requires the manifest's application class to be SEFApplication. All activities
		// share its single lazily created REST interface.
		SEFApplication sefApplication = (SEFApplication) getApplicationContext();
		return sefApplication.getRestInterface();
	}
	
	protected ServiceLocator getServiceLocator() {
		// A new locator is created on each call, so it holds no state between requests.
		return new ServiceLocator();
	}

	protected void setText(int resId, String text) {
		TextView tv = (TextView) findViewById(resId);
		tv.setText(text);
	}

	protected void setText(View v, int resId, String text) {
		TextView tv = (TextView) v.findViewById(resId);
		tv.setText(text);
	}

	protected String getEditText(int resId) {
		EditText et = (EditText) findViewById(resId);
		return et.getText().toString();
	}

	/**
	 * Swaps the home icon and title for the custom done/cancel bar and forwards each button tap to
	 * the listener.
	 */
	protected void showDoneCancel(final OnDoneListener listener) {
		getSupportActionBar().setCustomView(R.layout.actionbar_done_cancel);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().getCustomView().findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDone();
			}
		});
		getSupportActionBar().getCustomView().findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCancel();
			}
		});
	}

	protected void setLoadingIndicator(boolean loading) {
		// While loading, the custom bar is hidden and the spinner shown. Passing false shows the
		// custom view again.
		getSupportActionBar().setDisplayShowCustomEnabled(!loading);
		setProgressBarIndeterminateVisibility(loading);
	}

}
