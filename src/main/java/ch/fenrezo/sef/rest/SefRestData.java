package ch.fenrezo.sef.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * This class is used as wrapper for REST method bodies to send a String or a byte array.
 * Additionally it provides the possibility to serialize objects (with help of GSON) as json String.
 *
 * <b>Note</b>: The two possible types of data
 * should not be confused:
 * 1) JSON String:  String:                 "{\"hallo\"}"
 * 2) bytes data:   byte-array, e.g.:       "hallo".getBytes()
 */
public class SefRestData {

	/** Used, when the client send strings */
	private String stringData;

	/** Used, when the client send a byte array */
	private byte[] byteData;

	/** Tells if data are Strings or a byte array */
	private Boolean isString;

	public SefRestData(Object data) {
		processValue(data);
	}

	public String getString() {
		return stringData;
	}

	public byte[] getByteArray() {
		return byteData;
	}

	public Boolean isString() {
		return isString;
	}

	/**
	 * Sets the SefRestData to the correct instance field and figures out whether the data object is a String, a byte array or any other object.
	 *
	 * @param data the data
	 */
	private void processValue(Object data) {
		if (data instanceof String) {
			stringData = (String) data;
			isString = true;
		} else if (data instanceof byte[]) {
			byteData = (byte[]) data;
			isString = false;
		} else {
			// Use Gson to create a JSON String
			Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss z")
				.create();
			stringData = gson.toJson(data);
			isString = true;
		}
	}
}
