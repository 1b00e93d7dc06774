/*
 * Hosts the book viewer: on resume or restore it builds a ReaderView from the "bs_param" map found
 * in the launch intent or the saved state, or shows a CpListView list (or a warning dialog) when
 * no such map exists. Menu screens are started for result with request code 0, and
 * onActivityResult turns their result codes into calls on the view's dialog handler, HeaderCache
 * or sub page view before passing a final code to DialogHandler.setResultCode. Rotation is
 * coordinated through the lock semaphore: onStateChanged takes the permit when the requested
 * orientation differs from the current one, and onConfigurationChanged releases it after reloading
 * pages. onPause either suspends the view or, when a redraw is requested, hands an exit result to
 * CallBs and finishes.
 */
package jp.co.telteno.android.bsreaderfors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

import app.DeviceUtil;
import jp.co.telteno.android.bsreader.CallBs;
import jp.co.telteno.android.bsreader.CpListView;
import jp.co.telteno.android.bsreader.dialog.CpConnection;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.DialogManager;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.dialog.LoadController;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.ErrorMessages;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.viewer4.ViewerState;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.viewer3.PageRenderer;
import jp.co.telteno.android.bsreaderfors.auth.AuthClient;
import jp.co.telteno.android.bsreaderfors.menu.MenuAbout;
import jp.co.telteno.android.bsreaderfors.menu.MenuAbtBooksurfing;
import jp.co.telteno.android.bsreaderfors.menu.MenuHelp;
import jp.co.telteno.android.bsreaderfors.menu.MenuIndex;
import jp.co.telteno.android.bsreaderfors.menu.MenuTop;

public class BSReader extends BookActivity {

	/**
	 * Null until initView finds params and null again after onDestroy; onPause, onResume and
	 * onPrepareOptionsMenu check it, while onActivityResult and onOptionsItemSelected use it
	 * directly.
	 */
	private ReaderView gameView = null;

	/**
	 * initView assigns this only when a bundle exists, so a missing bundle keeps the earlier
	 * value; onResume uses it to decide whether to resume the view.
	 */
	private boolean hasParams = false;

	/**
	 * Set by onRestoreInstanceState so the next initView reads savedState instead of the intent
	 * extras; initView clears it after that one use.
	 */
	private boolean restoringState = false;

	private Bundle savedState = null;

	/**
	 * Captured before each replayed configuration change; while LoadController is not initialized
	 * it is the orientation requested again.
	 */
	private int savedOrientation;

