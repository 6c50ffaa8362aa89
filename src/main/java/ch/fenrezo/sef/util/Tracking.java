package ch.fenrezo.sef.util;

import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * This enum holds all the events which should get tracked from our app.
 * All events get dispatched to flurry and logcat.
 */
public enum Tracking {

	/* -- User Actions
	 * -------------------------------------------------------------------------------------------*/

	PASSWORT_ANGEFORDERT("Passwort neu angefordert"),
	TEILNEHMER_REGISTRIERUNG("Teilnehmer Registrierungsprozess"),
	TEILNEHMER_REGISTRIERT("Teilnehmer registriert"),
	GAST_REGISTRIERT("Neuer Gast-Nutzer registriert"),
	ANMELDUNG_ERFOLGREICH("Anmeldung erfolgreich"),
	PROGRAMM_UEBERSICHT("Programm \u00dcbersicht"),
	TEILNEHMER_UEBERSICHT("Teilnehmer \u00dcbersicht"),
	NACHRICHTEN_UEBERSICHT("Nachrichten \u00dcbersicht"),
	VOTING_UEBERSICHT("Voting \u00dcbersicht"),
	AUFRUF_FILTER("Aufruf Filter"),
	AUFRUF_PROGRAMM_SEITE("Aufruf SEF-Programm: "),
	AUFRUF_MONEYHOUSE("Aufruf Moneyhouse"),
	MEIN_PROFIL("Mein Profil"),
	PASSWORT_GEAENDERT("\u00c4nderung des Passwortes erfolgreich"),
	PROFILBILD_GEAENDERT("\u00c4nderung Profilbild erfolgreich"),
	MEINE_AGENDA("Meine Agenda"),
	ANRUF_STARTEN("Start Telefonanruf"),
	KONTAKT_SPEICHERN("Adressbuch\u00fcbernahme"),
	PUSH_EMPFANGEN("Pushnachricht empfangen"),
	NACHRICHT_DETAILS("Nachrichtendetail"),
	TEILNEHMER_DETAILS("Teilnehmerdetail"),

	/* -- Technical Errors
	 * -------------------------------------------------------------------------------------------*/

	FEHLER_PROFILBILD_SPEICHERN("Fehler Profilbild speichern");

	// --- Fields ---------------------------------------------------------------------------------

	private String event;

	// --- Constructor ----------------------------------------------------------------------------

	Tracking(String event) {
		this.event = event;
	}
	// --- Methods --------------------------------------------------------------------------------

	/**
	 * Returns the logging event string for the given tracking event.
	 *
	 * @return log string
	 */
	public String getEvent() {
		return this.event;
	}

	/**
	 * Logs the given tracking event.
	 *
	 * @param tracking to log
	 */
	public static void log(Tracking tracking){
		log(tracking.getEvent());
	}

	/**
	 * Logs the given tracking event with the additional information.
	 *
	 * @param tracking to log
	 * @param additionalInfo to log
	 */
	public static void log(Tracking tracking, String additionalInfo) {
		log(tracking.getEvent() + additionalInfo);
	}

	private static void log(String event){
		String name = "Tracking";
		Log.i(name, event);
		FlurryAgent.logEvent(event);
	}
}
