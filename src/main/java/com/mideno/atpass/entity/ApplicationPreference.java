package com.mideno.atpass.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object represents the application general preference.
 */
public class ApplicationPreference implements JSONAble {
	/**
	 * These defaults stay in force until fromJSON succeeds.
	 */
	private boolean isFirstStart = true;
	private boolean isPinEnabled = false;
	private String defaultTDS;
	private String lang = "en-US";
	
	/* (non-Javadoc)
	 * @see com.mideno.atpass.entity.JSONAble#toJSON()
	 */
	@Override
	public String toJSON() {
		JSONObject o = new JSONObject();
		try {
			o.put("isFirstStart", isFirstStart);
			o.put("isPinEnabled", isPinEnabled);
			// JSONObject drops a key whose value is null. A null defaultTDS is therefore omitted,
			// and fromJSON reads it back as null.
			o.put("defaultTDS", defaultTDS);
			o.put("lang", lang);
		} catch (JSONException e) {			
			e.printStackTrace();
			return null;
		}
		return o.toString();
	}

	/* (non-Javadoc)
	 * @see com.mideno.atpass.entity.JSONAble#fromJSON(java.lang.String)
	 */
	@Override
	public void fromJSON(String jsonString) {
		// Null input leaves every field unchanged.
		if(jsonString != null){
			try {
				JSONObject o = new JSONObject(jsonString);
				isFirstStart = o.getBoolean("isFirstStart");
				isPinEnabled = o.getBoolean("isPinEnabled");
				defaultTDS = o.optString("defaultTDS", null);
				lang = o.getString("lang");
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}
	@Override
	public String toString() {
		return "isFirstStart=" + isFirstStart + ", isPinEnabled=" + isPinEnabled + ", defaultTDS=" + defaultTDS + ", lang="
				+ lang;
	}
}
