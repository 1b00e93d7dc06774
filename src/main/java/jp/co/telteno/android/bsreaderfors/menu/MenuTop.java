/*
 * Shows a menu screen over a viewer, reads the ViewerState passed in under the "MENU_DATA" extra,
 * and reports the user's choice back through result codes: 3 use a bookmark, 4 quit, 5 jump via
 * the index, 6 back link, 7 next search. Bookmark rows are loaded through BookmarkDao using a base
 * id looked up from the viewer data, then offered in save and use dialogs. Sound, vibration,
 * backlight and status bar settings are stored in the default SharedPreferences, and each row
 * shows a summary of its value. onCreate must load bookmarks and build the setting lists before
 * initViews, because initViews reads both. The active flag and the stored dialog keep taps from
 * stacking dialogs or screens.
 */
package jp.co.telteno.android.bsreaderfors.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telteno.android.bsreader.bookmark.BookmarkDbHelper;
import jp.co.telteno.android.bsreader.bookmark.BookmarkDao;
import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;
import jp.co.telteno.android.bsreader.bookmark.BookmarkKey;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.viewer4.ViewerState;
import jp.co.telteno.android.bsreaderfors.R;

/** メニュートップ画面 */
public class MenuTop extends Activity implements View.OnClickListener {
	/**
	 * Viewer state received from the caller; read by the view setup, page-number resolution and
	 * bookmark saving.
	 */
	private ViewerState viewerState;
	/** 欄外選択肢とbookmarkエントリーのハッシュテーブル */
	private HashMap<Integer,BookmarkEntry> entriesByIndex = new HashMap<Integer,BookmarkEntry>();
	/** オプションIndexとSQL bookmark登録番号のハッシュテーブル*/
	private HashMap<Integer,Integer> typeByIndex = new HashMap<Integer,Integer>();
	/**
	 * Save-dialog slot index to whether that slot already holds a bookmark; rebuilt by
	 * buildSaveItems each time the dialog opens.
	 */
	private HashMap<Integer,Boolean> existsByIndex = new HashMap<Integer,Boolean>();
	/** BookmarkDao.findBaseIdを使う時の、bookmark登録済検索キー */
	private long baseId;
	/** ブックマークエントリー*/
	private ArrayList<BookmarkEntry> bookmarks = new ArrayList<BookmarkEntry>();
	/** 保存、あるいは再生時のダイアログ用テキスト */
	private String existsText, notExistsText;
	/**
	 * Closed in onPause and replaced in onResume, so a dao may only be built from it while the
	 * activity is resumed or during onCreate.
	 */
	private BookmarkDbHelper dbHelper = null;
	
	/* 各設定値のリスト保持用リスト */
	private Map<String, Map<String, String[]>> settingOptions = null;
	/**
	 * Prefix put before every setting summary text.
	 */
	private String valuePrefix = null;
	/**
	 * Shown in parentheses on a second line, only under the status bar summary.
	 */
	private String reflectedNextText = null;
	/* 各設定値設定プリファレンス */
	private SharedPreferences prefs = null;
	/* 各設定値該当テキスト */
	private TextView soundSummary = null;
	private TextView vibrationSummary = null;
	private TextView backlightSummary = null;
	private TextView statusBarSummary = null;
	/* 各設定値チェックボックス */
	private CheckBox vibrationCheck = null;
	private CheckBox backlightCheck = null;
	private CheckBox statusBarCheck = null;
	/* ダイアログ */
	private AlertDialog dialog = null;
	
	/** メニュー操作受付フラグ */
	private boolean active = false;
	
	/** メニュークリックイベント */
	public void eventStart(final View aSrc){
		// Same path as onClick, for views that name this method directly; null sources are
		// ignored.
		if( aSrc != null){

			final int id = aSrc.getId();
			handleMenuItem(id);
		}
	}
	
