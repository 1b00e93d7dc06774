/*
 * Wraps a DownloadSession that fetches a book's body file page by page. The constructor derives a
 * base URL and a CGI name from the caller's parameters. It then creates the session and calls
 * submit, fetch and request on it in that order. Afterwards most methods forward a page offset to
 * the session. cancel, verify, release and checkResult report any non-SUCCESS status through
 * ErrorCode.reportError rather than returning it. release sets the session to null, and the
 * forwarding methods do not check for that, so they must run before release or after setDownloader
 * has supplied a session.
 */
package jp.co.telteno.android.bsreader.controller;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.log.LogUtil;
import jp.co.telteno.android.bsreader.viewer.control.ViewerCallback;
import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.download.DownloadFactory;
import jp.co.telteno.android.bsreader.download.DownloadSession;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;

/**
 * BookViewerの本文取得GCIインタフェースを提供するController
 */
public class DownloadController {

	/** 本文ファイルダウンロードセッション */
	private DownloadSession downloader = null;

	/** DLベースURL */
	private String baseUrl = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト(アプリのコンテキスト)
	 * @param view 本文ファイルダウンロード結果を通知するコールバック
	 * @param params 本文ファイルダウンロードのためのURLなどのパラメータ
	 */
	public DownloadController(Context context,  ViewerCallback view, HashMap<String, Object> params ) {
		// buildParams works on a copy, so the caller's map is left unchanged and any derived
		// dl_base and dl_cgi exist only in the copy.
		params = buildParams(params);

		baseUrl = null;
		// Without a non-empty cgi or a caller-supplied dl_base, baseUrl stays null and fetch
		// receives null.
		if( params.get("dl_base") != null ){
			baseUrl = params.get("dl_base").toString();
		}
		downloader = DownloadFactory.create();
		downloader.submit(view);
		downloader.fetch(baseUrl);
		downloader.request(params);
	}

	/**
	 * 本文ファイルダウンロードのためのURLなどのパラメータの構築
	 * @param org 引数のパラメータ
	 * @return 内部のダウンローダーに通知するパラメータ
	 */
	private HashMap<String, Object> buildParams( HashMap<String, Object> org ){
		HashMap<String, Object> params = new HashMap<String, Object>(org);

		Object cgi = org.get("cgi");
		if(cgi != null && cgi.toString().length() > 0){

			String cgi_text = cgi.toString();

			// With no slash, lastIndexOf gives -1 and pos 0, so base is empty and the name is the
			// whole string.
			int pos = cgi_text.lastIndexOf("/") + 1;
			String base = cgi_text.substring(0, pos);
			String exe = cgi_text.substring(pos);


			Object cpid = org.get("cpid");
			if( cpid != null && cpid.toString().length() > 0 ){
				// E.g. cgi "a/b/C1/x/run" first splits into base "a/b/C1/x/" and name "run"; with
				// cpid "C1" found at index 4, the result is base "a/b/" and name "C1/x/run".
				int idx = base.lastIndexOf(cpid.toString());

				if( idx != -1 ){
					base = base.substring(0, idx);
					exe = cgi_text.substring(idx);
				}
			}

			// These overwrite any dl_base or dl_cgi the caller passed, but only when cgi is
			// non-empty.
			params.put("dl_base", base);
			params.put("dl_cgi", exe);

			for(String p: params.keySet()){
				LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "BSHyDLController param:[" + p + ", " + params.get(p) + "]");
			}
		}

