/*
 * Displays a single URL, passed as a fragment argument, in an HTML5WebView. Unless the fragment is
 * flagged as voting, it adds a share action that sends that URL as plain text. On resume it turns
 * on up navigation. On stop it halts loading, leaves any fullscreen custom view and pauses the
 * WebView.
 */
package ch.fenrezo.sef;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ch.fenrezo.sef.util.Tracking;

public class SEFFragmentWebView extends SEFFragment {

	/**
	 * Argument keys that callers such as ProgramFragment use when building the fragment's Bundle.
	 */
	public static final String	PARAM_NAME_URL	= "Url";
	public static final String	PARAM_NAME_IS_VOTING	= "Voting";

	private HTML5WebView		webView;

	/**
	 * Stays null when no URL argument is given. That null is then what gets loaded and shared.
	 */
	private String				url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			String paramUrl = getArguments().getString(PARAM_NAME_URL);
			if (paramUrl != null) {
				this.url = paramUrl;
			}
		}
		// A missing argument or flag means not voting. Only non-voting instances request an
		// options menu and so get the share action.
		boolean isVotingFragment = getArguments() != null && getArguments().getBoolean(PARAM_NAME_IS_VOTING, false);
		if (!isVotingFragment) {
			Tracking.log(Tracking.VOTING_UEBERSICHT);
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after super.onResume, which turned up navigation off, so this screen ends up with
		// it on.
		getSEFActivity().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the activity's items first and then appends the share item from
		// R.menu.webview_share.
		getActivity().onCreateOptionsMenu(menu);
		inflater.inflate(R.menu.webview_share, menu);
		MenuItem item = menu.findItem(R.id.action_share);
		ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// Shares the URL the fragment was opened with, not the page the user may have navigated to
		// since.
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		shareIntent.setType("text/plain");
		shareActionProvider.setShareIntent(shareIntent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new web view is created every time the view is rebuilt, and loading starts
		// immediately.
		webView = new HTML5WebView(getActivity());
		webView.loadUrl(url);
		return webView.getLayout();
	}

	/**
	 * Stops the current load before stepping back in history, then leaves fullscreen video if it
	 * is showing.
	 */
	public void goBack() {
		webView.stopLoading();
		webView.goBack();
		if (webView.inCustomView()) {
			webView.hideCustomView();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		webView.stopLoading();
		if (webView.inCustomView()) {
			webView.hideCustomView();
		}
		try {
			// Calls WebView.onPause by reflection. Any exception is ignored, so onStop always
			// completes.
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
		} catch (Exception e) {
		}
	}

}
