package jp.co.telteno.android.bsreader.exception;

/**
 * {@link ErrorCode}のみを持つ例外
 *
 *
 */
public class CodeException extends CodedException {
    /**
     * エラーコードを指定して初期化します
     * @param aCode {@link ErrorCode}
     */
	public CodeException(ErrorCode aCode) {
		// Message and cause are both null, and only the code is kept.
		super(aCode);
	}
}
