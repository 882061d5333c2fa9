package it.torralin.hb.RSASecurIDManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error that the plug-in sends back to the web view: {"code": code}.
 */
public class TorralinError extends Exception {

	private final String code;

	public TorralinError(String code) {
		super(code);
		this.code = code;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
		} catch (JSONException e) {
			// a String value is always accepted
		}
		return json;
	}
}
