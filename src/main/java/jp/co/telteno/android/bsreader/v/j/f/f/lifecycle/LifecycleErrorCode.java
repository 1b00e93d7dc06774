/*
 * Lifecycle error codes 2400 to 2407, each mapped to the resource name STR_INTERNAL_ERROR and
 * exposed as code, resource name and constant name through ErrorCode.
 */
package jp.co.telteno.android.bsreader.v.j.f.f.lifecycle;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

public enum LifecycleErrorCode implements ErrorCode {
	PARAM_LIFECYCLE(2400, "STR_INTERNAL_ERROR"),
	PARAM_VKEY_LIFECYCLE(2401, "STR_INTERNAL_ERROR"),

	PARAM_ACTIONINFO_LIFECYCLE(2402, "STR_INTERNAL_ERROR"),
	PARAM_ACTIVITYRESULT_LIFECYCLE(2403, "STR_INTERNAL_ERROR"),
	PARAM_ORIENTATION_LIFECYCLE(2404, "STR_INTERNAL_ERROR"),
	VKEY_NONE_LIFECYCLE(2405, "STR_INTERNAL_ERROR"),

	PARAM_CONFIG_LIFECYCLE(2406, "STR_INTERNAL_ERROR"),
	PARAM_CONTROLLER_LIFECYCLE(2407, "STR_INTERNAL_ERROR");

	private Integer code;
	private String message;

	LifecycleErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public Integer getCode() {
		return code;
	}

	@Override
	public String getResourceName() {
		return message;
	}
	
	@Override
	public String getName() {
		// Returns the constant's own name, such as PARAM_LIFECYCLE, not the resource name.
		return name();
	}
}
