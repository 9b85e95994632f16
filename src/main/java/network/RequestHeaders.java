/*
 * Chainable collector of name/value pairs; null values are stored as empty strings.
 */
package network;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {
	private final Map headers = new HashMap();
	public Map getHeaders() {return headers;}
	public RequestHeaders addHeader(String headerName, String headerValue) {
		if (headerValue == null) {
			headerValue = "";
		}
		headers.put(headerName, headerValue);
		return this;
	}
}
