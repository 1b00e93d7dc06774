package jp.co.telteno.android.bsreader.v.j.key;

import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;

//イベント処理のインターフェイスクラス
public interface KeyEventHandler {
	
	/** 解放処理 */
	public void release();

    /**
     * 	仮想キーに応じてViewerControllerのgetActionInfoの内容を更新する。
     * 	@param vkey 仮想キー
     * 	@return 正常：CommonErrorCode.SUCCESS、異常：各エラーコード
     * */
	public ErrorCode handleVirtualKey(VirtualKey vkey);
    
    /** 復帰処理 */
    public void onResume2();

    /**
     * onKeyDownイベント時の処理
     * @param event
     * @return
     */
    boolean onKeyDown(KeyEvent event) throws CodedException;

    /**
     * onTouchEventイベント時の処理
     * @param event
     * @return
     */
    boolean onTouchEvent(MotionEvent event) throws CodedException;

}
