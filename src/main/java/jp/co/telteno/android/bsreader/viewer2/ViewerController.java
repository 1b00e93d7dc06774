/*
 * Combines key handling, activity lifecycle and options-menu handling with the viewer's own
 * operations: checking whether it is interactive or animating, selecting pages, virtual keys, post
 * actions, refresh, touch input and disposal. Several of these may throw CodedException.
 * ViewerFactory supplies UIManager instances as the implementation.
 */
package jp.co.telteno.android.bsreader.viewer2;

import jp.co.telteno.android.bsreader.v.j.activity.ActivityLifecycle;
import jp.co.telteno.android.bsreader.v.j.key.KeyEventHandler;
import jp.co.telteno.android.bsreader.v.j.optionsmenu.OptionsMenuHandler;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;

public interface ViewerController extends
        KeyEventHandler,
        ActivityLifecycle,
        OptionsMenuHandler
{
	public boolean isInteractive() throws CodedException;
	public boolean isAnimating();

	public void handlePostAction(ViewerState.PostAction url, String urlOnMove);

	public void setCurrentPage(int page);

	public void setVirtualKeyCode(VirtualKey vk);

	public void refresh() throws CodedException;

	public void dispose() throws CodedException;

	public void setTimestamp(long timestamp);

	public ErrorCode getRenderer();

	public void onTouch(int x, int y, boolean flag) throws CodedException;

	/** onRestartイベント時の処理 */
	public void onRestart();

	/** FINISHイベント時の処理 */
	public void onFinish();
}
