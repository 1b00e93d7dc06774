/*
 * Lists downloader failures as ErrorCode values, each pairing a numeric code with the name of a
 * string resource that holds its user-facing message. Several entries share one resource name, so
 * the shown message alone cannot tell them apart; only the code or the constant name can.
 */
package jp.co.telteno.android.bsreader.download.error2;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

public enum DownloaderError implements ErrorCode {
	/**
	 * Codes run from 4002 to 4018 in declaration order, and the five parameter entries all map to
	 * the same launch-parameter message.
	 */
	PARAM_CPID_DOWNLOADER(4002, "STR_LAUNCH_PARAM_ERROR"),
	PARAM_NAME_DOWNLOADER(4003, "STR_LAUNCH_PARAM_ERROR"),
	PARAM_KEY_DOWNLOADER(4004, "STR_LAUNCH_PARAM_ERROR"),
	PARAM_VU_DOWNLOADER(4005, "STR_LAUNCH_PARAM_ERROR"),
	PARAM_CGI_DOWNLOADER(4006, "STR_LAUNCH_PARAM_ERROR"),
	UNSUPPORTED_ENCODING_DOWNLOADER(4007, "STR_INTERNAL_ERROR"),
	CLIENT_PROTOCOL_DOWNLOADER(4008, "STR_INTERNAL_CONNECTION_ERROR"),
	CONNECTING_IO_DOWNLOADER(4009, "STR_CONNECTION_ERROR"),
	CONNECTING_NULL_DOWNLOADER(4010, "STR_CONNECTION_ERROR"),
	ILLEGAL_STATE_DOWNLOADER(4011, "STR_CONNECTION_ERROR"),
	CONNECTED_IO_DOWNLOADER(4012, "STR_CONNECTION_ERROR"),
	HTTP_STATUS_DOWNLOADER(4013, "STR_CONNECTION_ERROR"),
	CONNECTED_NULL_DOWNLOADER(4014, "STR_CONNECTION_ERROR"),
	READING_IO_DOWNLOADER(4015, "STR_CONNECTION_ERROR"),
	READING_NULL_DOWNLOADER(4016, "STR_CONNECTION_ERROR"),
	READED_NULL_DOWNLOADER(4017, "STR_CONNECTION_ERROR"),
	CONNECTION_TIMEOUT_DOWNLOADER(4018, "STR_CONNECTION_TIMEOUT_ERROR"),
	/**
	 * Uses Integer.MAX_VALUE with the success message, so its code lies outside the 4002 to 4018
	 * range of the failure entries.
	 */
	TERMINATE(Integer.MAX_VALUE, "STR_SUCCESS"),
	;
	
	/**
	 * Boxed from the constructor's int argument, so getCode never returns null.
	 */
	private Integer code;
	private String resourceName;
	
	private DownloaderError(int aCode, String aResource) {
		this.code = aCode;
		this.resourceName = aResource;
	}

	@Override
	public Integer getCode() {
		return this.code;
	}

	@Override
	public String getResourceName() {
		return this.resourceName;
	}

	@Override
	public String getName() {
		// Returns the constant's declared name, for example HTTP_STATUS_DOWNLOADER.
		return this.name();
	}
}
