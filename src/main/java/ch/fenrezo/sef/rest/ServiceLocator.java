/*
 * Builds the absolute URLs of the app's server endpoints. Most getters append a fixed path to a
 * base made of a scheme, AppInfo.SUBDOMAIN and the DOMAIN suffix, so changing either constant
 * moves every such endpoint at once. The server-info and availability URLs are fixed strings that
 * ignore the subdomain. No state is kept, so any instance returns the same values and the calls
 * need no order.
 */
package ch.fenrezo.sef.rest;

import ch.fenrezo.sef.AppInfo;

/**
 * ServiceLocator class providing the required service URIs which should not be hard-coded within the different service handler classes.
 */
public class ServiceLocator {

	/**
	 * Starts with a dot so that appending it to the subdomain forms a full host name; the
	 * subdomain must not end with a dot of its own.
	 */
	private final static String DOMAIN = ".conference-host.example";

	/**
	 * Base for almost every endpoint; it has no trailing slash, which is why each appended path
	 * begins with one.
	 */
	private String getUriBaseHttps () {
		return "https://" + AppInfo.SUBDOMAIN + DOMAIN;
	}

	/**
	 * Same host as the HTTPS base but with the http scheme; only the voting page uses it.
	 */
	private String getUriBaseHttp () {
		return "http://" + AppInfo.SUBDOMAIN + DOMAIN;
	}

	public String getServerInfo() {
		return "https://configuration-bucket.example/env.json";
	}

	public String getRegistration() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/registration").toString();
	}

	public String getVerification() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/registration/verification").toString();
	}

	public String getLoginTest() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/logintest").toString();
	}

	public String getResetPassword() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/registration/resetpassword").toString();
	}

	public String getSefInfos() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/sefinfos").toString();
	}

	public String getPushRegistration() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/pushregistration").toString();
	}

	public String getSefContacts() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/contacts").toString();
	}

	/**
	 * Appends the cardcode in decimal, e.g. cardcode 123 gives the base followed by
	 * /sef/contacts/123.
	 */
	public String getSefContact(long cardcode) {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/contacts/").append(cardcode).toString();
	}

	public String getNetworkingMessages() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/messages").toString();
	}

	public String getChangePassword() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/profile/password").toString();
	}

	public String getProfile() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/profile").toString();
	}

	public String getProfilePrivacy() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/profile/privacy").toString();
	}

	public String getFilters() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/filters/contacts").toString();
	}

	public String getPutProfilePicture() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/profile/picture").toString();
	}

	/**
	 * Built on the http base; the part after the hash is a fragment carrying a resultOnly flag,
	 * read by the page rather than sent to the server as path.
	 */
	public String getVotingUrl() {
		return new StringBuilder().append(getUriBaseHttp()).append("/sef/vote-ui/#/?resultOnly").toString();
	}

	public String getSendMessage() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/messages/send").toString();
	}

	public String getAgendaEvent() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/calendar").toString();
	}

	public String getAcceptAppointmentFromMessage() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/calendar/acceptAppointmentFromMessage").toString();
	}

	/**
	 * Ends in /profilepicture, while getSefContactBase64Picture for the same cardcode ends in
	 * /picture; the two are separate endpoints.
	 */
	public String getSefContactPicture(long cardcode) {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/contacts/").append(cardcode).append("/profilepicture").toString();
	}

	public String getSefContactBase64Picture(long cardcode) {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/contacts/").append(cardcode).append("/picture").toString();
	}

	/**
	 * Static, unlike the other getters, so it needs no instance; like getServerInfo it does not
	 * depend on the subdomain.
	 */
	public static String getServerAvailabilityCheckUrl() {
		return  "http://configuration-bucket.example/Availability.txt";
	}

	public String getBeacons() {
		return new StringBuilder().append(getUriBaseHttps()).append("/sef/beacons").toString();
	}
}
