package ch.fenrezo.sef.rest;

import ch.fenrezo.sef.R;

/**
 * This class will be used to give errors back to the listener methods when creating a RESTService request.
 * For better debugging purposes we also return the Response object from the REST service call.
 */
public class RESTServiceError {

	/** Enum to know what error type it is */
	public enum Type {
		SERVER_DOWN,
		NO_NETWORK,
		UNAUTHORIZED,
		OTHER,
		NO_ERROR
	}

	/** The error type */
	private Type type;

	/** The error message */
	private int errorMsg;

	/** The REST service's response object */
	private RESTResponse response;

	// --- Constructor ----------------------------------------------------------------------------

	/**
	 * Constructor for creating a RESTServiceError Object
	 *
	 * @param type the error's type
	 * @param response the REST service's response object
	 */
	public RESTServiceError(Type type, RESTResponse response) {
		this.type = type;
		this.response = response;
		if(type == Type.OTHER) {
			this.errorMsg = R.string.error_communication;
		} else if(type == Type.NO_NETWORK) {
			this.errorMsg = R.string.error_no_network;
		} else if(type == Type.UNAUTHORIZED) {
			this.errorMsg = R.string.error_unauthorized;
		} else if(type == Type.SERVER_DOWN) {
			this.errorMsg = R.string.error_server_down;
		}
	}

	// --- Getter/Setter --------------------------------------------------------------------------

	public Type getType() {
		return type;
	}

	public int getErrorMsg() {
		return errorMsg;
	}

	public RESTResponse getRestResponse() {
		return response;
	}
}
