/*
 * Hosts the hybrid viewer. onCreate builds a HybridController from the bs_param extra and sets it
 * as the content view, and later lifecycle callbacks, keys, touches, menus and activity results
 * are passed to it as VirtualKeyCode events. Once the controller reports that it has exited,
 * onPause starts CallBs with a bs_result of exit_next, exit_url or exit and finishes this
 * activity.
 */
package jp.co.telteno.android.bsreader.mode3.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.HashMap;

import app.DeviceUtil;
import jp.co.telteno.android.bsreader.CallBs;
import jp.co.telteno.android.bsreader.controller.HybridController;
import jp.co.telteno.android.bsreader.ui.manager.VirtualKeyCode;

/**
 * ハイブリッドビューアのホスト。CallBsがtype=hyのときに起動する。
 * ライフサイクル、キー、タッチ、オプションメニュー、アクティビティ結果をHybridControllerへ渡し、
 * ビューアが終了したらBSReader.onPauseと同様にCallBsへ結果を返す。
 */
public class BSHyMainActivity extends Activity {

	/** 起動パラメータ（次作品起動時にprev_paramとして返す） */
	private HashMap<String, Object> params = null;

	private HybridController controller = null;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView below, since Android rejects window
		// feature requests made later.
		DeviceUtil.setDisplayFlag(this, true);

		Bundle bundle = getIntent().getExtras();
		// Without the extra an empty map is used, so the controller and the later prev_param get a
		// non-null map.
		params = (bundle != null && bundle.get("bs_param") != null)
				? (HashMap<String, Object>) bundle.get("bs_param") : new HashMap<String, Object>();

		controller = new HybridController(this, params);
		setContentView(controller);
		controller.dispatchEvent(VirtualKeyCode.CREATE, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		controller.dispatchEvent(VirtualKeyCode.START, null);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		controller.dispatchEvent(VirtualKeyCode.RESTART, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.dispatchEvent(VirtualKeyCode.RESUME, null);
	}

	@Override
	protected void onPause() {
		// PAUSE reaches the controller first; isExited is checked only after it has been handled.
		controller.dispatchEvent(VirtualKeyCode.PAUSE, null);
		super.onPause();

		// ビューアが終了していればCallBsへ戻る（次作品、URL、終了）
		if (controller.isExited()) {
			Intent i = new Intent(this, CallBs.class);
			// A pending jump to a named next content wins over a jump URL; with neither, the
			// result is a plain exit.
			if (controller.hasJumpPending() && controller.getNextContentsName() != null) {
				i.putExtra("bs_result", "exit_next");
				i.putExtra("next", controller.getNextContentsName());
				i.putExtra("prev_param", params);
			} else if (controller.hasJumpPending() && controller.getJumpUrl() != null) {
				i.putExtra("bs_result", "exit_url");
				i.putExtra("url", controller.getJumpUrl());
			} else {
				i.putExtra("bs_result", "exit");
			}
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onStop() {
		controller.dispatchEvent(VirtualKeyCode.STOP, null);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		controller.dispatchEvent(VirtualKeyCode.DESTROY, null);
		// 終了していなければ、アクティビティを閉じずにビューアのループを終える
		if (!controller.isExited()) {
			controller.requestStop();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// super runs first, so the controller receives outState after the framework has written
		// the view state into it.
		controller.dispatchEvent(VirtualKeyCode.SAVED, outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		controller.dispatchEvent(VirtualKeyCode.RESTORE, savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		controller.dispatchEvent(VirtualKeyCode.CONFIGROTATE, newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request and result codes are passed on unchanged, together with the data intent.
		controller.dispatchIntentEvent(VirtualKeyCode.ACTIVITYRESULT, requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The controller gets each key first; only keys it does not consume reach the default
		// Activity handling.
		return controller.handleKey(event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return controller.handleKey(event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return controller.handleTouch(event) || super.onTouchEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu be shown; its items come from the controller.
		controller.updateMenu(menu, true);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// メニューを作り直し、OPENMENUを通知する
		controller.dispatchEvent(VirtualKeyCode.OPENMENU, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is always reported as handled, so no default menu handling runs after it.
		controller.dispatchEvent(VirtualKeyCode.MENUSELECTED, item);
		return true;
	}
}
