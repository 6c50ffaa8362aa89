package ch.fenrezo.sef;

/**
 * Build-specific settings of this conference app: backend host label, event code and the
 * resources that carry the event's name and look.
 */
public class AppInfo {

	/** Host label of the backend, e.g. "sef" gives https://sef.conference-host.example. */
	public static final String	SUBDOMAIN				= "sef";

	/** Event code (three letters) and year (two digits), as listed in the backend's env.json. */
	public static final String	EVENT_NAME				= "sef15";

	/** Analytics key; like the GCM sender id, the real key is filled in for a release build. */
	public static final String	FLURRY_AGENT_SESSION	= "YOUR_FLURRY_API_KEY";

	public static final int		APP_NAME_RESID			= R.string.app_name;

	public static final int		SPLASH_SCREEN_LOGO		= R.drawable.logo;

	public static final int		MEETING_LOCATION_RESID	= R.string.meeting_location;
}
