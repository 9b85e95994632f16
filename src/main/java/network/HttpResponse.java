/*
 * Result holder filled by NetworkRequester: status, message, raw body, headers, or a captured
 * error instead of a thrown one.
 */
package network;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpResponse {
	public int statusCode;
	public String message;
	public byte[] body;
	public RuntimeException error;
	public Map headers = new LinkedHashMap();

	public String getHeader(String headerName) {
		return (String) headers.get(headerName);
	}

	@Override
	public String toString() {
		// Decodes the body as UTF-8; a null or empty body yields an empty string.
		return body != null && body.length > 0 ? new String(body, StandardCharsets.UTF_8): "";
	}
}
