package jp.co.telteno.android.bsreader.core.error;

/**
 * エラーコードの種別（コード、メッセージのリソース名、名前）
 */
public interface ErrorType extends jp.co.telteno.android.bsreader.exception.ErrorCode {
}
