/*
 * Routes the viewer's virtual keys and Android activity callbacks to an input handler, a page
 * lifecycle handler, a menu handler and the ViewerState action info. New keys go into keyQueue
 * through setVirtualKeyCode. isInteractive moves a batch, led by the highest-priority key, into
 * tempKeyQueue, and each getRenderer call takes one key from there and dispatches it through
 * handleVirtualKey. Jump, exit and font-size requests first store their parameters in fields, then
 * queue a key that later copies them into the action info.
 */
package jp.co.telteno.android.bsreader.ui.manager;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.Queue;

import app.log.LogUtil;
import app.log.LogUtil.LogLevel;
import jp.co.telteno.android.bsreader.viewer.control.ViewerState;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.viewer2.ViewerState.PostAction;
import jp.co.telteno.android.bsreader.viewer2.ViewerAction;
import jp.co.telteno.android.bsreader.viewer2.ViewerController;
import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.v.j.activity.ActivityLifecycle;
import jp.co.telteno.android.bsreader.v.j.activity.ActivityLifecycle.ConfigChangeResult;
import jp.co.telteno.android.bsreader.v.j.key.KeyEventHandler;
import jp.co.telteno.android.bsreader.ui.error.UiManagerError;
import jp.co.telteno.android.bsreader.v.j.f.f.lifecycle.LifecycleErrorCode;
import jp.co.telteno.android.bsreader.v.j.optionsmenu.OptionsMenuHandler;
import lombok.SneakyThrows;

public class UIManager implements ViewerController {

	private KeyEventHandler inputHandler = null;

	private ActivityLifecycle pageController = null;

	private OptionsMenuHandler menuHandler = null;

	/** 仮想コントローラー ルート */
	private ViewerState controller = null;

	/** 外部（ルートActivity）から起こされたアクションのタイムスタンプ */
	private long timestamp;
	
	/** 終了後の移動先（URLまたは次の本） */
	private String exitTarget = null;
	
	/** フォントサイズ */
	private int fontSize = 0;
	
	// PendingJump
	/** ジャンプ先ページ */
	private int jumpPage;
	/** ジャンプ先オフセット */
	private int jumpOffset;
	/**
	 * Set to JUMP by a non-animated onTouch; the next RESUME key turns it into a MOVEPAGE key and
	 * resets it to NONE.
	 */
	private ViewerAction pendingAction = ViewerAction.NONE;
	/**
	 * Returned by isAnimating; onBackPressed sets it, while onStart, an animated onTouch and a
	 * RESUME that releases a pending jump clear it.
	 */
	private boolean resumed = false;

	/** 受け付けた仮想キーのキュー */
	Queue<VirtualKey> keyQueue;
	/** キュー再構成用の作業領域 */
	private VirtualKey[] keyBuffer;
	/** 処理待ちの仮想キーのキュー */
	Queue<VirtualKey> tempKeyQueue;
	
	/**
	 * コンストラクタ
	 * 
	 * @param viewerCtrl
	 * @param input
	 * @param page
	 * @param menu
	 */
	public UIManager(ViewerState viewerCtrl, KeyEventHandler input, ActivityLifecycle page, OptionsMenuHandler menu) {
		
		// 入力デバイス群
		
		// ユーザーからの入力を処理するハンドラ
		this.inputHandler = input;
		
		// ページビューを管理
		this.pageController = page;
		
		// オプションメニューハンドラ
		this.menuHandler = menu;
		
		// 仮想コントローラー
		{
			this.controller = viewerCtrl;
		}
		
		// ジャンプ先初期化
		this.jumpPage = -1;
		// -1 means no target yet; onTouch never stores -1 as the page.
		this.jumpOffset = -1;
		
		// キューの初期化
		this.keyQueue = new LinkedList<VirtualKey>();
		// Fixed size: when more than 256 keys are waiting, isInteractive moves none of them.
		this.keyBuffer = new VirtualKey[256];
		this.tempKeyQueue = new LinkedList<VirtualKey>();
	}
	
