package com.mideno.atpass.entity;

import com.mideno.atpass.Constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object describes the application a token belongs to, as the TDS sends it.
 */
public class ApplicationInfo implements JSONAble {
	private static final String NODENAME_DOWNLOADTIME = "downloadtime";
	private static final String NODENAME_APP = "app";

	private String displayName;
	private String description;
	private String version;
	/**
	 * Milliseconds since the epoch.
	 */
	private long downloadDateTime;
	private int app;
	/**
	 * Not part of the JSON: TokensManager keeps the logo in its own "<uuid>.PNG" file.
	 */
	private byte[] logoData;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getDownloadDateTime() {
		return downloadDateTime;
	}

	public void setDownloadDateTime(long downloadDateTime) {
		this.downloadDateTime = downloadDateTime;
	}

	public int getApp() {
		return app;
	}

	public void setApp(int app) {
		this.app = app;
	}

	public byte[] getLogoData() {
		return logoData;
	}

	public void setLogoData(byte[] logoData) {
		this.logoData = logoData;
	}

	/* (non-Javadoc)
	 * @see com.mideno.atpass.entity.JSONAble#toJSON()
	 */
	@Override
	public String toJSON() {
		JSONObject o = new JSONObject();
		try {
			o.put(Constant.APPINFO_NODENAME_DISPLAYNAME, displayName);
			o.put(Constant.APPINFO_NODENAME_DESCRIPTION, description);
			o.put(Constant.APPINFO_NODENAME_VERSION, version);
			o.put(NODENAME_DOWNLOADTIME, downloadDateTime);
			o.put(NODENAME_APP, app);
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
		if (jsonString != null) {
			try {
				// A null field is left out by toJSON, so it reads back as null.
				JSONObject o = new JSONObject(jsonString);
				displayName = o.optString(Constant.APPINFO_NODENAME_DISPLAYNAME, null);
				description = o.optString(Constant.APPINFO_NODENAME_DESCRIPTION, null);
				version = o.optString(Constant.APPINFO_NODENAME_VERSION, null);
				downloadDateTime = o.getLong(NODENAME_DOWNLOADTIME);
				app = o.getInt(NODENAME_APP);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
