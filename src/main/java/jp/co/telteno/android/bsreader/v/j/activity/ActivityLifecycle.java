/*
 * Declares handlers for Android activity events, from onCreate to onDestroy plus back presses,
 * activity results, new intents, saved state and configuration changes. Back, result, start,
 * resume, pause, stop and configuration handlers may throw CodedException; the others declare
 * none. handleVirtualKey reports failure as a returned ErrorCode instead, and
 * onConfigurationChanged reports its outcome as a ConfigChangeResult.
 */
package jp.co.telteno.android.bsreader.v.j.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;

//イベント処理のインターフェイスクラス
public interface ActivityLifecycle {

    /** 画面構成変化の結果 */
    public enum ConfigChangeResult {
        /**
         * The only two results onConfigurationChanged can return.
         */
        NONE,
        ORIENTATION,
    }
    
	/** 解放処理 */
	public void release();

    /**
     * 	仮想キーに応じてViewerControllerのgetActionInfoの内容を更新する。
     * 	@param vkey 仮想キー
     * 	@return 正常：CommonErrorCode.SUCCESS、異常：各エラーコード
     * */
	public ErrorCode handleVirtualKey(VirtualKey vkey);

    /**
     * onBackPressedイベント時の処理
     */
    void onBackPressed() throws CodedException;

    /**
     * onActivityResultイベント時の処理
     * @param requestCode
     * @param resultCode
     * @param data
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) throws CodedException;

    /**
     * onCreateイベント時の処理
     * @param icicle
     */
    void onCreate(Bundle icicle);

    /**
     * onPauseイベント時の処理
     */
    void onPause() throws CodedException;

    /** 
     * onResumeイベント時の処理
     */
    void onResume() throws CodedException;

    /**
     * onStartイベント時の処理
     */
    void onStart() throws CodedException;

    /**
     * onStopイベント時の処理
     */
    void onStop() throws CodedException;

    /**
     * onSaveInstanceStateイベント時の処理
     * @param outState
     */
    void onSaveState(Bundle outState);
    
    /**
     * onNewIntentイベント時の処理
     */
    void onNewIntent();
    
    /** 
     * onRestoreInstanceStateイベント時の処理
     * @param savedInstanceState
     */
    void onRestoreState(Bundle savedInstanceState);
    
    /** 
     * onDestroyイベント時の処理
     */
    void onDestroy();

    /**
     * onConfigurationChangedイベント時の処理
     * @param newConfig
     * @return 画面構成変化の結果
     */
	ConfigChangeResult onConfigurationChanged(Configuration newConfig) throws CodedException;

}