	/**
	 * Appends straight to tempKeyQueue, bypassing keyQueue and the priority reordering, so a later
	 * getRenderer dispatches the key in arrival order; null keys or a released queue are ignored.
	 */
	private void addToTempQueue (VirtualKey aVKey) {
		boolean K;
		
		if ((this.tempKeyQueue != null) && (aVKey != null)) {
			synchronized (this.tempKeyQueue) {
				// ほかのスレッドからqueueを触られないようにするため
				K = this.tempKeyQueue.add(aVKey);
				if (!K){
					LogUtil.logMessage(LogLevel.Debug, "UIManager", "add failed vkey tmp " + aVKey.toString());
				} else {
					 LogUtil.logMessage(LogLevel.Debug, "UIManager", "add success vkey tmp " + aVKey.toString());
				}
				
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) throws CodedException {
		// ページコントローラに伝える
		if (this.pageController != null) {
			this.pageController.onActivityResult(requestCode, resultCode, data);
		}
	}	
	
	/**
	 * Removes every priority-0 key from both queues and keeps the rest in order. Each queue is
	 * polled size() times and each kept key is re-added at the tail, so [BACK, DRAG, MOVEPAGE]
	 * becomes [BACK, MOVEPAGE]. Throws PARAM_QUEUE_UIMANAGER once release has nulled the queues.
	 */
	@SneakyThrows
	@Override
	public void dispose() throws CodedException {
		// 優先度0のキーをキューから取り除く
		if ((this.tempKeyQueue != null) && (this.keyQueue != null)) {
			int i = 0;
			int count = 0;
			VirtualKey vkey;
			
			synchronized(this.keyQueue) {
				// そのままアクセスされないようにしたいため
				count = this.keyQueue.size();
				for (i = 0; i < count; i++) {
					vkey = this.keyQueue.poll();
					if (vkey.getKeyCode() != 0) {
						this.keyQueue.add(vkey);
					}
				}
				LogUtil.logMessage(LogLevel.Debug, "UIManager", "ResetPriority queueVKeyCode");
			}
		
			synchronized(this.tempKeyQueue) {
				count = this.tempKeyQueue.size();
				for (i = 0; i < count; i++) {
					vkey = this.tempKeyQueue.poll();
					if (vkey.getKeyCode() != 0) {
						this.tempKeyQueue.add(vkey);
					}
				}
				LogUtil.logMessage(LogLevel.Debug, "UIManager", "ResetPriority tmpqueueVKeyCode");
			}
		} else {
			// The queues are null only after release().
			throw new CodedException(UiManagerError.PARAM_QUEUE_UIMANAGER);
		}
	}

	/**
	 * All three handlers must be non-null here. Afterwards dispose and isInteractive throw,
	 * getRenderer returns PARAM_QUEUE_UIMANAGER and setVirtualKeyCode ignores keys.
	 */
	@Override
	public void release() {
		
		this.inputHandler.release();
		this.inputHandler = null;
		
		this.pageController.release();
		this.pageController = null;
		
		this.menuHandler.release();
		this.menuHandler = null;
		
		this.controller = null;
		
		// キュー解放
		this.keyQueue = null;
		this.keyBuffer = null;
		this.tempKeyQueue = null;
	}

	/**
	 * Returns the handler's ErrorCode, or SUCCESS for keys applied here to the action info; a null
	 * key yields PARAM_VKEY_UIMANAGER. The key must be a VirtualKeyCode because it is cast before
	 * the switch.
	 */
	@Override
	public ErrorCode handleVirtualKey(VirtualKey vKey) {
		ErrorCode result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;

		if (vKey == null) {
			// キーが未設定
			result = UiManagerError.PARAM_VKEY_UIMANAGER;
		} else {
			VirtualKeyCode vCode = (VirtualKeyCode) vKey;
			
			switch (vCode) {
			case SHOW_PRESS:
			case SINGLE_TAP:
			case DOUBLE_TAP:
			case PINCH:
			case FLING:
			case DRAG:
			case MENU:
			case HOME:
			case KEYUP:
			case KEYDOWN:
			case KEYLEFT:
			case KEYRIGHT:
			case BACK:
				// 入力ハンドラに伝える
				result = this.inputHandler.handleVirtualKey(vKey);
				break;
				
			case START:
			case STOP:
			case CREATE:
			case DESTROY:
			case CONFIGROTATE:
			case PAUSE:
			case ACTIVITYRESULT:
				// ページコントローラに伝える
				result = this.pageController.handleVirtualKey(vKey);
				break;

			// MOVEPAGE goes directly into tempKeyQueue, so a later getRenderer applies the
			// deferred jump without waiting for isInteractive.
			case RESUME:
				if(this.pendingAction == ViewerAction.JUMP) {
					addToTempQueue(VirtualKeyCode.MOVEPAGE);
					this.pendingAction = ViewerAction.NONE;
					this.resumed = false;
				}
				// ページコントローラに伝える
				result = this.pageController.handleVirtualKey(vKey);
				break;
			case MENUSELECTED:
			case OPENMENU:
				// メニューハンドラに伝える
				result = this.menuHandler.handleVirtualKey(vKey);
				break;
				
			case REDRAW:
				this.controller.getActionInfo().setAction(ViewerAction.REDRAW);
				break;
			// Uses the value last passed to setTimestamp, or 0 if none was set.
			case AUTOPLAY:
				
				// Timerのtimestampを処理する
				this.controller.getActionInfo().setTimestamp(this.timestamp);
				this.controller.getActionInfo().setAction(ViewerAction.AUTOPLAY);
				break;
			// Copies the target stored by onTouch: jumpPage goes to setMode and jumpOffset to
			// setPageNumber.
			case MOVEPAGE:
				// pending Jump 実装
				this.controller.getActionInfo().setMode(this.jumpPage);
				this.controller.getActionInfo().setPageNumber(this.jumpOffset);
				this.controller.getActionInfo().setAction(ViewerAction.JUMP);
				break;
			case GOTOP:
				// 最初へいく
				this.controller.getActionInfo().setAction(ViewerAction.GOTOP);
				break;
			case EXIT_APP:
				// ビューアーを終了させる
				this.controller.getActionInfo().setAction(ViewerAction.EXIT);
				break;
			// exitTarget was stored by handlePostAction before it queued this key.
			case EXIT_NEXTBOOK:
				// 続きのシリーズものに移動する
				// ジャンプ先を設定して、viewerを抜ける
				this.controller.getActionInfo().setBookPath(this.exitTarget);
				this.controller.getActionInfo().setPostAction(PostAction.NEXTBOOK);
				this.controller.getActionInfo().setAction(ViewerAction.EXIT);
				break;
			case EXIT_URLJUMP:
				// 外部リンクに移動する
				this.controller.getActionInfo().setUrl(exitTarget);
				this.controller.getActionInfo().setPostAction(PostAction.URL_JUMP);
				this.controller.getActionInfo().setAction(ViewerAction.EXIT);
				break;
			// fontSize was stored by setCurrentPage and is passed through setHotspotIndex.
			case FONT_SIZE_CHANGE:
				this.controller.getActionInfo().setHotspotIndex(this.fontSize);
				this.controller.getActionInfo().setAction(ViewerAction.CHANGE_FONT_SIZE);
				break;
				
			// FINISH falls through to default. RESTART, RESTORE, SAVED and the NONE dummy from
			// isInteractive also land there and clear the action.
			case FINISH:
				// なにもしない
			default :
				
				// なにもしない
				this.controller.getActionInfo().setAction(ViewerAction.NONE);
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	 // どれかが処理したらtrueを返す
	public boolean onMenuItemSelected(MenuItem item) throws CodedException {
		if (this.menuHandler != null) {
			return this.menuHandler.onMenuItemSelected(item);
		}
		
		return false;
	}

	
	@Override
	public void onResume2() {
		if (this.inputHandler != null) {
			this.inputHandler.onResume2();
		}
	}

	@Override
	 // どれかが処理したらtrueを返す
	public boolean onKeyDown(KeyEvent event) throws CodedException {
		if (this.inputHandler != null) {
			return this.inputHandler.onKeyDown(event);
		}
		
		return false;
	}

	@Override
	public void onRestoreState(Bundle savedInstanceState) {
		// TODO 画面回転時対応
	}

	@Override
	public void onStart()  throws CodedException {
		resumed = false;
		if (this.pageController != null) {
			this.pageController.onStart();
		}
	}

	@Override
	public void onPause() throws CodedException {
		if (this.pageController != null) {
			this.pageController.onPause();
		}
	}

	@Override
	public void onStop() {
		// TODO 画面回転時対応
	}

	// 処理待ちのキーがあればtrue、どちらのキューも空ならfalseを返す
	@SneakyThrows
	@Override
	public boolean isInteractive() throws CodedException {
		boolean K = true;
		int i = 0;
		int nCount = 0;
		int maxIndex = 0;
		
		if ((this.tempKeyQueue != null) && (this.keyQueue != null)) {
			synchronized(this.tempKeyQueue) {
			// A refill happens only after getRenderer has taken the whole previous batch,
			// including its NONE dummy.
			if (this.tempKeyQueue.size() == 0) {
				// キューに入っていたのを移し替え
				synchronized(this.keyQueue) {
					// そのままアクセスされないようにしたいため
					if (this.keyQueue.size() != 0) {
						this.tempKeyQueue.clear();
						nCount = this.keyQueue.size();
						if (nCount > 0) {
							// With more than 256 waiting keys this block is skipped: keyQueue
							// keeps its keys and only the NONE dummy is queued.
							if ((this.keyBuffer != null) && 
									(this.keyBuffer.length >= nCount)) {
								// もっともPriorityが高いVKeycodeを探す
								for (i = 0; i < nCount; i++) {
									// The strict comparison keeps maxIndex on the first key with
									// the highest priority.
									this.keyBuffer[i] = this.keyQueue.poll();
									if (this.keyBuffer[maxIndex].getKeyCode() < this.keyBuffer[i].getKeyCode()) {
										maxIndex = i;
									}
								}
								
								// The buffer shifts left by maxIndex and its tail is filled with
								// null, so keys before maxIndex are not carried over. For
								// priorities [0, 10, 0, 10], maxIndex is 1 and the buffer becomes
								// [k1, k2, k3, null], so k0 leaves both queues.
								if (maxIndex != 0) {
									// 最高優先度のキーを0番に詰める
									for (i = 0; i < nCount; i++) {
										if (nCount > maxIndex + i) {
											this.keyBuffer[i] = this.keyBuffer[maxIndex + i];
										} else {
											this.keyBuffer[i] = null; // ゼロフィル
										}
									}
								}
								
								// The nulls left by the shift are skipped, and a NONE dummy
								// follows the batch.
								for (i = 0; i < nCount; i++) {
									if (this.keyBuffer[i] != null) {
										this.tempKeyQueue.add(this.keyBuffer[i]);
									}
								}
							}
						}
						
						// dummyqueueを挿す
						this.tempKeyQueue.add(VirtualKeyCode.NONE);
					} else {
						// どっちも空
						K = false;
					}
				}
			}
			}
		} else {
			// keyQueue&&tempkeyqueueがnull
			throw new CodedException(UiManagerError.PARAM_QUEUE_UIMANAGER);
		}
		return K;
	}

	@Override
	public ConfigChangeResult onConfigurationChanged(Configuration newConfig) throws CodedException {
		ConfigChangeResult result = ConfigChangeResult.NONE;
		
		if (this.pageController != null) {
			result = this.pageController.onConfigurationChanged(newConfig);
			
			if (result == ConfigChangeResult.ORIENTATION) {
				if (this.inputHandler != null) {
					this.inputHandler.onResume2();
				}
			}
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// TODO 画面回転時対応
	}

	@Override
	 // どれかが処理したらtrueを返す
	public boolean onTouchEvent(MotionEvent event) throws CodedException {
		if (this.inputHandler != null) {
			return this.inputHandler.onTouchEvent(event);
		}
		
		return false;
	}

	@Override
	 // どれかが処理したらtrueを返す
	public boolean onCreateOptionsMenu(Menu menu) throws CodedException {
		if (this.menuHandler != null) {
			return this.menuHandler.onCreateOptionsMenu(menu);
		}
		
		return false;
	}
	
	@Override
	public boolean isAnimating() {
		return this.resumed;
	}

	@Override
	public void onResume() throws CodedException {
		if (this.pageController != null) {
			this.pageController.onResume();
		}
	}

	/**
	 * Stores url as exitTarget and queues EXIT_NEXTBOOK or EXIT_URLJUMP. A null action or url
	 * leaves exitTarget unchanged, and any other PostAction overwrites exitTarget but queues
	 * nothing.
	 */
	@Override
	public void handlePostAction(PostAction postAction, String url) {
		if (postAction == null) {
			return;
		}
		if (url == null) {
			return;
		}
		
		this.exitTarget = url;
		VirtualKeyCode vCode;
		
		switch (postAction) {
		case NEXTBOOK:
			vCode = VirtualKeyCode.EXIT_NEXTBOOK;
			this.setVirtualKeyCode(vCode);
			break;
		case URL_JUMP:
			vCode = VirtualKeyCode.EXIT_URLJUMP;
			this.setVirtualKeyCode(vCode);
			break;
		default:
			break;
		}
	}

	/**
	 * Takes a font-size index: negative values are ignored, and otherwise the index is stored and
	 * FONT_SIZE_CHANGE is queued.
	 */
	@Override
	public void setCurrentPage(int nFontSizeIndex) {
		// リストの選択肢のフォントサイズを入れる場合
		//レンダラに変更内容を伝える
		
		if (nFontSizeIndex >= 0) {
			this.fontSize = nFontSizeIndex;
			this.setVirtualKeyCode(VirtualKeyCode.FONT_SIZE_CHANGE);
		}
	}
	
	/**
	 * Adds new keys to keyQueue under its lock, where they wait for isInteractive; null keys and
	 * calls after release are ignored.
	 */
	@Override
	public void setVirtualKeyCode(VirtualKey vKey) {
		boolean K;
		
		// キーをキューに入れる
		if ((this.keyQueue != null) && (vKey != null)) {
			synchronized (this.keyQueue) {
				K = this.keyQueue.add(vKey);
				if (K == false) {
					LogUtil.logMessage(LogLevel.Debug, "UIManager", "add failed vkey " + vKey.toString());
				} else {
					LogUtil.logMessage(LogLevel.Debug, "UIManager", "add success vkey " + vKey.toString());
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// managerはdestroyでも破棄しない
	}

	@Override
	public void onNewIntent() {
	}

	@Override
	public void onSaveState(Bundle outState) {
		// TODO 画面回転時対応
	}

	/**
	 * Sends REDRAW to the ViewerState controller, not to this object's keyQueue.
	 */
	@Override
	public void refresh() throws CodedException {
		if (this.controller != null) {
			this.controller.setVirtualKeyCode(VirtualKeyCode.REDRAW);
		} else {
			throw new CodedException(LifecycleErrorCode.PARAM_CONTROLLER_LIFECYCLE);
		}
	}

	@Override
	public void onBackPressed() throws CodedException {
		resumed = true;

		if (this.pageController != null) {
			this.pageController.onBackPressed();
		}
	}
	
	/**
	 * A page of -1 throws before any state changes. For onTouch(5, 120, false) the jump stays
	 * pending, and the next RESUME queues MOVEPAGE, which sets mode 5 and page number 120.
	 */
	@Override
	public void onTouch(int nPageNumber, int nOffset, boolean bAnimation ) throws CodedException {
		if (nPageNumber == -1) {
			throw new CodedException(UiManagerError.PARAM_JUMPPAGE_UIMANAGER);
		}
		this.jumpPage = nPageNumber;
		this.jumpOffset = nOffset;

		if (bAnimation) {
			this.setVirtualKeyCode(VirtualKeyCode.MOVEPAGE);
			resumed = false;
		} else {
			pendingAction = ViewerAction.JUMP;

		}
	}
	
	/**
	 * Takes one key per call and returns handleVirtualKey's result while holding the tempKeyQueue
	 * lock. With nothing waiting it sets the action to NONE and returns SUCCESS.
	 */
	@Override
	public ErrorCode getRenderer() {
		ErrorCode result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
		
		if (this.tempKeyQueue == null) {
			return UiManagerError.PARAM_QUEUE_UIMANAGER;
		}
		
		synchronized (this.tempKeyQueue) {
			if (this.tempKeyQueue.size() != 0) {
				// リクエストがあれば
				result = this.handleVirtualKey((VirtualKeyCode) this.tempKeyQueue.poll());
			} else {
				if (this.controller != null) {
					this.controller.getActionInfo().setAction(ViewerAction.NONE);
				}
				
			}
		}
		
		return result;
	}

	@Override
	public void onRestart() {
		// The lifecycle handlers have no RESTART key; nothing to pass on.
	}

	@Override
	public void onFinish() {
		// FINISH only clears the action (see handleVirtualKey); nothing to pass on.
	}

}
