/*
 * Lists the virtual keys that UIManager queues and dispatches, each paired with a priority that
 * getKeyCode returns.
 */
package jp.co.telteno.android.bsreader.ui.manager;

import jp.co.telteno.android.bsreader.viewer2.VirtualKey;

/**
 * 仮想キーコード
 */
public enum VirtualKeyCode implements VirtualKey {
	// イベントハンドラに対応
	SHOW_PRESS (0),
	DOUBLE_TAP (0),
	SINGLE_TAP (0),
	PINCH (0),
	FLING (0),
	DRAG (0),
    // ビューアで扱っていたものに対応
	BACK (10),
	MENU (0),
	/**
	 * HOME's 99 is the highest value, so isInteractive puts it ahead of any other waiting key.
	 */
	HOME (99),
    // キーコンフィグで扱っているものに対応
	KEYUP (0),
	KEYDOWN (0),
	KEYLEFT (0),
	KEYRIGHT (0),
	// activity
	CREATE (0),
	START (0),
	PAUSE (10),
	RESUME (10),
	STOP (0),
	DESTROY (0),
	RESTART (0),
	RESTORE (0),
	SAVED (0),
	
	ACTIVITYRESULT (10),
	
	CONFIGROTATE (10),
	FINISH (0),
	// option menu
	OPENMENU (10),
	MENUSELECTED (10),
	
	// Font Size
	FONT_SIZE_CHANGE (10),
	
	// View related
	/** リフレッシュだけ */
	REDRAW (10),
	/** 自動ページ送り */
	AUTOPLAY (0),
	MOVEPAGE (10),
	GOTOP (10),
	// Bookの終了
	EXIT_APP (10),
	EXIT_NEXTBOOK (10),
	EXIT_URLJUMP (10),
	// ＵＩにイベントなし
	NONE (0);
	
	// 値保持変数
	private int priority;
	
	/**
	 * コンストラクタ
	 * @param nPriority 優先順位
	 */
	private VirtualKeyCode(int nPriority) {
		this.priority = nPriority;
	}
	
	/**
	 * Returns the priority rather than a platform key code; UIManager compares it to order batches
	 * and, when it is 0, to drop keys in dispose.
	 */
	@Override
	public int getKeyCode() {
		return this.priority;
	}
}
