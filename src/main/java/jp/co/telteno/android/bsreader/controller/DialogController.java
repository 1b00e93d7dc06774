/*
 * Shows error, authentication, message and progress dialogs through DialogUtil2. The error,
 * reconnect and authentication calls block the calling thread, polling volatile fields every 50 ms
 * until a callback from the inner listener classes changes them. Those loops therefore end only
 * when the callbacks run on a different thread. ReconnectListener's tag, set by showError or
 * showReconnect just before the dialog is built, decides how a cancel, click or dismiss maps to
 * reconnectResult. The message and progress calls return after one pause, and callers poll
 * isCancelled instead.
 */
package jp.co.telteno.android.bsreader.controller;

import android.app.Activity;
import android.content.DialogInterface;

import app.dialog.DialogListener;
import app.dialog.DialogUtil2;
import jp.co.telteno.android.bsreader.viewer.control.ViewerState;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.exception.ResourceStringResolver;
import jp.co.telteno.android.bsreader.ui.manager.VirtualKeyCode;
import jp.co.telteno.android.bsreaderfors.R;

/**
 * 汎用的に表示するダイアログを提供するController
 */
public class DialogController {

	/** アクティビティのコンテキスト */
	private Activity activity = null;

	/** キー入力を伝える先 */
	private ViewerState keyInput = null;

	/** 認証エラーダイアログのリスナー */
	private AuthListener authListener = null;

	/** エラー・再接続ダイアログのリスナー */
	private ReconnectListener reconnectListener = null;

	/** メッセージダイアログのリスナー */
	private CancelListener cancelListener = null;

	/** ダイアログのボタンクリック状態 */
	private volatile boolean authCancelled = false;

	/** 再表示のクリック状態 */
	private volatile int reconnectResult = 0;

	/**	キャンセルボタンのクリック状態 */
	private volatile boolean cancelled = false;

	/**
	 * コンストラクタ
	 * @param context アクティビティのコンテキスト
	 * @param key_input キー入力を伝える先
	 */
	public DialogController( Activity context, ViewerState key_input ){
		this.activity = context;
		this.keyInput = key_input;
	}

	/**
	 * エラーメッセージの表示、操作の待ちを行う。
	 * @param code エラーコード
	 * @param content エラー内容
	 * @param button ボタン文字列
	 * @param listener ボタン操作の結果を伝えるためのリスナー
	 */
	private void showErrorAndWait( ErrorCode code, String content, String button, DialogListener listener ){
		// The title starts as the error-title resource; a code adds the separator and the code's
		// value and looks up the message by that code, while a null code leaves a bare title and a
		// null message.
		String title = activity.getResources().getString(R.string.STR_ERROR_TITLE);

		String message = null;
		if( code != null ){
			title += activity.getResources().getString(R.string.STR_ERROR_TITLE_SEPARATOR);
			title += code.getCode().toString();

			ResourceStringResolver resolver = new ResourceStringResolver(activity, R.string.class);
			message = resolver.lookupStoredString(code);
		}
		// Cleared before showing so the loop waits for this dialog's outcome; every value
		// ReconnectListener writes is nonzero, so zero means no callback has arrived yet.
		reconnectResult = 0;
		DialogUtil2.createMessageDialog(activity, -1, title, message, content, button, reconnectListener);
		int result = 0;
		// Reads the volatile field and then sleeps 50 ms, repeating until a nonzero value appears;
		// with no callback the loop does not end.
		do{
			result = reconnectResult;
			pause();
		}while(result == 0);
	}


	/** ダイアログのリスナ */
	private class CancelListener extends DialogListener {
		/**
		 * Any click or cancel sets cancelled, which callers read through isCancelled; a dismiss
		 * alone leaves it unchanged.
		 */
		@Override
		public void onDismissTagged(DialogInterface dialog, String tag) {
			super.onDismissTagged(dialog, tag);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			cancelled = true;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			super.onClick(dialog, which);
			cancelled = true;
		}
	}

	/** ダイアログのリスナ */
	private class ReconnectListener extends DialogListener {
		@Override
		public void setTag(String tag) {
			super.setTag(tag);
		}

		@Override
		public void onCancelTagged( DialogInterface dialog, String tag ) {
			super.onCancelTagged(dialog, tag);
			// A cancel ends an ERROR wait with 1 and a RECONNECT wait with -2, the value
			// showReconnect returns when no button was chosen.
			if(DialogController.ERROR.equals(tag)){
				reconnectResult = 1;
			}else if(DialogController.RECONNECT.equals(tag)){
				reconnectResult = -2;
			}else{
				reconnectResult = 1;
			}
		}
		@Override
		public void onItemClicked(android.content.DialogInterface dialog, int which, String tag) {
			super.onItemClicked(dialog, which, tag);
			// For ERROR any button ends the wait with 1, and the positive button also sends
			// EXIT_APP to the viewer's key input.
			if(DialogController.ERROR.equals(tag)){
				reconnectResult = 1;
				if(which == android.content.DialogInterface.BUTTON_POSITIVE){
					keyInput.setVirtualKeyCode(VirtualKeyCode.EXIT_APP);
				}
			}else if(DialogController.RECONNECT.equals(tag)){
				// Button 0 becomes -2 so it cannot be read as the waiting value 0; other values
				// pass through, e.g. 2 returns 2 and BUTTON_POSITIVE returns -1.
				if(which == 0){
					reconnectResult = -2;
				}else{
					reconnectResult = which;
				}
			}else{
				reconnectResult = 1;
			}
		}

