/*
 * English counterparts of ErrorCode. ErrorMessages looks them up by constant name, so a name must
 * match an ErrorCode constant to be found, and a missing name falls back to the Japanese text.
 * Each constant carries one message, or two for option labels, and unlike ErrorCode none keeps a
 * numeric code.
 */
package jp.co.telteno.android.bsreader.error;

public enum EnglishErrorCode {
	ERROR_TITLE("Error"),
	ERRCODE_FILENOTHING(2, "File size is zero or there is no file"),
	ERRCODE_CONTENTSSIZEOVER(3, "This story contains too many files"),
	ERRCODE_LOADCONNECT(4, "Error occurred while loading data"),
	ERRCODE_FILEVERSION(5, "Current version cannot read this story. Please update to the latest version."),
	ERRCODE_TERMINAL(6, "Current device cannot read this story."),
	ERRCODE_DATASIZE(7, "This story contains too much data"),
	ERRCODE_SERVERERRMSG(11, ""),
	ERRCODE_PARAMETER(14, "起動引数が不正です｡\n起動用HTMLを確認して下さい｡"),
	ERRCODE_DL(17, "Error occurred while loading data"),
	ERRCODE_SESSIONSIZE(18, "Session size is error"),
	ERRCODE_SESSIONHEADER(19, "Session header is error"),
	ERRCODE_ILLEGALCONTENTSSIZE(21, "Incorrect content size info"),
	ERRCODE_SETUPVIEW(22, "Error occurred while creating view"),
	ERRCODE_DBFAILED(23, "Connection error"),
	ERRCODE_VIEWERMODE(24, "This story contains unsupported file format"),
	ERRCODE_DISPSIZE(28, "Error occurred while reading device size"),
	ERRCODE_CREATEIMAGE(29, "Error occurred while creating images"),
	ERRCODE_VUKEY(30, "配信エラー。\nコンテンツの配信ｻｲﾄにお問い合わせください。"),
	ERRCODE_AUTHORIZE(200, "An authorization error occurred.\nPlease contact to the contents provider."),
	RETRYEND_TITLESTR(101, "Error occurred while loading data"),
	RETRYEND_OPTSTR("End Application"),
	RETRYCANCEL_TITLESTR(102, "Close connection"),
	RETRYCANCEL_OPTSTR("Try connection", "After try connection"),
	TOAST_DL_ERROR(300, "Communication error occurred.");

	/**
	 * Starts with one slot; the two-string constructor replaces it with a two-slot array.
	 */
	private String[] messages = new String[1];
	
	/**
	 * The number is accepted but not stored, so numeric codes come only from ErrorCode.
	 */
	EnglishErrorCode(int index, String msg) {
		messages[0] = msg;
	}
	EnglishErrorCode(String msg) {
		messages[0] = msg;
	}
	EnglishErrorCode(String msg1, String msg2) {
		messages = new String[2];
		messages[0] = msg1;
		messages[1] = msg2;
	}
	public String getMessage() {
		return messages[0];
	}
	/**
	 * Returns the stored array itself rather than a copy.
	 */
	public String[] getMessages() {
		return messages;
	}
	
}
