/*
 * Receives launch requests from other apps, checks the device against identifiers in the request
 * URI, and starts one of two reader activities (BS or hybrid mode) with the parsed parameters. The
 * static pendingParams map holds the parameters of the content now launched. storeParams fills it,
 * getMode and createLaunchIntent read it to pick the target class, and exit results or launch
 * errors clear it. onResume is the dispatcher: it first applies any "bs_result" exit result, then
 * either fetches the next story's parameters on a worker thread for "exit_next", handles a VIEW
 * intent, or shows the bookshelf list. Every pause finishes the activity, so each launch is a
 * short pass through onResume.
 */
package jp.co.telteno.android.bsreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.DeviceUtil;
import app.dialog.DialogListener;
import app.dialog.DialogUtil2;
import app.http.HttpRequest;
import app.log.LogUtil;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.exception.ResourceStringResolver;
import jp.co.telteno.android.bsreader.mode3.main.launch.LaunchError;
import jp.co.telteno.android.bsreader.nextstory.NextStoryClient;

/**
 * 他アプリ起動用Activity
 * 
 * <p>インテントのURIからパラメータを解釈し、リーダーのActivityを起動する。</p>
 */
public class CallBs extends Activity {
	
	/** 起動待ち時のパラメータ */
	public static HashMap<String, String> pendingParams;

	/** リストア状態管理 */
	private boolean restored = false;

	/** 終了中フラグ */
	private boolean finishing = false;

	/**
	 * 起動モード（BSモードかハイブリッドモードか）
	 */
	private enum BsMode {
		/**
		 * Keys are matched case-insensitively against the "type" URI parameter. "hy" selects
		 * hybrid mode, and any other value or a missing type falls back to BS.
		 */
		BS("bs"), HYBRID("hy");

		String key;

