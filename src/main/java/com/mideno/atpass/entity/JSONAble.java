package com.mideno.atpass.entity;

/**
 * Provide capability to transform the object to and from JSON string.
 * 
 **/
public interface JSONAble {

	/**
	 * Render the object as JSON string.
	 * 
	 * @return JSON string.
	 */
	String toJSON();

	/**
	 * Render the object from JSON string.
	 * 
	 * @param jsonString
	 *            JSON string.
	 */
	void fromJSON(String jsonString);
}