		return params;
	}

	/**
	 * 本文ファイルダウンロードパラメータの差し替え
	 * @param param_name 差し替えるパラメータの名称
	 * @param data 差し替えるパラメータの値
	 */
	public void setParameter( String param_name, Object data ){
		downloader.setOption(param_name, data);
	}

	/**
	 * 要求した本文ファイルダウンロード処理の完了を取得
	 * @param offset 本文ファイル内のページ番号
	 * @return true : 処理完了, false : 処理中またはエラー
	 */
	public boolean isReady( Integer offset ){
		// Exceptions from the session are logged and turned into false, so false can mean still
		// running or failed.
		boolean result = false;
		try{
			result = downloader.isComplete( offset );
		}catch(CodedException e){
			LogUtil.logException("BSHyDLController ", e);
		}catch(Exception e){
			LogUtil.logException("BSHyDLController ", e);
		}
		return result;
	}

	/**
	 * 本文ファイルダウンロードインタフェースの開放
	 */
	void release(){
		// Reports a non-SUCCESS status with the current stack trace, then drops the session, so a
		// second call does nothing.
		if(downloader != null){
			ErrorCode code = downloader.getStatus();
			if(code != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS){
				jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(LogUtil.LogLevel.Error, code, new Throwable().getStackTrace());
			}
			this.downloader = null;
		}
	}

	/**
	 * 本文取得WebAPIのBaseURL取得
	 * @return WebAPIのBaseURL
	 */
	public String getBaseUrl(){
		return baseUrl;
	}

	/**
	 * 本文ファイルのサイズを取得
	 * @param offset 本文ファイル内のページ番号
	 * @return 本文ファイルのサイズ
	 */
	public int getFileSize(Integer offset) {
		return downloader.getSize(offset);
	}

	/**
	 * 本文ファイルダウンロードの経過を取得
	 * @param offset 本文ファイル内のページ番号
	 * @return 本文ファイルダウンロードのダウンロード済バイト数
	 */
	public int getOffset(Integer offset) {
		return downloader.getProgress(offset);
	}

	/**
	 * 本文ファイルダウンロードのパラメータを取得
	 * @return 本文ファイルダウンロードのためのURLなどのパラメータ
	 */
	public Map<String, Object> getParams() {
		return downloader.getParams();
	}

	/**
	 * 本文ファイルダウンロードの取得済コンテンツを取得
	 * @param offset 本文ファイル内のページ番号
	 * @return 本文ファイルダウンロードのダウンロード済コンテンツ
	 */
	public Page getPageInfo(Integer offset) {
		return downloader.getContents(offset);
	}

	/**
	 * 要求した本文ファイルのダウンロードのポーズ
	 */
	void cancel(){
		if(downloader != null){
			// Uses the session's pause and, unlike release, keeps the session.
			ErrorCode code = downloader.pause();
			if(code != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS){
				jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(LogUtil.LogLevel.Error, code, new Throwable().getStackTrace());
			}
		}
	}

	/**
	 * 本文ファイルダウンロードの保存先を設定
	 * @param dst 本文ファイルダウンロードの作業ディレクトリ
	 */
	public void setDestination(String dst) {
		downloader.getOption(dst);
	}

	/**
	 * 本文ファイルダウンロードが失敗した場合にインタフェースの再構築を指示
	 * @return BasicErrorCode.SUCCESS : 成功, それ以外 : エラー種別
	 */
	public ErrorCode getStatus(){ // リトライ
		return downloader.retry();
	}

	/**
	 * 本文ファイルダウンロードの完了を判定
	 * @param offset 本文ファイル内のページ番号
	 * @return 本文ファイルダウンロード完了済の場合true、完了していない場合false
	 */
	public boolean isComplete(Integer offset) {
		boolean result = false;
		// As in isReady, a failure to request the page is logged and reported as false.
		try{
			result = downloader.isReadable(offset);
		}catch(CodedException e){
			LogUtil.logException("BSHyDLController ", e);
		}
		return result;
	}

	/**
	 * 要求した本文ファイルのダウンロードの停止
	 */
	void verify(){
		if(downloader != null){
			// Uses the session's cancel, keeps the session, and reports a non-SUCCESS result.
			ErrorCode code = downloader.cancel();
			if(code != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS){
				jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(LogUtil.LogLevel.Error, code, new Throwable().getStackTrace());
			}
		}
	}

	/**
	 * 外部のダウンロードセッションの設定
	 * @param ses 外部のダウンロードセッション
	 */
	public void setDownloader(DownloadSession ses) {
		// Replaces the session without releasing the old one; baseUrl keeps its earlier value.
		downloader = ses;
	}

	/**
	 * ダウンロードの結果チェック
	 */
	public void checkResult() {
		// The reset result is reported, not returned, so callers cannot see a failure here.
		ErrorCode code = downloader.reset();
		if(code != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS){
			jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(LogUtil.LogLevel.Error, code, new Throwable().getStackTrace());
		}
	}

	/**
	 * ダウンロードの最終結果を取得
	 * @return BasicErrorCode.SUCCESS：成功 ErrorCode：成功以外のエラー種別
	 */
	public ErrorCode getLastResult(){
		return downloader.finish();
	}

	/**
	 * ダウンロードの処理結果を取得
	 * @return BasicErrorCode.SUCCESS：成功 ErrorCode：成功以外のエラー種別
	 */
	public ErrorCode getChunkResult(Integer offset){
		return downloader.resume(offset);
	}

}