		BsMode(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/** 警告ダイアログ */
	private AlertDialog dialog = null;

	/**
	 * アクティビティ生成時
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "CallBs onCreate:"
				+ this.hashCode());

		DeviceUtil.setup(this, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from ever being shown.
		return false;
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS",
				"CallBs onRestoreInstanceState:" + this.hashCode());
		// Set when the system recreates this activity from saved state. onResume then finishes
		// instead of repeating the launch, and resets the flag.
		restored = true;
	}

	/** レジューム時 */
	@Override
	public void onResume() {
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "CallBs onResume:"
				+ this.hashCode());
		super.onResume();
		
		Intent intent = this.getIntent();
		// handleExitResult must run first because it clears pendingParams for "exit", "exit_url"
		// and "exit_error". "exit_next" is checked separately because it is not treated as a
		// finish.
		boolean isFinish = handleExitResult(intent);
		boolean isNext = isExitNext(intent);

		if (!isNext) {
			// リストア状態ならば無視する
			if (restored || isFinish) {
				// Example: the reader returns with bs_result="exit", so handleExitResult clears
				// pendingParams and returns true, and this branch finishes without starting
				// anything.
				restored = false;
				finish();
				return;
			}
			
			String action = intent.getAction();
			int flag = intent.getFlags();
			LogUtil.logMessage(LogUtil.LogLevel.Debug, "CallBS", "action : " + action);
			
			// A VIEW intent carries the launch URI. A non-VIEW intent brought to front while a
			// launch is pending just finishes. Anything else, such as a home-screen start, shows
			// the bookshelf list.
			if (Intent.ACTION_VIEW.equals(action)) {
				handleViewIntent(intent);
			}  
			else if (Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT == (flag & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
					&& pendingParams != null) {
				// 前面に戻された場合は終了する。
				finish();
			}
			else {
				if (!isNext) {
					showCpListView();
				}
			}
		} else {
			handleNextLaunch(intent);
		}
	}

	/**
	 * The whole decision runs under the class lock that also guards pendingParams, so reading,
	 * comparing and storing it form one step. A missing result or missing cgi gives a parameter
	 * error. A failed device check gives an auth error. With nothing pending, the request is
	 * stored and started. When cgi, cpid, name and type all match the pending request, the reader
	 * is resumed; otherwise a duplicate warning is shown.
	 */
	private void handleViewIntent(Intent intent) {
		synchronized (CallBs.class) {
			HashMap<String, String> params = parseParams(intent, this);

			if (params != null && params.containsKey("cgi")) {
				// 端末認証
				boolean isAuth = checkDeviceAuth(this, params);
				if (isAuth) {
					// 前回終了時コンテンツ情報
					String url = params.get("cgi");
					String oldCgi = "";
					if (pendingParams != null
							&& pendingParams.containsKey("cgi")) {
						oldCgi = pendingParams.get("cgi");
					}

					// cpid and name default to "" on both sides, so a key that is absent from both
					// the new request and the pending one still counts as equal.
					String cpId = "";
					if (params.containsKey("cpid")) {
						cpId = params.get("cpid");
					}

					String oldCpId = "";
					if (pendingParams != null
							&& pendingParams.containsKey("cpid")) {
						oldCpId = pendingParams.get("cpid");
					}

					String name = "";
					if (params.containsKey("name")) {
						name = params.get("name");
					}

					String oldName = "";
					if (pendingParams != null
							&& pendingParams.containsKey("name")) {
						oldName = pendingParams.get("name");
					}

					// A missing type defaults to "bs". Example: pending {cgi:"a/b"} and new
					// {cgi:"a/b", type:"BS"} give oldMode "bs" and mode "BS", which match ignoring
					// case, so the same content resumes.
					String mode = BsMode.BS.getKey();
					if (params.containsKey("type")) {
						mode = params.get("type");
					}

					String oldMode = "";
					if (pendingParams != null) {
						if (pendingParams.containsKey("type")) {
							oldMode = pendingParams.get("type");
						} else {
							oldMode = BsMode.BS.getKey();
						}
					}

					// 前回コンテンツ情報と異なるようなら表示
					if (pendingParams == null) {
						// 新規起動
						LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS",
								"CallBs onResume:新規起動");
						// Because pendingParams was null, the merge in storeParams is a plain
						// copy. startWithParams then receives the shared map rather than the local
						// parsed one, so flags it adds reach the launch extra.
						storeParams(params);
						startWithParams(pendingParams);
					} else if (url.equals(oldCgi) && cpId.equals(oldCpId)
							&& name.equals(oldName)
							&& mode.equalsIgnoreCase(oldMode)) {
						// 同コンテンツ復帰
						LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS",
								"CallBs onResume:同コンテンツ復帰");
						// No bs_param extra is attached here; the target activity is addressed by
						// class name only.
						this.startTargetActivity();
					} else {
						// 他コンテンツ起動中
						LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS",
								"CallBs onResume:他コンテンツ起動中");
						// Both OK and cancel in the warning bring back the reader of the pending
						// content. pendingParams is left unchanged, so the new request is dropped.
						showDuplicateWarning();
					}
				} else {
					// 端末認証エラー
					LogUtil.logMessage(LogUtil.LogLevel.Error, "BS",
							"CallBs onResume:端末認証エラー");
					showStartError(LaunchError.AUTH_CALLACTIVITY);
				}
			} else {
				// 起動パラメータ不足
				LogUtil.logMessage(LogUtil.LogLevel.Error, "BS",
						"CallBs onResume:起動パラメータエラー");
				showStartError(LaunchError.PARAM_CALLACTIVITY);
			}
		}
	}

	/**
	 * 書庫一覧画面の取得
	 */
	private void showCpListView() {
		CpListView listView = new CpListView(this);
		ListView lv = listView.load();
		// When load yields no list view, a help dialog is shown instead, and its cancel, click and
		// dismiss all finish the activity.
		if (lv != null) {
			// 書庫一覧設定
			this.setContentView(lv);
		} else {
			// ホーム起動警告表示
			Resources res = this.getResources();
			if (res != null) {
				DialogUtil2.createMessageDialog(this,
						android.R.drawable.ic_menu_help, res
								.getString(ResourceIds.app_icon_start_warning_title),
						res.getString(ResourceIds.app_icon_start_warning), res
								.getString(ResourceIds.dialog_button_OK),
						null, new DialogListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}

							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
			} else {
				// With no resources no dialog can be built. Calling onPause reaches its finish
				// branch, because finishing is still false.
				this.onPause();
			}
		}
	}

	/**
	 * インテントのURIからパラメータを取得する
	 * @param intent
	 * @param context
	 */
	private HashMap<String, String> parseParams(Intent intent, Context context) {
		HashMap<String, String> params = null;

		// Any exception from reading or parsing the URI is logged and yields null, which
		// handleViewIntent reports as a parameter error.
		try {
			Uri uri = intent.getData();
			UriParamParser parser = new UriParamParser(uri, context);
			params = parser.getParamMap();
		} catch (Exception e) {
			LogUtil.logException("CallBS", e);
		}

		return params;
	}

	/**
	 * 端末認証を行う。
	 * 
	 * @return 端末認証許諾時＝true 未認証時＝false
	 */
	private boolean checkDeviceAuth(Context context,
			Map<String, String> params) {
		boolean result = false;
		// Checks run in a fixed order and stop at the first failure. Each check passes when its
		// parameter is missing or empty, so a URI with none of imei, imsi, androidid, telno or
		// sims always passes. Example: imei present and matching but telno present and different
		// makes checkPhoneNumber return false, so the result is false.
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		result = checkImei(manager, params);
		if (!result) {
			return false;
		}
		result = checkImsi(manager, params);
		if (!result) {
			return false;
		}
		result = alwaysAllow(manager, params);
		if (!result) {
			return false;
		}
		result = checkAndroidId(manager, context, params);
		if (!result) {
			return false;
		}
		result = checkPhoneNumber(manager, params);
		if (!result) {
			return false;
		}
		result = checkSimSerial(manager, params);
		if (!result) {
			return false;
		}
		return result;
	}

	/**
	 * ターゲットアクティビティ起動する
	 */
	private void startTargetActivity() {
		// The target class comes from the type in pendingParams, so pendingParams must be non-null
		// here; getMode reads it without a null check.
		Intent intent = createLaunchIntent();
		this.startActivity(intent);
	}

	/**
	 * パラメータを付けて起動する
	 * 
	 * @param params
	 */
	private void startWithParams(HashMap<String, String> params) {
		// 起動可能か確認
		ErrorCode result = checkStartable();
		// On failure, the error dialog finishes the activity. pendingParams is cleared so that the
		// next VIEW intent counts as a fresh launch.
		if (result != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
			LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS",
					"CallBs onResume:条件を満たしていないため起動失敗");
			showStartError(result);

			// エラー時
			synchronized (CallBs.class) {
				pendingParams = null;
			}
		} else {
			//	ssl.txtに含まれるホストならSSLフラグを設定する
			List<String> ssl = readSslList();
			if(pendingParams != null && ssl != null) {
				String check = pendingParams.get("cgi");
				if(check != null) {
					String cgi = check.split("/")[0];
					if(ssl.contains(cgi)) {
						setSslFlag("1");
					}
				}				
			}

			Intent intent = createLaunchIntent();
			// Both callers pass pendingParams itself, so the ssl flag set just above is already in
			// the map put into the extra.
			intent.putExtra("bs_param", params);
			this.startActivity(intent);
		}
	}

	/**
	 * SSLフラグを待ちパラメータに設定する
	 * @param isSSL
	 */
	private static synchronized void setSslFlag(String isSSL) {
		// This method shares the class lock with the synchronized (CallBs.class) blocks. A null
		// flag or no pending map leaves the state unchanged.
		if (pendingParams != null) {
			if (isSSL != null) {
				pendingParams.put("ssl", isSSL);
			}
		}		
	}

	/**
	 * ssl.txt読み込み
	 * 
	 * @return
	 */
	private List<String> readSslList() {
        // Each asset line becomes one entry verbatim. If reading fails partway, the entries read
        // so far are returned.
        List<String> list = new ArrayList<String>();
        InputStream is = null;
        BufferedReader reader = null;
        
        try {
            // assets内のファイルの読込
            is = getAssets().open("ssl.txt");
            reader = new BufferedReader(new InputStreamReader(is));
            for(String line; (line = reader.readLine()) != null;){ //BufferedReader からの行の読み込み
                list.add(line); //文字列格納
            }
        } catch (Exception e){
    		LogUtil.logException("CallBS", e);
        }
        finally {
            try{
            	if (is!=null) is.close();    //InputStream のクローズ
            	if (reader!=null) reader.close();    //BufferedReader のクローズ
            } catch(Exception e){
        		LogUtil.logException("CallBS", e);
            }
        }
        return list;
	}

	/**
	 * スタート可能か確認する
	 * 
	 * @return エラーコード
	 */
	private ErrorCode checkStartable() {
		ErrorCode result;

		// BS mode needs no checks. Hybrid mode checks the API level and the memory class.
		BsMode mode = getMode();
		if (mode == BsMode.HYBRID) {
			result = checkHybridStartable();
		} else if (mode == BsMode.BS) {
			result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
		} else {
			result = LaunchError.FAILSTART_CALLACTIVITY;
		}

		return result;
	}

	/**
	 * ターゲットアクティビティを生成する
	 * 
	 * @return ターゲットアクティビティ
	 */
	private Intent createLaunchIntent() {
		String className;
		Intent intent;
		// Both branches build an explicit intent by class name within this app's context, with no
		// action or data.
		if (getMode() == BsMode.HYBRID) {
			intent = new Intent();
			className = "jp.co.telteno.android.bsreader.mode3.main.BSHyMainActivity";
		} else {
			intent = new Intent();
			className = "jp.co.telteno.android.bsreaderfors.BSReader";
		}
		intent.setClassName(this, className);

		return intent;

	}

	/**
	 * 待ちパラメータから起動モードを取得する
	 * 
	 * @return
	 */
	private static synchronized BsMode getMode() {
		// Example: type "HY" gives HYBRID; type "bs", "xyz" or no type gives BS. pendingParams
		// must be non-null.
		BsMode result = BsMode.BS;

		if (pendingParams.containsKey("type")) {
			String raw = pendingParams.get("type");
			if (BsMode.HYBRID.getKey().equalsIgnoreCase(raw)) {
				result = BsMode.HYBRID;
			} else {
				// default BS Mode
				result = BsMode.BS;
			}
		} else {
			// default BS Mode
			result = BsMode.BS;
		}

		return result;
	}

	/**
	 * ハイブリッドのスタート可能確認を行う。
	 * 
	 * @return エラーコード
	 */
	private ErrorCode checkHybridStartable() {
		ErrorCode result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;

		// API 7以上のみがサポート対象
		int sdkVersion = Build.VERSION.SDK_INT;
		// Below API level 7 the result is the version error. Otherwise a memory class under 24
		// gives the memory error; for example, a memory class of 16 yields MEMORY_CALLACTIVITY.
		if (sdkVersion < 7) {
			LogUtil.logMessage(LogUtil.LogLevel.Error, "BS",
					"CallBs isHybridStartAble:Less than API7");
			result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.VERSION_CALLACTIVITY;
		} else {
			// メモリ確認
			MemoryChecker checker = new MemoryChecker();
			int limit = checker.getMemoryClass2();
			if (limit < 24) { // Minimum = 24MB
				LogUtil.logMessage(LogUtil.LogLevel.Error, "BS",
						"CallBs isHybridStartAble:Less than Memory 24MB");
				result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.MEMORY_CALLACTIVITY;
			}

		}

		return result;
	}

	/** 警告ダイアログ表示 */
	private void showDuplicateWarning() {
		Resources res;
		String title;
		String message;

		res = this.getResources();
		title = res.getString(ResourceIds.dialog_title_confirmation);
		message = res.getString(ResourceIds.app_duplicate_warning);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		// OK時の処理
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startTargetActivity();
					}
				});

		// キャンセル時
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				startTargetActivity();
			}
		});

		// 検索キーで無効化
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consuming the search key keeps it from acting on the dialog; all other keys get
				// default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}

		});

		// Kept in a field so that onPause can dismiss it before the activity finishes.
		dialog = builder.create();
		dialog.show();

	}

	/**
	 * 起動エラー表示を行う
	 * 
	 * @param error
	 */
	private void showStartError(ErrorCode error) {
		String message;
		String negative;

		// エラーダイアログ表示を行う
		negative = this.getResources().getString(
				ResourceIds.dialog_button_FINISH);

		// エラーコード番号取得
		int code = error.getCode();
		// The dialog title is the numeric error code and the message is looked up in ResourceIds
		// for this error. Both cancel and the button finish the activity.
		message = ResourceStringResolver.lookupString(this,
				ResourceIds.class, error);

		// ダイアログ表示
		DialogUtil2.createErrorDialog(this,
				android.R.drawable.ic_dialog_alert, Integer.toString(code)
						+ "",
				message,
				negative,
				new DialogListener() {

					/**
					 * キャンセル時の処理
					 */
					public void onCancel(DialogInterface dialog) {
						finish();
					}

					/**
					 * ボタンクリック時の処理
					 */
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				});
	}

	/**
	 * 終了中フラグを立てて終了する
	 */
	@Override
	public void finish() {
		// Set before super.finish so that the onPause that follows doesn't call finish a second
		// time.
		finishing = true;
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "CallBs finish:"
				+ this.hashCode());
		super.finish();
	}

	/**
	 * 待ちパラメータを設定する
	 */

	public static synchronized void storeParams(Map<String, String> params) {
		// Entries are merged rather than replaced, so keys from an earlier launch that the new map
		// lacks stay in place. Example: pending {cgi:"a", ssl:"1"} merged with {cgi:"b"} gives
		// {cgi:"b", ssl:"1"}. A null argument still leaves an empty map created.
		if (pendingParams == null) {
			// HashMapの生成
			pendingParams = new HashMap<String, String>();
		}

		if(params != null) {
			for (String key : params.keySet()) {
				pendingParams.put(key, params.get(key));
			}
		}
	}

	/**
	 * ポーズ時
	 */
	public void onPause() {
		super.onPause();
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "CallBs onPause:"
				+ this.hashCode());

		// ダイアログ表示中ならば破棄する
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// 終了中でなければ終了する(起動中)
		if (!finishing) {
			this.finish();
		}
	}

	/** 廃棄時 */
	public void onDestroy() {
		super.onDestroy();
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "CallBs onDestroy:"
				+ this.hashCode());
	}

	/**
	 * システムメモリ使用量有効チェッカー
	 * 
	 */
	private class MemoryChecker {

		/**
		 * アプリが使用可能なメモリ量(MB単位)を取得
		 * 
		 * @return アプリに使用可能なメモリ量(MB単位)
		 */
		@SuppressLint("NewApi")
		public int getMemoryClass2() {
			// ActivityManager.getMemoryClass reports the per-application heap limit in megabytes.
			return ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		}
	}

	// ///////////以下、端末認証コード
	/**
	 * Android IDを獲得し判定する。
	 * 
	 * @param manager
	 */
	private boolean checkAndroidId(TelephonyManager manager, Context context,
			Map<String, String> params) {
		String cmp = params.get("androidid");
		boolean result = false;
		if (cmp != null && !cmp.equals("")) {
			String device;

			// The parameter is compared with Settings.Secure.ANDROID_ID read through the passed
			// context.
			device = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (cmp.equals(device)) {
				result = true;
			}
		}  else {
			result = true;	// 認証パラメータがない場合は認証をスキップする
		}
		return result;
	}

	/**
	 * IMEI端末コードを獲得し判定する
	 * 
	 * @param manager
	 */
	private boolean checkImei(TelephonyManager manager,
			Map<String, String> params) {
		String cmp = params.get("imei");
		boolean result = false;
		if (cmp != null && !cmp.equals("")) {
			String device;

			// From API level 29, the value compared is ANDROID_ID rather than the telephony
			// identifier, so the imei parameter must then hold the Android ID. checkImsi and
			// checkSimSerial do the same.
			if (Build.VERSION.SDK_INT >= 29) {
				device = Settings.Secure.getString(this.getApplicationContext()
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				device = manager.getDeviceId();
			}

			if (cmp.equals(device)) {
				result = true;
			}
		}  else {
			result = true;	// 認証パラメータがない場合は認証をスキップする
		}
		return result;
	}

	/**
	 * IMSI端末コードを獲得し判定する
	 * 
	 * @param manager
	 */
	private boolean checkImsi(TelephonyManager manager,
			Map<String, String> params) {
		String cmp = params.get("imsi");
		boolean result = false;
		if (cmp != null && !cmp.equals("")) {
			String device;

			if (Build.VERSION.SDK_INT >= 29) {
				device = Settings.Secure.getString(this.getApplicationContext()
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				device = manager.getSubscriberId();
			}

			if (cmp.equals(device)) {
				result = true;
			}
		}   else {
			result = true;	// 認証パラメータがない場合は認証をスキップする
		}
		return result;
	}

	/**
	 * 電話番号を獲得し判定する
	 * 
	 * @param manager
	 */
	private boolean checkPhoneNumber(TelephonyManager manager,
			Map<String, String> params) {
		String cmp = params.get("telno");
		boolean result = false;
		if (cmp != null && !cmp.equals("")) {
			String device;

			// The comparison is an exact string match, so any formatting difference from the line
			// number fails.
			device = manager.getLine1Number();
			if (cmp.equals(device)) {
				result = true;
			}
		}   else {
			result = true;	// 認証パラメータがない場合は認証をスキップする
		}
		return result;
	}

	/***
	 * SIMのシリアル端末コードを獲得し判定する
	 * 
	 * @param manager
	 */
	private boolean checkSimSerial(TelephonyManager manager,
			Map<String, String> params) {
		String cmp = params.get("sims");
		boolean result = false;
		if (cmp != null && !cmp.equals("")) {
			String device;

			if (Build.VERSION.SDK_INT >= 29) {
				device = Settings.Secure.getString(this.getApplicationContext()
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				device = manager.getSimSerialNumber();
			}

			if (cmp.equals(device)) {
				result = true;
			}
		}   else {
			result = true;	// 認証パラメータがない場合は認証をスキップする
		}
		return result;
	}

	/**
	 * 常に許諾
	 * 
	 * @param manager
	 */
	private boolean alwaysAllow(TelephonyManager manager,
			Map<String, String> params) {

		// Takes a place in checkDeviceAuth's chain and never rejects.
		return true;
	}	
	// ///////////端末認証コード

	public void handleNextLaunch(Intent intent) {
		final Activity activity = this;

		// Reads the next title and the "prev_param" map from the extras and builds a client from
		// them; a null client finishes and clears pendingParams. A worker thread requests the
		// next-story key, shows progress, and waits for the client. On success it stores the
		// returned parameters and starts the reader; on cancel it finishes. On any other result it
		// asks whether to retry. Any exception here, such as a missing cpid entry, is swallowed
		// and leaves the activity as it is.
		Bundle b = intent.getExtras();
		if (b != null) {
			try {
				final Resources resources = this.getResources();
				final String nextTitle = b.getString("next");
				HashMap<String, Object> prevParams = (HashMap<String, Object>) b
						.get("prev_param");
				final String cpId = prevParams.get("cpid").toString();
				final NextStoryClient client = createSessionFromParams(prevParams);
				if (client == null) {
					restored = false;
					finish();
					synchronized (CallBs.class) {
						pendingParams = null;
					}
					return;
				}
				Thread t = new Thread(new Runnable() {

					public void run() {
						// Shared with the dialog callbacks as a three-state answer: "Y" while
						// waiting, "Yeah" after YES, "Yap" after NO or cancel. StringBuffer
						// methods are synchronized, so appends made on the UI thread are seen by
						// this thread.
						final StringBuffer builder = new StringBuffer("Y");
						client.requestNextStoryKey("keygen.php", cpId, nextTitle);

						DialogUtil2.showProgress(activity, -1, resources
								.getString(ResourceIds.dialog_title_next_launch),
								resources
										.getString(ResourceIds.dialog_message_next_launch),
								resources.getString(ResourceIds.dialog_button_CANCEL),
								new DialogListener() {

									public void onCancel(DialogInterface dialog) {
										client.cancel();
									}

									public void onClick(DialogInterface dialog,
											int which) {
										client.cancel();
									}

								}, -1, -1);

						// The thread spins until the client stops connecting, then closes the
						// progress dialog on the UI thread.
						while (client.isConnecting()) {
							// 接続が終わるまで待機
						}
						DialogUtil2.closeDialogsOnUiThread(activity,
								DialogUtil2.DialogType.PROGURESS);

						Map<String, String> params = client.getParams();
						HttpRequest.Result result = client.getStatus();
						if (result != null) {
							if (result == HttpRequest.Result.SUCCESS) {
								// パラメータの再設定（起動処理）
								params.put("name", nextTitle);
								storeParams(params);
								CallBs.this.startWithParams(pendingParams);
							} else if (result == HttpRequest.Result.CANCEL) {
								// キャンセル処理
								restored = false;
								CallBs.this.finish();
								synchronized (CallBs.class) {
									pendingParams = null;
								}
								return;
							} else {

								// リトライ問い合わせ処理
								DialogUtil2.createMessageDialog(activity, -1,
										resources
												.getString(ResourceIds.dialog_title_next_launch),
										resources
												.getString(ResourceIds.dialog_message_next_launch_error),
										resources
												.getString(ResourceIds.dialog_button_YES),
										resources
												.getString(ResourceIds.dialog_button_NO),
										new DialogListener() {

											@Override
											public void onCancel(
													DialogInterface dialog) {
												builder.append("ap");
											}

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													builder.append("eah");
													break;

												case DialogInterface.BUTTON_NEGATIVE:
													builder.append("ap");
													break;
												}
											}

										});
								// 選択待ち（外部ループ）
								while (builder.toString().equals("Y")) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										// ここでは放置
									}
								}

								// "Yap" clears the state and finishes. "Yeah" reruns
								// handleNextLaunch with the same intent, which starts a fresh
								// worker thread and key request while this thread ends.
								if (!builder.toString().equals("Yeah")) {
									// リトライしない場合は終了
									if (builder.toString().equals("Yap")) {
										// キャンセル処理
										restored = false;
										CallBs.this.finish();
										synchronized (CallBs.class) {
											pendingParams = null;
										}
										return;
									}
								}
								if (builder.toString().equals("Yeah")) {
									CallBs.this.handleNextLaunch(CallBs.this.getIntent());
								}

							}

						} else {

							// リトライ問い合わせ処理
							DialogUtil2.createMessageDialog(activity, -1,
									resources
											.getString(ResourceIds.dialog_title_next_launch),
									resources
											.getString(ResourceIds.dialog_message_next_launch_error),
									resources
											.getString(ResourceIds.dialog_button_YES),
									resources
											.getString(ResourceIds.dialog_button_NO),
									new DialogListener() {

										@Override
										public void onCancel(
												DialogInterface dialog) {
											builder.append("ap");
										}

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												builder.append("eah");
												break;

											case DialogInterface.BUTTON_NEGATIVE:
												builder.append("ap");
												break;
											}
										}

									});
							// 選択待ち（外部ループ）
							while (builder.toString().equals("Y")) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									// ここでは放置
								}
							}

							if (!builder.toString().equals("Yeah")) {
								// リトライしない場合は終了
								if (builder.toString().equals("Yap")) {
									// キャンセル処理
									restored = false;
									CallBs.this.finish();
									synchronized (CallBs.class) {
										pendingParams = null;
									}
									return;
								}
							}
							if (builder.toString().equals("Yeah")) {
								CallBs.this.handleNextLaunch(CallBs.this.getIntent());
							}

						}
					}

				});
				t.start();

			} catch (Exception e) {
				// 何もしない
			}
		}
	}

	/**
	 * Derives the base URL for the next-story client. Example: cgi "h/a/c1/view.cgi" with cpid
	 * "c1" is cut after its last "/" to "h/a/c1/", then before the last "c1" to "h/a/". If cpid is
	 * missing or not found, "h/a/c1/" is kept. An empty cgi or one without "/" gives null, as does
	 * any exception.
	 */
	private static NextStoryClient createSessionFromParams(Map<String, Object> params) {
		NextStoryClient client = null;
		try {
			String url;
			Object obj = params.get("cgi");
			if (obj != null && obj.toString().length() > 0) {
				int index = obj.toString().lastIndexOf("/");
				if (index >= 0) {
					url = obj.toString().substring(0, index + 1);
				} else {
					return null;
				}

				obj = params.get("cpid");
				if (obj != null && obj.toString().length() > 0) {
					index = url.lastIndexOf(obj.toString());
					if (index >= 0) {
						url = url.substring(0, index);
					}
				}

			} else {
				return null;
			}
			
			if(url != null) {
				client = new NextStoryClient(url);
			}
		} catch(Exception e){
			// 何もしない
		}
		return client;
	}

	/**
	 * 終了後のUrl呼び出しを行う
	 */
	private void exitReaderWithUrl(Bundle b) {
		// URLを受け取って表示する
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "CallBs endReaderExitURL:" + this.hashCode());
		String url = b.getString("url");

		// The URL is opened with ACTION_VIEW. If no app can handle it, the error is ignored, and
		// pendingParams is cleared either way.
		if (url != null) {
			Uri uri = Uri.parse(url);

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// よくわからないけど、指定のURLが変だということになる。
			}
		}

		synchronized (CallBs.class) {
			pendingParams = null;
		}
	}

	/**
	 * "exit", "exit_url" and "exit_error" each clear pendingParams and return true. Any other
	 * value, including "exit_next" or no extras, returns false and changes nothing.
	 */
	private boolean handleExitResult(Intent intent) {
		boolean result = false;
		if (intent != null) {
			Bundle b = intent.getExtras();
			String action = null;
			if (b != null) {
				action = b.getString("bs_result");
			}
			if ("exit".equals(action)) {
				exitReader();
				result = true;
			} else if ("exit_url".equals(action)) {
				exitReaderWithUrl(b);
				result = true;
			} else if ("exit_error".equals(action)) {
				exitReaderWithError();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Only inspects the extras and changes no state, so it can be called alongside
	 * handleExitResult.
	 */
	public static boolean isExitNext(Intent intent) {
		boolean result = false;
		if (intent == null) {
			return false;
		}
		Bundle b = intent.getExtras();
		String action = null;
		if (b != null) {
			action = b.getString("bs_result");
		}
		if ("exit_next".equals(action)) {
			result = true;
		}
		return result;
	}
	
	/** 正常終了 */
	private void exitReader() {
		// 終了処理のみ行う
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "CallBs endReaderExit:" + this.hashCode());
		// Clearing pendingParams makes the next VIEW intent count as a new launch rather than a
		// return to running content.
		synchronized (CallBs.class) {
			pendingParams = null;
		}
	}

	/**
	 * エラー終了
	 */
	private void exitReaderWithError() {
		// 終了処理のみ行う
		LogUtil.logMessage(LogUtil.LogLevel.Debug, "BS", "CallBs endReaderExitError:" + this.hashCode());
		// Handled the same as a normal exit; only the log message differs.
		synchronized (CallBs.class) {
			pendingParams = null;
		}
	}
}
