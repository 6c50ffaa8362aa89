/*
 * Base fragment for screens hosted in a SEFActivity. It hides the action bar's custom view on
 * creation and resets the title and up button on each resume. It forwards REST and service locator
 * access to the activity and swaps fragments in the main content container with back-stack
 * support.
 */
package ch.fenrezo.sef;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.fenrezo.sef.rest.RESTInterface;
import ch.fenrezo.sef.rest.ServiceLocator;

public class SEFFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar may be absent, so the custom view is only hidden when there is one.
		if (getSEFActivity().getSupportActionBar() != null) {
			getSEFActivity().getSupportActionBar().setDisplayShowCustomEnabled(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.app_title);
		// Resets up navigation on every resume. Subclasses that need it, such as the web view,
		// turn it back on after calling super.
		getSEFActivity().setDisplayHomeAsUpEnabled(false);
	}
	

	public RESTInterface getRestInterface() {
		return getSEFActivity().getRestInterface();
	}

	public ServiceLocator getServiceLocator() {
		return getSEFActivity().getServiceLocator();
	}

	protected SEFActivity getSEFActivity() {
		// The cast means this fragment and its subclasses may only be attached to a SEFActivity.
		return (SEFActivity) getActivity();
	}

	protected void setTitle(int resId) {
		setTitle(getString(resId));
	}

	protected void setTitle(String title) {
		getSEFActivity().getSupportActionBar().setTitle(title);
	}
	
	protected void replaceFragment(Fragment fragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// The container id comes from MainActivity. Adding to the back stack under no name lets
		// Back restore the replaced fragment.
		transaction.replace(MainActivity.getContentViewCompat(), fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}


	protected void setText(View v, int resId, String text) {
		TextView tv = (TextView) v.findViewById(resId);
		tv.setText(text);
	}

	protected String getEditText(View v, int resId) {
		EditText et = (EditText) v.findViewById(resId);
		return et.getText().toString();
	}
	
}
