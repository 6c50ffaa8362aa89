package ch.fenrezo.sef.rest;

/**
 * Wrapper for the REST service's response.
 */
public class RESTResponse {

	/** REST service's response content */
	private String entityContent = "";

	/** REST service's response status code */
	private int statusCode = 0;

	/** Error type if something was wrong with the communication  */
	private RESTServiceError.Type serviceErrorType = RESTServiceError.Type.NO_ERROR;

	public String getEntityContent() {
		return entityContent;
	}

	public void setEntityContent(String entityContent) {
		this.entityContent = entityContent;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public RESTServiceError.Type getServiceErrorType() {
		return serviceErrorType;
	}

	public void setServiceErrorType(RESTServiceError.Type serviceErrorType) {
		this.serviceErrorType = serviceErrorType;
	}
}
