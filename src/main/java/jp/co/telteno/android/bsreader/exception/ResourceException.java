package jp.co.telteno.android.bsreader.exception;

/**
 * {@link ErrorCode}に加えてメッセージリソースへの参照を保持する例外
 *
 */
public class ResourceException extends CodedException {
	/** リソースキー */
	private String resourceName = null;
	/**
	 * エラーコードとリソースキーを指定して初期化します。
	 * @param aCode ErrorCode
	 * @param aResource リソースキー
	 */
	public ResourceException(ErrorCode aCode, String aResource) {
		super(aCode);
		// Kept apart from aCode.getResourceName(), so the two keys may differ.
		this.resourceName = aResource;
	}
	/**
	 * このエラーに対応するリソースキーを返します。
	 * @return リソースキー
	 */
	public String getResourceName() {
		return this.resourceName;
	}
}