	private void initView() {
		Bundle bundle = null;
		if (restoringState == false) {
			bundle = getIntent().getExtras();
		} else {
			restoringState = false;
			bundle = savedState;
		}

		HashMap params = null;

		// This becomes true only when a bundle exists and holds "bs_param".
		if ( bundle != null ) {
			params = (HashMap) bundle.get("bs_param");
			hasParams = params != null;
		}

		try {
			if ( hasParams == true ) {
				// ステータスバー表示の有無は、オプション画面の設定に従う
				boolean flag = false;
				// Any exception while reading the setting leaves flag false, so the window goes
				// fullscreen.
				try {
					flag = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("status_bar_setting", false);
				}
				catch ( Exception e ) {
				}
				if ( flag == false ) {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				gameView = new ReaderView(this, params);
				setContentView(gameView);

				AuthClient callback = new AuthClient();
				callback.setConfig(((ReaderView)gameView).cpConnection);
				gameView.controller.setCallback(callback);

				// Records the current orientation and replays a configuration change, so the
				// rotation handling runs once for the new view.
				savedOrientation = getResources().getConfiguration().orientation;
				onConfigurationChanged(getResources().getConfiguration());
				gameView.requestFocus();
			} else {
				// If load returns null, both OK and cancel on the warning call onPause, which
				// exits the process because gameView is still null.
				ListView cp = new CpListView(this).load();
				if (cp != null) {
					setContentView(cp);
				} else {
					// ワーニングダイアログ
					new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_menu_help) // 表示するアイコン
							.setTitle(
								LocaleText.localizedTitle( DialogText.APP_ICON_START_WARNING_TITLE))
							.setMessage(LocaleText.localizedTitle( DialogText.APP_ICON_START_WARNING))
							.setPositiveButton(LocaleText.localizedTitle(DialogText.DIALOG_OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									onPause();
								}
							})
							.setOnCancelListener( new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel( DialogInterface dialog){
									onPause();
								}
							}).show();
				}
			}
		}
		catch ( StoryException e ) {
			// A StoryException from building the view or the list shows an error dialog whose
			// dismissal ends the process.
			showErrorDialog(e.getCode());
		}
	}

	/**
	 * OK and cancel both end the process with System.exit(0), so this dialog never returns to the
	 * viewer.
	 */
	private void showErrorDialog(int code) {
		String title = ErrorMessages.getMessage(ErrorCode.ERROR_TITLE);
		String message = ErrorMessages.getMessageForCode(code);
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(LocaleText.localizedTitle(DialogText.DIALOG_OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					System.exit(0);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					System.exit(0);
				}
			})
			.show();
	}

	@Override
	public void onAction(ViewerState menuData, MenuCommand menuCmd) {
		// Opens the screen the command names, as onItemSelected opens the menu: the result comes
		// back through onActivityResult, and onResume's ReaderView.resume wakes the waiting viewer.
		Class<?> screen = menuCmd == MenuCommand.HELP_TITLE ? MenuHelp.class
				: menuCmd == MenuCommand.HELP_INFO ? MenuAbout.class
				: menuCmd == MenuCommand.HELP_VERSION ? MenuAbtBooksurfing.class : MenuIndex.class;
		startActivityForResult(new Intent(getApplicationContext(), screen).putExtra("MENU_DATA", menuData), 0);
	}

	@Override
	public void onItemSelected(ViewerState menuData) {

		Intent intMenuTop = new Intent(getApplicationContext(), MenuTop.class);
		intMenuTop.putExtra("MENU_DATA", menuData);

		// Passes the currently requested orientation along; the result comes back to
		// onActivityResult with request code 0.
		intMenuTop.putExtra( "MENU_SCR_ORIENTATION", this.getRequestedOrientation() );

		startActivityForResult(intMenuTop, 0);

	}

	@Override
	public void onViewerStart() {
        BookView v = this.gameView;
        if ( v != null && v.bookData != null ) {
        	// The orientation is unlocked only when the view has book data and allows rotation.
        	if(v.isRotationAllowed()){
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        	}
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0) {

			// ret starts as the menu's result code; codes 5 and 6 replace it with 1 before it
			// reaches DialogHandler.setResultCode.
			int ret = resultCode;

			// Sound settings are reloaded on every return from a menu screen.
			SoundPlayer.loadSettings(this);

			if (data != null) {
				Bundle bundle = data.getExtras();
				ViewerState menuData = (ViewerState) bundle.get("MENU_DATA");
				// With extras: 1 sets the dialog mode from the page number, 3 stores the total
				// page count as HeaderCache's pending index, 4 resets the view while keeping its
				// state, and 5 applies the "now" index as the dialog style; other codes change
				// nothing here but are still passed on.
				if ( resultCode == 1 ) {
					gameView.dialogHandler.setModeFromCode(menuData.getPageNo());
				} else if ( resultCode == 3 ) {
					HeaderCache.setPendingIndex(menuData.getTotalPages());
				} else if ( resultCode == 4 ) {
					gameView.resetViewKeepState();
				} else if ( resultCode == 5 ) {
					int index = bundle.getInt( "now" );
					gameView.dialogHandler.setDialogStyle(index);
					ret = 1;
				}
			}
			else
			{
				// 3Dモードのブックマーク処理
				if ( resultCode == 6 ) {
					// ブックマークリストで選択ページにジャンプする場合
					
					int page = gameView.subPageView.getCurrentPage();
			        // For code 6, the effect controller's popNext for the current page supplies
			        // the dialog style index.
			        int index = gameView.subPageView.effectController.popNext(page);
			        
					gameView.dialogHandler.setDialogStyle(index);
					
					ret = 1;
				
				
				} else if ( resultCode == 7 ) {
					// ブックマークリストからリターンする場合
					
					gameView.cpConnection.setReady(false);
					gameView.setDialogIndex(14);

					DialogManager.setResult(2);

				}
			}

			// Runs for every result with request code 0, including null data with codes other than
			// 6 and 7.
			DialogHandler.setResultCode(ret);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// 回転処理
		if (gameView == null) {
			// view作成前に回転イベントが来たら終了
			super.onConfigurationChanged(newConfig);
			return;
		}
		// While LoadController is initialized, zero available permits means onStateChanged has
		// taken the permit for a rotation it requested, so pages are rescaled and the permit
		// returned; otherwise handleRotation runs if the view has book data and allows rotation.
		if(LoadController.isInitialized()){
			if(lock.availablePermits() == 0){
				// セマフォが取れた ＝ 回転処理からの回転要求
				// スケーリングを再計算
				gameView.reloadPages();
				// Viewer mode 3 also rescales the main page renderer when one exists.
				if (gameView.bookData.getViewerMode() == 3) {
					PageRenderer pr = gameView.mainPageView;
					if(pr != null){
						pr.reloadScale();
					}
				}

				// セマフォを返す
				lock.release();
			}
			else
			{
				// ボタン等による回転要求
				BookView v = this.gameView;
		        if ( v != null && v.bookData != null ) {
					if(v.isRotationAllowed()){
						gameView.handleRotation();
					}
		        }			
			}
		}
		else
		{
			// Before loading is initialized, the configuration is forced back to savedOrientation
			// and that orientation is requested again through onStateChanged; orientations other
			// than portrait and landscape request nothing.
			newConfig.orientation = savedOrientation;
			if(savedOrientation == Configuration.ORIENTATION_PORTRAIT){
				// 縦
				onStateChanged(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
				if(savedOrientation == Configuration.ORIENTATION_LANDSCAPE){
				// 横
				onStateChanged(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			if(lock.availablePermits() != 1){
				// セマフォの値もクリーンにしとく
				lock = new Semaphore(1, true);
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onStateChanged(int orientation) {
		int newOrientation;
		// Example: while the screen is portrait, a request for SCREEN_ORIENTATION_LANDSCAPE
		// differs, so the permit is taken before the request and onConfigurationChanged gives it
		// back after reloading pages.
		boolean isPortrate = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		newOrientation = (isPortrate) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if (orientation != newOrientation) {
			// 回転要求来てるのに縦横切り替え終わってない場合、回転処理中なのでセマフォでこの先の処理を待つ
			if(lock.availablePermits() != 1){
				// セマフォの値もクリーンにしとく
				lock = new Semaphore(1, true);
			}
			// An interrupt while acquiring is ignored and the orientation request still goes
			// ahead.
			try {
				// ここで回転処理を待つ。
				lock.acquire();
				
			} catch (InterruptedException e) {
			}
		}
		setRequestedOrientation(orientation);

		// 縦横モードの保存
		Configuration newConfig = getResources().getConfiguration();
		// Writes the requested orientation into the Configuration returned by getResources,
		// mapping any value other than portrait to landscape.
		if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		else {
			newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
	}
	
	@Override
	public void onViewerStop() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtil.setDisplayFlag(this, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the view's resources and drops the reference before asking for a garbage
		// collection; CallBs.pendingParams is cleared even when there is no view.
		if ( gameView != null ) {
			gameView.releaseResources();
			gameView = null;
			System.gc();
		}

        CallBs.pendingParams = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Uses gameView without a null check; onPrepareOptionsMenu shows no menu while gameView is
		// null.
		gameView.setActionOptionMenuCode(item.getItemId());
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {

		ReaderView view = this.gameView;

		if (view != null) {
			// A view with a redraw request is not suspended, because that path finishes the
			// activity and hands off to CallBs below.
			if (!view.isRedrawRequested()) {
				view.suspend();
			}
			HeaderCache controller = view.headerCache;
			if (controller != null) {
				controller.close();
			}
		}

		super.onPause();

		// With no view, as on the list and warning screens, the process exits outright.
		if ( view == null ) {
		    System.exit(0);
		}
		else if ( view.isRedrawRequested() ) {
			// CallBs receives "exit_url" together with the finish URL when the view has one,
			// otherwise "exit".
			String fu = view.getNSfinishURL();
			Thread worker = view.worker;

			Intent i = new Intent( this, CallBs.class );
			if ( fu != null ) {
				i.putExtra( "bs_result", "exit_url" );
				i.putExtra( "url", fu );
			}
			else {
				i.putExtra( "bs_result", "exit" );
			}
			startActivity( i );

			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gameView == null) {
			return false;
		}

		super.onPrepareOptionsMenu(menu);

		gameView.onPrepareMenu(menu);

		// Returning whether any item is visible lets the view suppress the whole menu by hiding
		// all of its items.
		return menu.hasVisibleItems();
	}

	@Override
	protected void onRestoreInstanceState(Bundle s) {
		// pendingParams is put back on CallBs before initView builds the view from the saved
		// bundle; onResume then skips initView because gameView is already set.
		restoringState = true;
		savedState = s;
        CallBs.pendingParams = (HashMap) s.getSerializable("CallBsParam");
		initView();
		super.onRestoreInstanceState(s);
	}

	@Override
	public void onResume() {

		if (gameView == null) {
			initView();// 復帰時は生成されないので
		}

		ReaderView view = this.gameView;

		if (view != null) {
			// The view's threads and header cache are restarted only on the params path; the
			// orientation replay below runs even without a view, where onConfigurationChanged
			// simply returns.
			if ( hasParams == true ) {
				// 復帰時はスレッド再構築
	            view.resume();
	            view.headerCache.open(this);
			}
		}



		savedOrientation = getResources().getConfiguration().orientation;
		onConfigurationChanged(getResources().getConfiguration());
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ReaderView v = this.gameView;
		if(v != null){
			CpConnection param = v.cpConnection;
			if(param != null){
				// Saved under "bs_param", the same key initView reads, so a restore rebuilds the
				// view from this map. Nothing is saved when the cpConnection is null.
				outState.putSerializable( "bs_param" , param.toParamMap() );
		        // pendingParams is saved beside the view parameters so onRestoreInstanceState can
		        // restore it on CallBs before initView runs.
		        outState.putSerializable("CallBsParam", (HashMap)CallBs.pendingParams);
			}
		}
	}
}
