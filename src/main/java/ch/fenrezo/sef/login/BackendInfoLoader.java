/*
 * Fetches the server-info JSON on a background thread and turns it into one of four start-up
 * actions for the app's event. doInBackground sends a single GET, passes the parsed object to
 * getBackendInfoAction, and falls back to Start when the status is 300 or higher, the body is
 * missing, or any exception is thrown. onPostExecute then hands the result to the listener on the
 * UI thread. The offline and newversion lists are matched by exact name, while the available list
 * is compared by three-character prefix and year.
 */
package ch.fenrezo.sef.login;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.fenrezo.sef.AppInfo;
import ch.fenrezo.sef.rest.HttpClientUtils;
import ch.fenrezo.sef.rest.ServiceLocator;
import ch.fenrezo.sef.util.SefLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendInfoLoader extends AsyncTask<Void, Void, BackendInfoLoader.BackendInfo>
{

	/**
	 * Result passed to the listener; Start also serves as the fallback, since every failure path
	 * in doInBackground returns it.
	 */
	enum BackendInfo
	{
		UpdateOptional,

		UpdateMandatory,

		OutOfService,

		Start
	}

	interface OnLoadedListener
	{
		void dataLoaded(BackendInfo info);
	}

	private Context context;

	private OnLoadedListener onLoadedListener;

	public BackendInfoLoader(Context context, OnLoadedListener onLoadedListener)
	{
		this.context = context;
		this.onLoadedListener = onLoadedListener;
	}

	@Override
	protected BackendInfo doInBackground(Void... params)
	{

		HttpClient httpClient = null;
		try
		{
			httpClient = HttpClientUtils.createHttpClient(context, 1);
			String url = new ServiceLocator().getServerInfo();
			HttpGet httpGet = new HttpGet(url);

			HttpResponse httpResponse = httpClient.execute(httpGet);

			// Redirects, errors (300 and above) or an empty body skip parsing and reach the Start
			// fallback below.
			if (httpResponse.getStatusLine().getStatusCode() < 300 && httpResponse.getEntity() != null)
			{
				String content = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				Log.i("BackendInfoLoader", content);
				JSONObject json = new JSONObject(content);

				return getBackendInfoAction(json);
			}
		}
		catch (Exception exc)
		{
			SefLog.error("LoadServerInfo", "Error loading backend info", exc);
		}
		finally
		{
			// Runs on success and failure alike, so this one-off client's connections are released
			// even when execute or parsing throws.
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}

		return BackendInfo.Start;
	}

	@Override
	protected void onPostExecute(BackendInfo backendInfoAction)
	{
		onLoadedListener.dataLoaded(backendInfoAction);
	}

	/**
	 * A missing key makes getJSONArray throw, which doInBackground catches, giving Start. Offline
	 * takes priority: an offline event that is also listed in newversion becomes UpdateMandatory,
	 * and without that it becomes OutOfService. Only an event that is not offline is checked for a
	 * newer available backend.
	 */
	private BackendInfo getBackendInfoAction(JSONObject result) throws JSONException
	{

		JSONArray available = result.getJSONArray("available");
		JSONArray newversion = result.getJSONArray("newversion");
		JSONArray offline = result.getJSONArray("offline");

		if (contains(offline, AppInfo.EVENT_NAME))
		{
			if (contains(newversion, AppInfo.EVENT_NAME))
			{
				return BackendInfo.UpdateMandatory;
			}
			else
			{
				return BackendInfo.OutOfService;
			}
		}
		else
		{
			return isUpdateAvailable(available) ? BackendInfo.UpdateOptional : BackendInfo.Start;
		}
	}

	/**
	 * Returns true as soon as one entry shares the event's prefix and has a strictly higher year.
	 * Example: for an event "abc15" (prefix "abc", year 2015), the entry "abc2016" gives 2015 <
	 * 2016, so true; the entry "abc15" itself gives false.
	 */
	private boolean isUpdateAvailable(JSONArray availableBackends) throws JSONException
	{
		String eventName = getEventName(AppInfo.EVENT_NAME);
		int eventYear = getEventYear(AppInfo.EVENT_NAME);

		for (int i = 0; i < availableBackends.length(); i++)
		{
			String backend = availableBackends.getString(i);
			// Uses the same prefix rule as getEventName, so strings of four characters or fewer
			// are compared whole.
			String event = backend.length() > 4 ? backend.substring(0, 3) : backend;

			if (event.equals(eventName))
			{
				int year = getEventYear(backend);
				if (eventYear < year)
				{
					return true;
				}
			}
		}

		return false;
	}

	private String getEventName(String backend)
	{
		return backend.length() > 4 ? backend.substring(0, 3) : backend;
	}

	/**
	 * Takes everything after the first three characters, drops trailing non-digits and widens two
	 * digits to 20xx, e.g. "abc16x" → "16x" → "16" → 2016. Strings of four characters or fewer
	 * give 0. A NumberFormatException from parsing propagates to doInBackground, which then
	 * returns Start.
	 */
	private int getEventYear(String backend)
	{
		if (backend.length() > 4)
		{

			String postfix = backend.substring(3);

			// strip trailing non-digit characters
			while (!Character.isDigit(postfix.charAt(postfix.length() - 1)))
			{
				postfix = postfix.substring(0, postfix.length() - 1);
			}

			if (postfix.length() == 2)
			{
				postfix = "20" + postfix;
			}

			return Integer.parseInt(postfix);
		}

		return 0;
	}

	/**
	 * Exact, case-sensitive match; an empty array gives false.
	 */
	private boolean contains(JSONArray array, String value) throws JSONException
	{
		for (int i = 0; i < array.length(); i++)
		{
			if (array.getString(i).equals(value))
			{
				return true;
			}
		}

		return false;
	}

}