		@Override
		public void onDismissTagged(DialogInterface dialog, String tag) {
			super.onDismissTagged(dialog, tag);
			if(DialogController.ERROR.equals(tag)){
				reconnectResult = 1;
			}else if(DialogController.RECONNECT.equals(tag)){
				// Only fills in -2 when nothing was recorded, so a dismiss after a click on 2
				// still returns 2.
				if(DialogController.this.reconnectResult == 0){
					DialogController.this.reconnectResult = -2;
				}
			}else{
				reconnectResult = 1;
			}
		}
	}

	/**
	 * 認証ダイアログリスナークラス
	 */
	private class AuthListener extends DialogListener {
		/**
		 * Cancel, click and dismiss all set authCancelled, and any one of them ends the wait in
		 * showAuthError.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			authCancelled = true;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			super.onClick(dialog, which);
			authCancelled = true;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			authCancelled = true;
		}
	}

	/**
	 * キャンセルされたかの判定を返す
	 * @return キャンセルされたかの判定
	 */
	public boolean isCancelled(){ return cancelled; }

	/**
	 * ダイアログ表示の解除
	 */
	public void dismissAll() {
		// The show methods dereference activity, so they need a controller that has not been
		// cleared here; the listeners would be recreated lazily.
		if(activity != null){
			DialogUtil2.closeDialogsOnUiThread(activity, null);
		}
		this.activity = null;
		this.keyInput = null;
		this.authListener = null;
		this.reconnectListener = null;
		this.cancelListener = null;
	}

	/**
	 * クライアントのエラー状態を通知する
	 * @param code エラーコード
	 * @param content エラー内容
	 * @param button ボタン文字列
	 */
	public void showError( ErrorCode code, String content, String button ){
		if(reconnectListener == null){ reconnectListener = new ReconnectListener(); }
		reconnectListener.setTag(ERROR);
		showErrorAndWait( code, content, button, reconnectListener );
	}

	/**
	 * 認証エラーメッセージを表示
	 * @param code エラーコード
	 * @param content エラー内容
	 */
	public void showAuthError( ErrorCode code, String content ){
		if(authListener == null){
			authListener = new AuthListener();
		}
		String title = activity.getResources().getString(R.string.STR_ERROR_TITLE);
		String message = null;
		if( code != null ){
			title += activity.getResources().getString(R.string.STR_ERROR_TITLE_SEPARATOR);
			title += code.getCode().toString();

			ResourceStringResolver resolver = new ResourceStringResolver(activity, R.string.class);
			message = resolver.lookupStoredString(code);

		}
		// For SETUP_AUTHORIZE the title built above is replaced entirely by the
		// authentication-error title, and that code also gets the alert icon; other codes use icon
		// -1.
		if(code == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SETUP_AUTHORIZE){
			title = activity.getResources().getString(R.string.STR_AUTH_ERROR_TITLE);
		}
		authCancelled = false;

		int icon = -1;
		if(code == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SETUP_AUTHORIZE){
			icon = android.R.drawable.ic_dialog_alert;
		}

		DialogUtil2.createErrorDialog(activity, icon, title, message, content, authListener);
		// Blocks, polling every 50 ms, until AuthListener sees a cancel, click or dismiss;
		// authCancelled was reset above so an earlier dialog cannot end this wait.
		while(!authCancelled){
			pause();
		}
	}

	/**
	 * プログレスダイアログを表示する
	 */
	public void showProgress(){
		DialogUtil2.closeDialogsOnUiThread(activity, DialogUtil2.DialogType.PROGURESS);
		pause();
	}

	/**
	 * メッセージを表示する
	 * @param title メッセージタイトル文字列
	 * @param message メッセージ文字列
	 * @param button ボタン文字列
	 */
	public void showMessage( String title, String message, String button ){
		if(cancelListener == null){
			cancelListener =new CancelListener();
		}
		// Cleared before showing; this returns after one 50 ms pause, and a later click or cancel
		// is seen through isCancelled.
		cancelled = false;
		DialogUtil2.showProgress(activity, -1, title, message, button, cancelListener, -1, -1);
		pause();
	}

	/**
	 * 透過スタイルのプログレスダイアログを表示
	 * @param title ダイアログのタイトル
	 * @param message ダイアログのメッセージ
	 * @param button ダイアログのボタン文字列
	 * @param style ダイアログのスタイル
	 */
	public void showProgressDialog(
			String title, String message, String button, int style ){
		if(cancelListener == null){ cancelListener =new CancelListener(); }
		cancelled = false;
		DialogUtil2.showProgressSimple(activity, R.style.Theme_TransparentProgressDialog, cancelListener);
		pause();
	}

	/**
	 * 再表示ボタンを含むダイアログを表示
	 *
	 * @param code エラーコード
	 * @param content エラー内容
	 * @param button ボタン文字列
	 * @return クリックしたボタンの番号
	 */
	public int showReconnect( ErrorCode code, String content, String button ){
		if(reconnectListener == null){
			reconnectListener = new ReconnectListener();
		}
		reconnectListener.setTag(RECONNECT);
		showErrorAndWait( code, content, button, reconnectListener );
		// Returns -2 for a cancel, for a dismiss with no choice or for button 0, and otherwise the
		// recorded button value.
		return reconnectResult;
	}

	/**
	 * 進捗付きのダイアログを表示する
	 *
	 * @param cur 現在完了した数量
	 * @param max 全体の数量
	 */
	public void showNotice( int cur, int max ){
		DialogUtil2.updateProgress(cur, max);
		pause();
	}

	// 50ms待機する
	public void pause(){
		try{
			Thread.sleep(50);
		}catch(InterruptedException e){
		}
	}

    /**
     * ReconnectListener compares tags against these; any other tag gives 1 like ERROR but never
     * sends EXIT_APP.
     */
    private static final String ERROR = "error";
    private static final String RECONNECT = "reconnect";

}
