/*
 * Checked exception that carries a numeric error code and a message chosen by locale. The int
 * constructor resolves its text through ErrorMessages.getMessageForCode, so an unknown code gets
 * that method's fallback text.
 */
package jp.co.telteno.android.bsreader.error;

import jp.co.telteno.android.bsreader.dialog.HeaderTables;

public class StoryException extends Exception implements HeaderTables {
	private int code = 0;
	/**
	 * エラーIDに対応するメッセージを持つ例外.
	 * @param errorId エラーID
	 */
	public StoryException(int errorId) {
		this(errorId, ErrorMessages.getMessageForCode(errorId));
	}
	public StoryException(int errorId, String message) {
		super(message);
		code = errorId;
	}
	public StoryException(ErrorCode errCode){
		this(errCode.getCode(), ErrorMessages.getMessage(errCode));
	}
	public int getCode() {
		return code;
	}
}
