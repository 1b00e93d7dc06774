package jp.co.telteno.android.bsreader.exception;

/**
 * エラーコードを表します。
 *
 */
public interface ErrorCode {
	/**
	 * 数値のエラー識別子
	 * @return 数値のエラー識別子
	 */
	public Integer getCode();
	/**
	 * ErrorCodeの実装に対応するプロパティ文字列のリソース名
	 * @return プロパティ文字列のキー
	 */
	public String getResourceName();
	
	/**
	 * ErrorCodeの実装に対応するEnumerationの名前
	 * @return Enumerationの名前
	 */
	public String getName();
}
