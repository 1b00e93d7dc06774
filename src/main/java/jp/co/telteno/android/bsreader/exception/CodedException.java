/*
 * Base checked exception that always carries an ErrorCode beside the usual message and cause. The
 * three shorter constructors pass null for the parts they omit and all chain to the full one.
 */
package jp.co.telteno.android.bsreader.exception;


/**
 * {@link ErrorCode}で階層化された例外のテンプレート
 *
 */
public class CodedException extends Exception {
	/** エラーコード */
	private ErrorCode errorCode = null;
	/** エラーコードと例外を指定して初期化します */
	public CodedException(String aMessage, Throwable aThrowable, ErrorCode aCode) {
		super(aMessage, aThrowable);
		// A null code is replaced by FATAL_ERROR from the core error-code type, so getErrorCode
		// never returns null.
		this.errorCode = aCode==null ? jp.co.telteno.android.bsreader.core.error.code.ErrorCode.FATAL_ERROR : aCode;
	}
	/** メッセージとエラーコードを指定して初期化します */
	public CodedException(String aMessage, ErrorCode aCode)	{
		this(aMessage, (Throwable) null, aCode);
	}
	/** 例外とエラーコードを指定して初期化します */
	public CodedException(Throwable aThrowable, ErrorCode aCode) {
		this((String) null, aThrowable, aCode);
	}
	/** エラーコードのみ指定して初期化します */
	public CodedException(ErrorCode aCode) {
		this((String) null, (Throwable) null, aCode);
	}
	/**
	 * エラーコードを取得します。
	 * @return {@link ErrorCode}
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
