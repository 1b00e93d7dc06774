package jp.co.telteno.android.bsreader.exception;

/**
 * 原因となる例外を持つ例外
 *
 *
 */
public class CauseException extends CodedException {
    /**
     * 原因となる例外とエラーコードを指定して初期化
     * @param aCause 原因となる例外
     * @param aCode エラーコード
     */
	public CauseException(Throwable aCause, ErrorCode aCode) {
		// The message stays null. The cause is passed to Exception for getCause and stack traces.
		super(aCause, aCode);
	}
	
    /**
     * エラーコードを指定して初期化
     * @param aCode エラーコード
     */
	public CauseException(ErrorCode aCode) {
		super(aCode);
	}
}
