/*
 * Checked CodedException built from a message and an error code, with no cause.
 */
package jp.co.telteno.android.bsreader.exception;

/**
 * メッセージとエラーコードを持つ例外
 *
 */
public class ReaderException extends CodedException {
	public ReaderException(String aMessage, ErrorCode aCode) {
		super(aMessage, aCode);
	}
}
