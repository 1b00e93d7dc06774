package jp.co.telteno.android.bsreader.nextstory;

import app.http.HttpRequest;

/**
 * 次話の情報
 * 
 */
public class NextStoryInfo {
	
	/**
	 * チェックステータスタイプ
	 * 
	 */
	public static enum CheckState {
		/**
		 * CHECKING stays set while a check is in flight, and after a request that failed to start.
		 */
		AVAILABLE,
		UNAVAILABLE,
		CHECKING,
	}
	
	

	/**
	 * 次話System行動タイプ
	 * 
	 */
	public static enum ActionType {
		CONNECT_URL,		//URLに接続
		READ,				//他のコンテンツを開く
		NONE,				//何もしない
	}
	
	
	
	/**
	 * パス
	 */
	private String url = null ;
	
	/**
	 * アクションタイプ
	 */
	private ActionType type = ActionType.NONE ;
	
	/**
	 * メッセージテキスト
	 */
	private String text = "" ;
	
	/**
	 * 通信結果コード
	 */
	private HttpRequest.Result resultCode = null ;
	
	
	
	
	/**
	 * 
	 * @param url	タイトルIDorURL
	 * @param type	アクションタイプ
	 * @param text	メッセージ
	 * @param resultCode	通信結果コード
	 */
	public NextStoryInfo(
		String 			url,
		ActionType 		type,
		String 			text,
		HttpRequest.Result resultCode )
	{
		// Arguments are stored exactly as given, nulls included. url holds either a title ID or a
		// URL, and resultCode is the client status at the moment of creation.
		this.url = url ;
		this.type = type ;
		this.text = text ;
		this.resultCode = resultCode ;
	}
	
	
	/**
	 * @return アクションタイプ
	 */
	public ActionType getType() {
		return type ;
	}
	
	/**
	 * @return text
	 */
	public String getText() {
		return text ;
	}
	
	
	/**
	 * @return URL
	 */
	public String getUrl() {
		return url ;
	}
	
	
	/**
	 * @return 通信結果のリザルトコード
	 */
	public HttpRequest.Result getResultCode() {
		return resultCode ;
	}
}
