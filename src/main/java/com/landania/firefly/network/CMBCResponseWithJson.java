package com.landania.firefly.network;

import org.json.JSONObject;

/**
 * Response carrying a parsed JSONObject, its raw string and a string error code next to the base
 * fields.
 */
public class CMBCResponseWithJson extends CMBCResponseBase {

	private JSONObject jsonResult = null;

	private String jsonStr;

	private String errorCodeStr;

	public CMBCResponseWithJson() {
	}

	/**
	 * The copy shares the same JSONObject instance, so changes made through either response are
	 * seen by both.
	 */
	public CMBCResponseWithJson(CMBCResponseWithJson response) {
		super(response);
		jsonResult = response.getJsonResult();
		jsonStr = response.getJsonStr();
		errorCodeStr = response.getErrorCodeStr();
	}

	public String getJsonStr() {
		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}

	public JSONObject getJsonResult() {
		return jsonResult;
	}

	public void setJsonResult(JSONObject jsonResult) {
		this.jsonResult = jsonResult;
	}

	public void setErrorCodeStr(String errorCodeStr) {
		this.errorCodeStr = errorCodeStr;
	}

	public String getErrorCodeStr() {
		return errorCodeStr;
	}

}
