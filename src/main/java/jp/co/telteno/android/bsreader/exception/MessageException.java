package jp.co.telteno.android.bsreader.exception;

/**
 * メッセージをもつ例外
 *
 *
 */
public class MessageException extends CodedException {
	/**
	 *  メッセージ文字列とエラーコードを指定して初期化
	 * @param aMessage メッセージ
	 * @param aCode エラーコード
	 */
	public MessageException(String aMessage, ErrorCode aCode) {
		// No cause is stored. A null code becomes CommonError.FATAL_ERROR in the parent.
		super(aMessage, aCode);
	}

	/**
	 *  エラーコードを指定して初期化
	 * @param aCode エラーコード
	 */
	public MessageException(ErrorCode aCode) {
		super(aCode);
	}
}
