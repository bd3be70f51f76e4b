/*
 * Holds the PIN retry count and the time of the next allowed retry, and converts both to and from
 * JSON. The retry time is stored under "nextRetry" as epoch milliseconds, and the count under
 * "retryCount".
 */
package com.mideno.atpass.entity;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object stores the information to challenge the PIN input: the retry count and the time of the next allowed retry.
 * 
 */
public class PinInputChallenge implements JSONAble {
	private Calendar nextRetryTime;
	private int retryCount;

	public Calendar getNextRetryTime() {
		return nextRetryTime;
	}

	public void setNextRetryTime(Calendar nextRetryTime) {
		this.nextRetryTime = nextRetryTime;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	/* (non-Javadoc)
	 * @see com.mideno.atpass.entity.JSONAble#toJSON()
	 */
	@Override
	public String toJSON() {
		JSONObject json = new JSONObject();
		try {
			if(nextRetryTime != null){
				// Stored as milliseconds since the epoch; the key is omitted when the time is
				// null.
				json.put("nextRetry", nextRetryTime.getTime().getTime());
			}
			json.put("retryCount", retryCount);
			return json.toString();
		} catch (JSONException e) {			
			e.printStackTrace();
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.mideno.atpass.entity.JSONAble#fromJSON(java.lang.String)
	 */
	@Override
	public void fromJSON(String jsonString) {
		if(jsonString != null){
			try {
				JSONObject json = new JSONObject(jsonString);
				// A missing or null "nextRetry" leaves the current value unchanged; a present one
				// becomes a Calendar in the default time zone.
				if(json.has("nextRetry") && !json.isNull("nextRetry")){
					long time = json.getLong("nextRetry");
					nextRetryTime = Calendar.getInstance();
					nextRetryTime.setTime(new Date(time));
				}
				if(json.has("retryCount")){
					// Keys are applied one by one, so a failure on "retryCount" still keeps the
					// time already read.
					retryCount = json.getInt("retryCount");
				}
			} catch (JSONException e) {				
				// Malformed JSON is only logged, and the object keeps its previous state.
				e.printStackTrace();
			}
		}
	}
	@Override
	public String toString() {
		return "nextRetryTime=" + nextRetryTime + ", retryCount=" + retryCount;
	}

}
