package jp.co.telteno.android.bsreader.v.j.optionsmenu;

import android.view.Menu;
import android.view.MenuItem;

import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;

//イベント処理のインターフェイスクラス
public interface OptionsMenuHandler {

	/** 解放処理 */
	public void release();

    /**
     * 	仮想キーに応じてViewerControllerのgetActionInfoの内容を更新する。
     * 	@param vkey 仮想キー
     * 	@return 正常：CommonErrorCode.SUCCESS、異常：各エラーコード
     * */
	public ErrorCode handleVirtualKey(VirtualKey vkey);

    /**
     * onMenuItemSelectedイベント時の処理
     * @param item
     * @return
     */
    boolean onMenuItemSelected(MenuItem item) throws CodedException;

    /**
     * onCreateOptionsMenuイベント時の処理
     * @param menu
     * @return
     */
    boolean onCreateOptionsMenu(Menu menu) throws CodedException;

}
