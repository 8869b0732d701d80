/*
 * Map fetch callback that receives the parsed JSON on success, or else the exception with a
 * message.
 */
package com.elderex.indoorlocation;

import org.json.JSONObject;

public interface MapFetchRequestListener {
	void finishedMapFetching(JSONObject mapJson);
	void mapFetchingError(Exception e, String message);
}
