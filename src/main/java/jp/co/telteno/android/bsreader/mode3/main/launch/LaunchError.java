/*
 * Enumerates the launch error codes, each pairing a numeric code with the name of a message string
 * resource, and exposes both, plus the constant's own name, through the ErrorCode getters.
 */
package jp.co.telteno.android.bsreader.mode3.main.launch;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

public enum LaunchError implements ErrorCode {

	FAILSTART_CALLACTIVITY(5100, "STR_CANNOT_LAUNCH_VIEWER"),

	PARAM_CALLACTIVITY(5101, "STR_LAUNCH_PARAM_ERROR"),

	/** 認証画面でのエラー */
	AUTH_CALLACTIVITY(5102, "STR_LAUNCH_AUTH_ERROR"),
	
	/**
	 * END carries Integer.MAX_VALUE, far above the 5100-range codes of the other constants, and
	 * names the success message resource.
	 */
	END(Integer.MAX_VALUE, "STR_SUCCESS"),

	;

	/** エラーコード */
	private Integer code = null;

	/** エラーにぶら下がるリソース */
	private String resourceName = null;

	/**
	 * コンストラクタ
	 * @param code
	 */
	private LaunchError(int code, String txtId) {
		// The code is boxed once here, so getCode hands back the same Integer object on every
		// call.
		this.code = Integer.valueOf( code );
		this.resourceName = txtId;
	}

	/** {@inheritDoc} ]*/
	@Override
	public Integer getCode() {
		return code;
	}

	/** {@inheritDoc} ]*/
	@Override
	public String getResourceName() {
		return resourceName;
	}

	/** {@inheritDoc} ]*/
	@Override
	public String getName() {
		// Returns the declared identifier, for example "AUTH_CALLACTIVITY" for that constant.
		return name();
	}

}
