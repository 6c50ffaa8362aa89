package ch.fenrezo.sef;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Web view for HTML5 pages. It sits in a frame that also takes the full-screen custom view a page
 * may show (e.g. a video), see getLayout.
 */
public class HTML5WebView extends WebView {

	private FrameLayout layout;

	private View customView;

	private WebChromeClient.CustomViewCallback customViewCallback;

	public HTML5WebView(Context context) {
		super(context);
		layout = new FrameLayout(context);
		layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}
				customView = view;
				customViewCallback = callback;
				setVisibility(View.GONE);
				layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			@Override
			public void onHideCustomView() {
				hideCustomView();
			}
		});
	}

	/**
	 * The view to show: the frame holding this web view.
	 */
	public View getLayout() {
		return layout;
	}

	public boolean inCustomView() {
		return customView != null;
	}

	public void hideCustomView() {
		if (customView != null) {
			layout.removeView(customView);
			customView = null;
			setVisibility(View.VISIBLE);
			customViewCallback.onCustomViewHidden();
		}
	}
}
