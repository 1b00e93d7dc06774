/*
 * Japanese error texts paired with numeric codes. StoryException and ErrorMessages use the
 * constants directly or find them by code. Constants built from text alone keep code 0, so several
 * share that code.
 */
package jp.co.telteno.android.bsreader.error;

public enum ErrorCode {
	ERROR_TITLE("エラー"),
	ERRCODE_FILENOTHING(2, "ファイルサイズゼロまたはファイルが存在しません｡"),
	ERRCODE_CONTENTSSIZEOVER(3, "この作品は含まれているファイル数が規定以上です｡"),
	ERRCODE_LOADCONNECT(4, "データロード中にエラーが発生しました。"),
	ERRCODE_FILEVERSION(5, "この作品は現在のバージョンでは読む事が出来ません｡\nアプリをバージョンアップして下さい｡"),
	ERRCODE_TERMINAL(6, "この作品は､この端末で閲覧する事ができません｡"),
	ERRCODE_DATASIZE(7, "この作品には大きすぎるデータが含まれています｡"),
	ERRCODE_SERVERERRMSG(11, ""),
	ERRCODE_PARAMETER(14, "起動引数が不正です｡\n起動用HTMLを確認して下さい｡"),
	ERRCODE_DL(17, "データロードエラー。"),
	ERRCODE_SESSIONSIZE(18, "1コンテンツのサイズがキャッシュサイズをOverしています"),
	ERRCODE_SESSIONHEADER(19, "セッションヘッダ異常。"),
	ERRCODE_ILLEGALCONTENTSSIZE(21, "コンテンツサイズ情報不正｡"),
	ERRCODE_SETUPVIEW(22, "ビュー作成失敗｡"),
	ERRCODE_DBFAILED(23, "通信エラー｡"),
	ERRCODE_VIEWERMODE(24, "ビューアーモードエラー｡\nこの作品は再生できないファイル形式で作成されています｡"),
	ERRCODE_DISPSIZE(28, "端末サイズの取得に失敗しました。"),
	ERRCODE_CREATEIMAGE(29, "イメージ作成失敗。"),
	ERRCODE_VUKEY(30, "配信エラー。\nコンテンツの配信ｻｲﾄにお問い合わせください。"),
	ERRCODE_AUTHORIZE(200, "認証に失敗しました。\n作品の配信サイトにお問い合わせください。"),
	RETRYEND_TITLESTR(101, "データロードに失敗しました"),
	RETRYEND_OPTSTR("アプリを終了する"),
	RETRYCANCEL_TITLESTR(102, "通信が中断されました"),
	RETRYCANCEL_OPTSTR("再接続する", "あとで接続する"),
	TOAST_DL_ERROR(300, "通信エラーが発生しました。");

	private String[] messages = new String[1];
	/**
	 * Zero for ERROR_TITLE, RETRYEND_OPTSTR and RETRYCANCEL_OPTSTR;
	 * ErrorMessages.getMessageForCode(0) matches ERROR_TITLE first.
	 */
	private int code;
	
	ErrorCode(int code, String msg) {
		this.code = code;
		messages[0] = msg;
	}
	ErrorCode(String msg) {
		messages[0] = msg;
	}
	/**
	 * Holds a pair of option labels; getMessage() then returns only the first of them.
	 */
	ErrorCode(String msg1, String msg2) {
		messages = new String[2];
		messages[0] = msg1;
		messages[1] = msg2;
	}
	public int getCode() {
		return code;
	}
	public String getMessage() {
		return messages[0];
	}
	public String[] getMessages() {
		return messages;
	}
	
}