	/** 戻ってきた場合。 */
	@Override
	protected void onActivityResult(final int aReq, final int aRes, final Intent aData) {
		super.onActivityResult(aReq, aRes, aData);
		// A child screen that returns anything but 1 leaves this menu open and sets result -1 with
		// the child's data; result 1 is passed on and this menu closes too.
		if(aRes != 1){
			this.setResult(-1,aData);
		}else{
			this.setResult(aRes,aData);
			this.finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		if( v != null ){
			final int id = v.getId();
			handleMenuItem(id);
		}
	}
	
	/** Activity作成時に呼ばれる. */
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		// Must exist before initBookmarkState, which builds a dao from it.
		dbHelper = new BookmarkDbHelper(this,5,3,0);
		setContentView(R.layout.menu_layout);
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		viewerState = (ViewerState)bundle.get("MENU_DATA");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		/* 登録済みブックマーク情報を取得 */
		this.initBookmarkState();
		/* 設定値用リスト初期化 */
		this.initSettingOptions();
		/* 各項目初期設定 */
		this.initViews();
	}
	
	/** オプションメニューは使用しない */
	@Override
	public boolean onCreateOptionsMenu(final Menu aMenu) {
		// Returning false suppresses the options menu.
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if( dbHelper != null ){
			dbHelper.close();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle aBundle) {
		super.onRestoreInstanceState(aBundle);
		// A recreated menu closes at once instead of restoring its state.
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Taps are accepted only once resumed; this also turns input back on after a child screen
		// started by startMenuActivity returns.
		active = true;
		if( dbHelper != null ){
			// Closes the helper made in onCreate or an earlier resume before replacing it.
			dbHelper.close();
		}
		dbHelper = new BookmarkDbHelper(this,5,3,0);
	}

	/** しおりを使用するダイアログ */
	private void showBookmarkUseDialog() {
		// Rebuilding the items also refreshes entriesByIndex, which maps the clicked position back
		// to a bookmark.
		final String[] items = this.buildUseItems();
		dialog = new AlertDialog.Builder(this)
		.setTitle(LocaleText.localizedTitle(DialogText.BOOKMARK_USE_DIALOG_TITLE))
		.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface aDialog, int aIndex) {
						useBookmark(aIndex);
					}
				})
				.setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {
						//何もしない
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(final DialogInterface arg0, final int aKeyCode, final KeyEvent aEvent) {
						// Consumes only the search key while the dialog is open; other keys keep
						// their default handling.
						return aKeyCode == KeyEvent.KEYCODE_SEARCH;
					}
				}).create();
		// Kept in the field so isDialogShowing can block a second dialog.
		dialog.show();
	}

	/** しおりを保存するダイアログ */
	public void showSaveBookmarkDialog() {
		// Also refills existsByIndex, which the click handler below reads.
		final String[] items = this.buildSaveItems();
		dialog = new AlertDialog.Builder(this)
		.setTitle(LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_TITLE))
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface aDialog, final int aIndex) {
				// Every slot index gets an entry in buildSaveItems, so this lookup always finds a
				// value; an occupied slot asks for confirmation before it is overwritten.
				if(existsByIndex.get(aIndex)){
					new AlertDialog.Builder(MenuTop.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_UPDATE_TITLE))
					.setMessage(LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_UPDATE_MESSAGE))
					.setPositiveButton(LocaleText.localizedTitle(DialogText.DIALOG_OK),
							new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface aDialog, final int aIndex2) {
							// Uses the outer list position aIndex, not the confirm dialog's button
							// index.
							overwriteBookmark(aIndex);
						}
					}).setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL), new DialogInterface.OnClickListener(){
						public void onClick(final DialogInterface arg0, final int arg1) {
							//何もしない
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(final DialogInterface arg0, final int aKeyCode, final KeyEvent aEvent) {
							return aKeyCode == KeyEvent.KEYCODE_SEARCH;
						}
					}).create().show();
				}else{
					// An empty slot is written without confirmation.
					overwriteBookmark(aIndex);
				}
			}
		}).setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL), new DialogInterface.OnClickListener(){
			public void onClick(final DialogInterface arg0, final int arg1) {
				//何もしない
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(final DialogInterface arg0, final int aKeyCode, final KeyEvent aEvent) {
				return aKeyCode == KeyEvent.KEYCODE_SEARCH;
			}
		}).create();
		
		dialog.show();
	}

	/** メニュー選択イベント */
	private void handleMenuItem(final int aMenuItemId) {
		// Only the most recently stored dialog is checked, so the overwrite confirmation built
		// inside the save dialog is not seen here.
		if(active == true && !isDialogShowing()){ // 複数ダイアログ表示の阻止
			// In offset 4, the index row returns result 5 with "now" set to zoom minus 1 (zoom 3
			// gives 2) and then falls through to finish.
			if( (aMenuItemId == R.id.index) && (viewerState.getOffset() == 4) ){
				//目次の場合
				final Intent result = new Intent();
				result.putExtra("now", viewerState.getZoom() - 1);
				setResult(5, result);
			}else if( (aMenuItemId == R.id.index) && (viewerState.getOffset() != 4) ){
				final Intent menuIndex = new Intent(this,MenuIndex.class);
				this.startMenuActivity(menuIndex);
				return;
			}else if(aMenuItemId == R.id.back_link){
				// Results 6 and 7 carry no data; both fall through to finish.
				setResult(6);
			}else if(aMenuItemId == R.id.next_search){
				setResult(7);
			}else if(aMenuItemId == R.id.use_bookmark){
				this.showBookmarkUseDialog();
				return;
			}else if(aMenuItemId == R.id.about){
				final Intent menuAbout = new Intent(this, MenuAbout.class);
				this.startMenuActivity(menuAbout);
				return;
			}else if(aMenuItemId == R.id.save_bookmark){
				this.showSaveBookmarkDialog();
				return;
			/*
			 * 「設定」サブメニュー選択イベント
			 */
			} else if (aMenuItemId == R.id.sound_setting){
				/* サウンド設定 */
				this.showSoundDialog();
				// Setting rows return early so the menu stays open after a change.
				return;
			} else if (aMenuItemId == R.id.vibration_setting){
				/* バイブレーション設定 */
				this.toggleVibration();
				return;
			} else if (aMenuItemId == R.id.backlight_setting){
				/* 画面点灯時間設定 */
				this.toggleBacklight();
				return;
			} else if (aMenuItemId == R.id.status_bar_setting){
				/* ステータスバー設定 */
				this.toggleStatusBar();
				return;
			}else if(aMenuItemId == R.id.help){
				final Intent menuHelp = new Intent( this, MenuHelp.class );
				this.startMenuActivity(menuHelp);
				return;
			}else if(aMenuItemId == R.id.abt_booksurfing){
				final Intent menuAbtBooksurfing = new Intent( this, MenuAbtBooksurfing.class );
				this.startMenuActivity(menuAbtBooksurfing);
				return;
			}else if(aMenuItemId == R.id.app_finish){
				// Quitting needs confirmation; OK sends result 4 with this menu's own launch
				// intent and closes.
				dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(LocaleText.localizedTitle(DialogText.APP_FINISH_DIALOG_TITLE))
				.setMessage(LocaleText.localizedTitle(DialogText.APP_FINISH_DIALOG_MESSAGE))
				.setPositiveButton(LocaleText.localizedTitle(DialogText.DIALOG_OK),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface aDialog, final int aIndex) {
						final Intent result = getIntent();
						setResult(4, result);
						finish();
					}
				}).setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL), new DialogInterface.OnClickListener(){
					public void onClick(final DialogInterface arg0, final int arg1) {
						//何もしない
					}
				}).show();
				return;
			}else{
				// Unknown ids do nothing and do not close the menu.
				return;
			}
			// Reached only by the branches that set result 5, 6 or 7.
			this.finish();
		}
	}

	/** しおり使用時の処理 */
	private void useBookmark(final int aIndex) {
		// aIndex is a position in the use list, which skips type-0 entries, so it is mapped
		// through entriesByIndex instead of indexing bookmarks directly.
		final BookmarkEntry entry = entriesByIndex.get(aIndex);
		final Intent intent = new Intent();
		final Intent data = getIntent();
		final Bundle extras = data.getExtras();
		// Reads a fresh state from the launch extras; this local hides the field of the same name.
		ViewerState viewerState = (ViewerState)extras.get("MENU_DATA");
		final int page = entry.type;
		// The chosen entry's type is put into the returned state with setTotalPages and sent back
		// with result 3.
		viewerState.setTotalPages(page);
		intent.putExtra("MENU_DATA",viewerState);
		this.setResult(3, intent);
		finish();
	}

	/** しおり使用画面に表示する選択肢作成 */
	private String[] buildUseItems() {
		// Reloads first so bookmarks saved while this menu was open appear.
		this.reloadBookmarks();
		final String[] names = LocaleText.localizedValues(DialogText.BOOKMARK_USE_DIALOG_LIST);
		entriesByIndex.clear();
		final ArrayList<String> itemArrayList = new ArrayList<String>();
		final StringBuilder buff = new StringBuilder();
		int index = 0;
		for (BookmarkEntry entry : bookmarks) {
			if( entry.type != 0 ){
				buff.setLength(0);
				// names is indexed by the type itself here, while the save list uses type minus 1.
				buff.append(names[entry.type]);
				buff.append("　(");
				buff.append(resolvePageNumber(entry));
				buff.append(existsText);
				buff.append(")");
				itemArrayList.add(buff.toString());
				// index counts only shown rows: stored types [0, 1, 2] give position 0 to type 1
				// and position 1 to type 2.
				entriesByIndex.put(index,entry);
				index++;
			}
		}
		return itemArrayList.toArray(new String[0]);
	}

	/**
	 * Looks up whether the current document already has a bookmark base and, if so, loads its
	 * entries; a base id of 0 means none, and bookmarks then stays empty.
	 */
	private void initBookmarkState() {
		//しおりをサーチ
		existsText = LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_ITEM_EXISTS);
		notExistsText = LocaleText.localizedTitle(DialogText.BOOKMARK_SAVE_DIALOG_ITEM_NO_EXISTS);
		BookmarkDao dao = new BookmarkDao(dbHelper);
		this.baseId = dao.findBaseId(viewerState.getData());
		if( this.baseId != 0 ){ // 登録済み。
			this.bookmarks = dao.listDetails(baseId);
		}
		dao.close();
		// Save-dialog slot 0 maps to bookmark type 1 and slot 1 to type 2; overwriteBookmark reads
		// only these two keys.
		typeByIndex.put(0, 1);
		typeByIndex.put(1, 2);
	}

	/** しおり保存画面に表示する選択肢作成 */
	private String[] buildSaveItems() {
		// Builds one row per save slot; each first reads as empty and is then overwritten by any
		// stored entry of matching type.
		this.reloadBookmarks();
		final String[] names = LocaleText.localizedValues(DialogText.BOOKMARK_SAVE_DIALOG_LIST);
		final ArrayList<String> itemArrayList = new ArrayList<String>();
		final StringBuilder buff = new StringBuilder();
		for (int i = 0;i < names.length;i ++) {
			// Every slot is reset first, so a slot emptied since the last opening does not stay
			// marked as occupied.
			existsByIndex.put(i, false);
			buff.setLength(0);
			buff.append(names[i]);
			buff.append("　(");
			buff.append(notExistsText);
			buff.append(")");
			itemArrayList.add(buff.toString());
		}
		for (BookmarkEntry entry : bookmarks) {
			if( entry.type != 0 ){
				buff.setLength(0);
				// Type t fills slot t-1, so a type 2 entry replaces the second row and marks slot
				// 1 as occupied.
				buff.append(names[entry.type-1]);
				buff.append("　(");
				buff.append(resolvePageNumber(entry));
				buff.append(existsText);
				buff.append(")");
				itemArrayList.set(entry.type-1, buff.toString());
				existsByIndex.put(entry.type-1, true);
			}
		}
		return itemArrayList.toArray(new String[0]);
	}

	/** しおりの表示用ページ番号を求める */
	private int resolvePageNumber(final BookmarkEntry entry) {
		// Modes 2 and 4 use komaNo, mode 3 uses pageNo, and any other mode starts at 0.
		int res = 0;
		switch( entry.viewerMode ){
		case 2:
			res = entry.komaNo;
			break;
		case 3:
			res = entry.pageNo;
			break;
		case 4:
			res = entry.komaNo;
			break;
		}
		// With indices present, the raw number is converted by PageNavigator.offsetOf using the
		// entry's masterSegment.
		if(viewerState.getIndices() != null){
			res = PageNavigator.offsetOf(viewerState.getIndices(), entry.masterSegment, res);
		}
		// Shifts to 1-based for display: mode 3 with pageNo 9 and no indices shows 10.
		return res+1;
	}

	/**
	 * 再Activityを表示する後処理
	 * @param aIntent
	 */
	private void startMenuActivity(final Intent aIntent){
		// Blocks further taps until onResume sets active again after the child screen.
		active = false;
		final Intent intent = this.getIntent();
		final Bundle bundle = intent.getExtras();
		final ViewerState data = (ViewerState)bundle.get("MENU_DATA");
		aIntent.putExtra("MENU_DATA", data);
		aIntent.putExtra("MENU_SCR_ORIENTATION",bundle.getInt("MENU_SCR_ORIENTATION"));
		// Request code 1; onActivityResult reacts only to the result code, not the request code.
		startActivityForResult(aIntent, 1);
	}

	/**
	 * 保存済みしおりリストを再読込する
	 */
	private void reloadBookmarks(){
		// With no registered base, the earlier list is kept unchanged.
		if( this.baseId != 0 ){ // 登録済み。
			final BookmarkDao dao = new BookmarkDao(this.dbHelper);
			this.bookmarks = dao.listDetails(baseId);
			dao.close();
		}
	}

	/**
	 * 既存のしおりを上書きする。
	 * @param index
	 */
	private void overwriteBookmark(final int index){
		// Turns the dialog slot into a bookmark type through typeByIndex (slot 0 gives 1, slot 1
		// gives 2).
		final int type = this.typeByIndex.get(index);
		// The viewer's current position entry is reused and given the chosen type and this
		// document's base id.
		final BookmarkEntry entry = viewerState.getSource();
		entry.type = type;
		entry.baseId = this.baseId;
		BookmarkDao dao = new BookmarkDao(this.dbHelper, 0);
		// A known base is updated with SaveMode.TRUE; otherwise a new key is created for the
		// document's guid.
		if( this.baseId != 0 ){ // 登録済み。
			dao.save(entry, BookmarkDao.SaveMode.TRUE);
		}else{ // 新規登録。
			final BookmarkKey key = new BookmarkKey();
			key.guid = viewerState.getData();
			dao.saveEntry(key, entry);
			// Looks the new base id up again so later reloads and saves use the existing-base
			// path.
			this.baseId = dao.findBaseId(key.guid);
		}
		dao.close();
		// After a save, the use-bookmark row is added if the viewer is ready and the row is not
		// already inflated, so it is never added twice.
		if(viewerState.isReady()){
			// isReadyがtrueで、「しおり使用」項目が存在していないならば表示する
			LinearLayout useBookmark = (LinearLayout) findViewById(R.id.use_bookmark);
			if (useBookmark == null) {
				addCategory(4);
			}
		}
	}

	/**
	 * 項目を追加する。
	 * @param type 項目のタイプのid
	 */
	private void addCategory(int type){
		// Type 1 inflates the index row and puts it at the top of root; types 2 to 4 inflate into
		// placeholder parents in menu_layout. Other values add nothing.
		LinearLayout root = (LinearLayout) findViewById(R.id.root);
		LayoutInflater inflater = (LayoutInflater)this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = null;
		LinearLayout parent = null;
		switch (type) {
		case 1:
			parent = (LinearLayout)inflater.inflate(R.layout.menu_category_index,null);
			root.addView(parent, 0);
			view = (LinearLayout)parent.findViewById(R.id.index);
			break;
		case 2:
			parent = (LinearLayout) findViewById(R.id.back_link_parent);
			view = (LinearLayout)inflater.inflate(R.layout.menu_category_back_link,null);
			parent.addView(view);
			view = (LinearLayout)view.findViewById(R.id.back_link);
			break;
		case 3:
			parent = (LinearLayout) findViewById(R.id.next_search_parent);
			view = (LinearLayout)inflater.inflate(R.layout.menu_category_nextsearch,null);
			parent.addView(view);
			view = (LinearLayout)view.findViewById(R.id.next_search);
			break;
		case 4:
			parent = (LinearLayout) findViewById(R.id.use_bookmark_parent);
			view = (LinearLayout)inflater.inflate(R.layout.menu_category_use_bookmark,null);
			parent.addView(view);
			view = (LinearLayout)view.findViewById(R.id.use_bookmark);
			break;
		}
		if( view != null ){
			// The listener goes on the inner row, so handleMenuItem receives that row's id.
			view.setOnClickListener(this);
		}
	}

	/**
	 * 項目の表示を更新する。
	 * @param key
	 */
	private void refreshSetting(final String key){
		// Sound looks up its label from the stored value, with the first value as the default; the
		// three toggles show label 0 when on and label 1 when off.
		Map<String, String[]> listData = settingOptions.get(key);
		if( key.equals("sound_setting") ){
			final String defValue = listData.get("values")[0];
			final String prefValue = prefs.getString(key, defValue);
			String entries = null;
			for( int loop = 0;loop<listData.get("values").length;loop++){
				if( listData.get("values")[loop].equals(prefValue) ){
					entries = listData.get("entries")[loop];
					break;
				}
			}
			this.soundSummary.setText(this.valuePrefix + entries);
		}else if( key.equals("vibration_setting") ){
			// Vibration and backlight default to on; status bar defaults to off.
			final boolean checked = prefs.getBoolean(key, true);
			final String value = checked ? listData.get("entries")[0] : listData.get("entries")[1];
			this.vibrationSummary.setText(this.valuePrefix + value);
			// The checkbox is set from the preference, and the toggle methods later read it as the
			// current state.
			this.vibrationCheck.setChecked(checked);
		}else if( key.equals("backlight_setting") ){
			final boolean checked = prefs.getBoolean(key, true);
			final String value = checked ? listData.get("entries")[0] : listData.get("entries")[1];
			this.backlightSummary.setText(this.valuePrefix + value);
			this.backlightCheck.setChecked(checked);
		}else if ("status_bar_setting".equals(key)){
			final boolean checked = prefs.getBoolean(key, false);
			final String value = checked ? listData.get("entries")[0] : listData.get("entries")[1];
			this.statusBarSummary.setText(this.valuePrefix + value + "\n(" + this.reflectedNextText + ")");
			this.statusBarCheck.setChecked(checked);
		}
	}

	private void initSettingOptions(){
		// Must run before initViews, because refreshSetting reads these lists.
		settingOptions = new HashMap<String, Map<String, String[]>>();
		String[] entry = null;
		String[] value = null;
		/*
		 * サウンド
		 */
		entry = LocaleText.localizedValues(DialogText.SETTINGS_SOUND_DIALOG_LIST);
		value = LocaleText.localizedValues(DialogText.SETTINGS_SOUND_VALUE_LIST);
		Map<String, String[]> soundOptions = buildSettingOptions(entry, value);
		settingOptions.put("sound_setting", soundOptions);
		/*
		 * バイブレーション
		 */
		entry = LocaleText.localizedValues(DialogText.SETTINGS_NOW_VALUE_LIST);
		// The three toggles share one two-label list and have no "values" array.
		Map<String, String[]> vibrationOptions = buildSettingOptions(entry, null);
		settingOptions.put("vibration_setting", vibrationOptions);
		/*
		 * 画面点灯時間
		 */
		entry = LocaleText.localizedValues(DialogText.SETTINGS_NOW_VALUE_LIST);
		Map<String, String[]> backlightOptions = buildSettingOptions(entry, null);
		settingOptions.put("backlight_setting", backlightOptions);
		/*
		 * ステータスバー
		 */
		entry = LocaleText.localizedValues(DialogText.SETTINGS_NOW_VALUE_LIST);
		Map<String, String[]> statusBarOptions = buildSettingOptions(entry, null);
		settingOptions.put("status_bar_setting", statusBarOptions);
		this.valuePrefix = LocaleText.localizedTitle(DialogText.SETTINGS_NOW_VALUE);
		this.reflectedNextText = LocaleText.localizedTitle(DialogText.SETTINGS_REFLECTED_NEXT);
	}

	private Map<String, String[]> buildSettingOptions(String[] entry, String[] value) {
		Map<String, String[]> options = new HashMap<String, String[]>();
		// Null arrays are left out, so a lookup of "values" for a toggle returns null.
		if (entry != null) options.put("entries", entry);
		if (value != null) options.put("values", value);
		return options;
	}

	private void initViews(){
		/*
		 * リスト項目
		 */
		// 設定項目
		this.soundSummary = (TextView)findViewById(R.id.sound_setting_summary);
		this.vibrationSummary = (TextView)findViewById(R.id.vibration_setting_summary);
		this.backlightSummary = (TextView)findViewById(R.id.backlight_setting_summary);
		this.statusBarSummary = (TextView)findViewById(R.id.status_bar_setting_summary);
		// チェックボックス
		this.vibrationCheck = (CheckBox)findViewById(R.id.vibration_check);
		this.backlightCheck = (CheckBox)findViewById(R.id.backlight_check);
		this.statusBarCheck = (CheckBox)findViewById(R.id.status_bar_check);
		// Fills every summary and checkbox from the stored preferences before the optional rows
		// are added.
		this.refreshSetting("sound_setting");
		this.refreshSetting("vibration_setting");
		this.refreshSetting("backlight_setting");
		this.refreshSetting("status_bar_setting");
		// When fit-width is set or offset is not 4, the index row needs a non-empty entry list;
		// otherwise it needs zoom of 1 or more.
		if( (viewerState.isFitWidth() == true) ||
				(viewerState.getOffset() != 4)){
			List<Map<String, String>> entries = viewerState.getEntries();
			if( entries != null && entries.size() != 0 ){
				// インデックス
				this.addCategory(1);
			}
		}else if( (viewerState.getZoom()-1) >= 0 ){
			// インデックス
			this.addCategory(1);
		}
		// The back link appears only in offset 4 with two pages and fit-width off.
		if(viewerState.getOffset() == 4
				&& viewerState.isTwoPage() && viewerState.isFitWidth() == false){
			// 戻りリンク
			this.addCategory(2);
		}
		// 次を検索
		if(viewerState.isSpread()){
			this.addCategory(3);
		}
		// Counts every loaded entry, including type-0 ones that the use dialog hides.
		if( this.hasMultiplePages() ){
			// しおり使用項目
			this.addCategory(4);
		}
	}

	/**
	 * しおり使用項目を表示できるか ? <br>
	 * @return しおりが2件以上あれば true
	 */
	private boolean hasMultiplePages(){
		return bookmarks.size() > 1;
	}

	/**
	 * ダイアログの表示を監視する。 <br>
	 * ダイアログ表示中にメニュー操作でダイアログが複数表示されるのを抑止する。
	 * @return ダイアログ表示中は True
	 */
	private boolean isDialogShowing(){
		// No dialog created yet counts as none showing.
		if( this.dialog == null ){
			return false;
		}else{
			return this.dialog.isShowing();
		}
	}

	private void showSoundDialog() {
		// Preselects the position of the stored value; position 0 is used when none matches.
		final Map<String, String[]> listData = settingOptions.get("sound_setting");
		final String defValue = listData.get("values")[0];
		int checkItem = 0;
		final String prefValue = prefs.getString("sound_setting", defValue);
		for( int loop = 0;loop<listData.get("values").length;loop++){
			if( listData.get("values")[loop].equals(prefValue) ){
				checkItem = loop;
				break;
			}
		}
		// The same list as the sound summary's "entries", so positions line up with "values".
		final String[] items = LocaleText.localizedValues(DialogText.SETTINGS_SOUND_DIALOG_LIST);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(LocaleText.localizedTitle(DialogText.SETTINGS_SOUND_TILTE));
		builder.setSingleChoiceItems(items, checkItem, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface aDialog, final int aIndex) {
				// ダイアログを消す
				new Handler().post(new Runnable() {
					public void run() {
						aDialog.dismiss();
					}
				});
				// プリファレンスに保存
				prefs.edit().putString("sound_setting", listData.get("values")[aIndex]).commit();
				// 表示を更新
				refreshSetting("sound_setting");
			}
		});
		// Cancel only closes the dialog; the stored value stays as it was.
		builder.setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {}
		});
		dialog = builder.create();
		dialog.show();
	}

	private void toggleVibration() {
		// The checkbox mirrors the stored value, so the inverse is written and refreshSetting then
		// updates both the summary and the checkbox.
		final boolean current = this.vibrationCheck.isChecked();
		prefs.edit().putBoolean("vibration_setting", !current).commit();
		this.refreshSetting("vibration_setting");
	}

	private void toggleBacklight() {
		// Same toggle pattern as vibration: store the inverse, then refresh.
		final boolean checked = this.backlightCheck.isChecked();
		prefs.edit().putBoolean("backlight_setting", !checked).commit();
		this.refreshSetting("backlight_setting");
	}

	private void toggleStatusBar() {
		// The new value takes effect on the next display, as the summary's extra line states.
		final boolean checked = this.statusBarCheck.isChecked();
		prefs.edit().putBoolean("status_bar_setting", !checked).commit();
		this.refreshSetting("status_bar_setting");
	}
}
