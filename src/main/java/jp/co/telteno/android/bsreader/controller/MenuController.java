/*
 * Builds and reacts to the reader's options menu and the dialogs behind it, passing each chosen
 * action to the ViewerController held in actionHandler. The host activity creates it with an
 * activity and a viewer state, forwards lifecycle, touch and key events through onLifecycleEvent,
 * dispatchTouch and dispatchKey, builds the menu with setupMenu and sends each picked item id to
 * onMenuItemSelected, which opens the matching dialog or screen. Dialog listeners read viewer and
 * the bookmark store when the user clicks, not when the dialog is built, so fields such as
 * selectedBookmarkIndex and bookmarkIndexes carry a choice from one step to the next. The
 * next-book flow runs a NextSearchTask on its own thread, which reaches back into actionHandler,
 * viewer and activity. release nulls these references, so most methods cannot be used after it.
 */
package jp.co.telteno.android.bsreader.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.dialog.DialogListener;
import app.dialog.DialogUtil2;
import app.dialog.SeekBarParam;
import app.log.LogUtil;
import jp.co.telteno.android.bsreader.mode3.menu.BSHelpActivity;
import jp.co.telteno.android.bsreader.mode3.menu.BSJumpTableActivity;
import jp.co.telteno.android.bsreader.mode3.menu.BSWorkActivity;
import jp.co.telteno.android.bsreader.mode3.menu.RotationLock;
import jp.co.telteno.android.bsreader.mode3.menu.StatusBarToggle;
import jp.co.telteno.android.bsreader.mode3.menu.ViewModeToggle;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.bookmark2.BookmarkStore;
import jp.co.telteno.android.bsreader.bookmark.model.BookmarkRecord;
import jp.co.telteno.android.bsreader.viewer2.ViewerAction;
import jp.co.telteno.android.bsreader.viewer2.ViewerController;
import jp.co.telteno.android.bsreader.viewer2.ViewerFactory;
import jp.co.telteno.android.bsreader.viewer2.ViewerState;
import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.ui.manager.VirtualKeyCode;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.face.data.Caption;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.settings.SettingsStore;
import jp.co.telteno.android.bsreaderfors.strings.DialogIds;
import jp.co.telteno.android.bsreaderfors.strings.DrawableIds;
import jp.co.telteno.android.bsreaderfors.strings.LayoutIds;
import jp.co.telteno.android.bsreaderfors.strings.StringIds;
import jp.co.telteno.android.bsreaderfors.strings.ViewIds;

/**
 * 画面メニュー制御クラス。
 */

public class MenuController
{
    /**
     * Receives page jumps, lifecycle calls and virtual key codes; package-private so
     * NextSearchTask and its listeners can dispose it. release nulls it, and onLifecycleEvent,
     * dispatchTouch, dispatchKey and resetVirtualKeyCode return early when it is null.
     */
    ViewerController	actionHandler   = null;
    /**
     * Builds the error, reconnect, progress and message dialogs; the public show...Dialog methods
     * near the end only pick button labels and delegate to it.
     */
    private DialogController navigator       = null;
    /**
     * Queued viewer action consumed by getNextAction; getPendingAction returns this same object,
     * not a copy.
     */
    private ViewerState				pendingAction   = null;

    Activity			activity;
    /**
     * Source of face data, current page, font sizes and bookmark flags; NextSearchTask and
     * NextBookOkListener read it directly.
     */
    jp.co.telteno.android.bsreader.viewer.control.ViewerState			viewer			= null;

    /**
     * Holds the author text read in showWorkInfo until the posted runnable puts it into the
     * intent.
     */
    private String		workInfo			= "";

    /**
     * Set by the save dialog when an occupied slot is picked, and read later by the overwrite
     * confirmation listener as an index into the same manual bookmark list.
     */
    private int selectedBookmarkIndex	= 0; //選択されたしおりのIndex
    /**
     * Reset to 0 each time the auto-play dialog opens; radio clicks update it and the positive
     * button uses it as an index into dlg_auto_sec.
     */
    private int autoSpeedIndex			= 0; //選択された自動再生速度Index
    /**
     * Maps each row of the jump-bookmark list to its bookmark slot so rows can skip empty slots;
     * slot 0 empty and slot 1 set gives {1}.
     */
    int					bookmarkIndexes[]	= null;

    /**
     * Caption page indexes for the jump table, parallel to pageLabels and pageEnabled; built once
     * and reused until clearPageLists nulls it.
     */
    private ArrayList<Integer> pageNumbers   = null;
    private ArrayList<String>  pageLabels    = null;
    /**
     * Holds 1 where the caption's page lies inside the loaded range, else 0.
     */
    private ArrayList<Integer> pageEnabled   = null;

    // 表示モード
    private boolean dispModeOn = true;

    /**
     * コンストラクタ。
     */
    public MenuController( Activity activity, jp.co.telteno.android.bsreader.viewer.control.ViewerState view ) {
        // The controller and the pending state both come from ViewerFactory; the controller gets
        // the same activity and viewer this class keeps.
        actionHandler   = ViewerFactory.createController( activity, view );
        pendingAction   = ViewerFactory.createViewerState();
        this.activity  = activity;
        this.viewer    = view;
        // The dialog helper shares the same activity and viewer.
        navigator       = new DialogController( activity, view );
        
        // initialize reads this.activity, so it must run after that field is assigned.
        initialize(activity);
    }

    /**
     * 表示モードの切り替え。
     */
	private void toggleDisplayMode() {
		Activity activity = this.activity;
		
		// A fresh toggle is made each call; after toggling, dispModeOn takes the value of
		// isViewModeOff, which isDispModeOn later returns.
		ViewModeToggle viewModeToggle = new ViewModeToggle(activity);
		viewModeToggle.toggle();
		
		dispModeOn = viewModeToggle.isViewModeOff();
	}
    
	/**
	 * ヘルプの表示。
	 */
    private void showHelp() {
        Activity				activity    = this.activity;
        // The intent is built and started inside runOnUiThread, so this can be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent				intent      = new Intent( MenuController.this.activity, BSHelpActivity.class );
                activity.startActivity(intent);
            }
        });
    }

    /**
     * ページへしおりリストの表示。
     * @throws CodedException
     */
    private void showJumpBookmarkDialog( final BookmarkStore bookmarkStore ) throws CodedException {
        // Runs when a row is clicked: it reloads the manual bookmarks, maps the row through
        // bookmarkIndexes to a slot and jumps only if that bookmark's page lies between
        // getMaxValue and getPageCount inclusive; a page outside that range shows a toast.
        // Negative which values, the dialog buttons, are ignored.
        DialogListener listener = new DialogListener() {
            @Override
            public void onItemClicked(DialogInterface dialog, int which, String text) {
                if ( which >= 0 ) {
                    LogUtil.logMessage(LogUtil.LogLevel.Debug, "Dialog", "onClick : item " + which + " " + text + " " + dialog.toString());
                    try {
                        if (viewer != null) {
                            Document faceData = viewer.getFaceData();
                            if (faceData != null) {
                                int maxValue = faceData.getMaxValue();
                                int pageCount = faceData.getPageCount();
                                
                                List<BookmarkRecord> bookmarks = bookmarkStore.getManualBookmarks( faceData.getPath() );
                                
                                if (bookmarks != null) {
                                    int[] indexes = bookmarkIndexes;
                                    // Guards against a row index beyond the mapping, or a mapping
                                    // cleared by a later build.
                                    if (indexes != null && indexes.length > which) {
                                        int pageNo = bookmarks.get(indexes[which]).getPageNo();
                                        // 読み込み範囲内のページを指すしおりのみジャンプする
                                        if (pageNo >= maxValue && pageNo <= pageCount)
                                        {
                                        	actionHandler.onTouch( bookmarks.get( bookmarkIndexes[which]).getPageNo(), bookmarks.get(bookmarkIndexes[which]).getFrameNo(), true );
                                            LogUtil.logMessage(LogUtil.LogLevel.Debug,	"Dialog", "\tonClick : item -> bookmark " + bookmarkIndexes[which]);
                                        }
                                        else
                                        {
                                            // The field is read at click time and may be null
                                            // after release.
                                            Activity current = activity;
                                            if ( current != null ) {
                                                DialogUtil2.showToast( current, current.getResources().getString( StringIds.bshy_toast_cant_page_jump ), 0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (CodedException e) {
                    	LogUtil.logException("menuJumpBookmark", e);
                    }
                }
            }
        };

        if (null != bookmarkStore) {
            String[] pageNumberList = null;
            // Cleared before each build so that a mapping from an earlier dialog is not left
            // behind if this build stops early.
            bookmarkIndexes = null;
            
            Resources res = activity.getResources();
            
            // タイトル
            String dlgTitle = res.getString(StringIds.bookmark_jump_title);
            String text1 = res.getString(StringIds.bookmark_text1);
            String text2 = res.getString(StringIds.bookmark_text2);
            
            if ( viewer != null && viewer.getFaceData() != null ) {
                String path = viewer.getFaceData().getPath();
                List<BookmarkRecord> bookmarkers = bookmarkStore.getManualBookmarks( path );
                
                int bookmarkCount = bookmarkers.size();
                // With no bookmarks stored, two empty records with page -1 are created;
                // bookmarkCount was taken before that, so on this call both slots count as absent
                // and the method ends at the empty toast below.
                if (bookmarkCount == 0) {
                    // しおりを作成する
                    for (int i = 0; i < 2; i++) {
                        bookmarkStore.putManualBookmark( path, -1, -1, null );
                    }
                }
                
                // しおりの数だけテキストを作成する
                String	bookmarkText[]  = new String[2];
                int     listCount       = 0;
                // Only slots 0 and 1 are looked at; a slot gets a label only when its page is not
                // -1, and the label shows the stored page plus one, so page 11 reads as 12.
                for (int i = 0; i < 2; i++) {
                    if ( bookmarkCount > i ) {
                        int bookmarkId = bookmarkers.get( i ).getBookmarkId();
                        LogUtil.logMessage( LogUtil.LogLevel.Debug, "msenuSaveBookmark", "getBookmarkId " + bookmarkId );
                        if ( bookmarkers.get( i ).getPageNo() != -1 ) {
                            bookmarkText[i] = text1 + " " + (i + 1) + " (" + (bookmarkers.get(i).getPageNo() + 1) + " " + text2 + ")";
                            listCount++;
                        }
                        else {
                            bookmarkText[i] = null;
                        }
                    }
                }

                //有効な登録済みしおりがゼロなら
                if ( listCount == 0 ) {
                    DialogUtil2.showToast( activity, res.getString(StringIds.empty_bookmark_jump), 0);
                    return;
                }

                bookmarkIndexes = new int[listCount];
                pageNumberList = new String[listCount];

                // Packs the non-null labels into the front of both arrays: listCount - j runs 0,
                // 1, ... as j counts down, so with only slot 1 set, index 0 gets its label and
                // bookmarkIndexes becomes {1}.
                for (int i = 0,j = listCount;i < 2;i++) {
                    if (bookmarkText[i] != null) {
                        bookmarkIndexes[listCount-j] = i;
                        pageNumberList[listCount-j] = bookmarkText[i];
                        j--;
                    }
                }
            }
            // When viewer or its face data is null, the list passed here is still null.
            DialogUtil2.createItemDialog(
                    this.activity,									// 親
                    -1,												// ダイアログ ID
                    dlgTitle,										// ダイアログ タイトル
                    null,											// ＯＫ ボタンのテキスト
                    pageNumberList,									// リスト名
                    listener										// 入力通知インターフェース
            );
        }
    }

    /**
     * 見出しリストの表示。
     */
    private void showJumpTableDialog() {
        Activity activity = this.activity;
        
        // 表示するリストを計算
        if( (pageLabels == null) || (pageNumbers == null) ) {
            // Reached only when labels or numbers are missing, so the captions are scanned once
            // per document until clearPageLists resets them.
            pageLabels      = new ArrayList<String>();
            pageNumbers     = new ArrayList<Integer>();
            pageEnabled     = new ArrayList<Integer>();
        
            int pageNum;
        
            Document  faceData = viewer.getFaceData();
            
            // Without face data or a layer the three lists stay empty and the screen opens with
            // nothing in it.
            if ( faceData != null && faceData.getLayer() != null ) {
                ArrayList<Caption> captions = faceData.getLayer().getCaptions();
            
                int minPage = faceData.getMaxValue();
                int maxPage = faceData.getPageCount();
                
                // キャプションごとにページ番号を求めて、リストに設定する
                for( Caption caption : captions ) {
                	// Caption offsets are one higher than the stored page offsets, so offsetX - 1
                	// is looked up; offsets {0, 10, 25} with offsetX 11 gives page 1. An offset
                	// not in the list gives -1, which fails the range check and is marked 0.
                	pageNum = findPageIndex( caption.getOffsetX() - 1, faceData );
                	pageLabels.add( caption.getText() );
                    pageNumbers.add(pageNum);
                    pageEnabled.add(    (pageNum >= minPage) && (pageNum <= maxPage) ? 1 : 0);
                }
            }
        }
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent	intent = new Intent( MenuController.this.activity, BSJumpTableActivity.class );
                intent.putStringArrayListExtra(    "pagestr",    pageLabels);
                intent.putIntegerArrayListExtra(   "pagenum",    pageNumbers);
                intent.putIntegerArrayListExtra(   "pageenable", pageEnabled);
                // The result returns through onLifecycleEvent ACTIVITYRESULT with this request
                // code and is routed to handleJumpTableResult.
                activity.startActivityForResult(intent, BSJumpTableActivity.jumpTableTitleId);
            }
        });
    }

    /**
     * 次のパックへ移動。
     */
    private void onNextBook() throws CodedException {
        // 次の作品へ
        this.showNextSearch( false );
    }
    
    /**
     * ページ移動シークバーダイアログの表示。
     */
    private void showPageMoveDialog() {

        // 初期目盛り
        int current = 0;
        
        // シークバーの最大値
        int progress = 0;

        // 目盛りのベース
        int base = 0;
        
        // Face情報の表示ページ数 + 1
        int displayFaceSize = 0;
        
        // オフセット数 - 1
        int faceSize = 0;

        // With viewer null every seek value stays 0.
        if ( viewer != null ) {
            int currentPage = viewer.getCurrentPage();
            
            Document faceData = viewer.getFaceData();
            
            if (faceData != null) {
                
                // 表示サイズを設定
                displayFaceSize = faceData.getPageCount() + 1;

                base = faceData.getMaxValue();
                
                List<Integer> offsets = faceData.getOffsets();
                if ( offsets != null ) {
                    // One less than the number of offsets, or 0 when the list is absent.
                    faceSize = offsets.size() - 1;
                }
            }

            // Worked example: page count 20 gives displayFaceSize 21; with getMaxValue 5 as base
            // the range is 16, current page 8 becomes position 3, and the maximum is the larger of
            // 3 and 16, which is 16.
            int range = displayFaceSize - base;

            // ベースに合わせて進捗を算出する
            current = currentPage - base;

            // 最大値は選択範囲と現在位置の大きい方
            progress = ( current > range ) ? current : range;
        }
        // Final copy of base so the listener can turn a seek position back into a page: position 3
        // with base 5 jumps to page 8.
        final int fixbase = base;
        DialogListener listener = new DialogListener() {
            @Override
            public void onClickTagged(DialogInterface dialog, int progress, String key) {
                LogUtil.logMessage(LogUtil.LogLevel.Debug, "Dialog", "onClickSeekBar : progress " + progress + " " + key);
                try {
                    actionHandler.onTouch( progress + fixbase, 0, true );
                } catch ( CodedException e ) {
                    LogUtil.logException("menuPageMove", e );
                }
            }
        };

        SeekBarParam.Side side = null;
        int layoutId = 0;
        Binding stroke = null;
        if ( this.viewer.getFaceData() != null ) {
            stroke = this.viewer.getFaceData().getStroke();
        }
        // Left binding picks the left-hand seek bar layout; any other binding, including none,
        // uses the right-hand one.
        if (stroke != null && stroke == Binding.LEFT) {
            side = SeekBarParam.Side.LEFT;
            layoutId = LayoutIds.bshy_seekbar_left;
        }
        else {
            side = SeekBarParam.Side.RIGHT;
            layoutId = LayoutIds.bshy_seekbar_right;
        }
        final SeekBarParam seekBarParam = new SeekBarParam();
        seekBarParam.setSideAndLayout( side, layoutId );
        seekBarParam.setPlusButton( ViewIds.ff_button );
        seekBarParam.setMinusButton( ViewIds.rew_button );
        seekBarParam.setProgressLabel( ViewIds.now );
        seekBarParam.setMaxLabel( ViewIds.move_max );
        seekBarParam.setSeekBar( ViewIds.seekbar_id );

        Resources res = activity.getResources();
        String dlgTitle = res.getString(StringIds.page_move_title);
        String okString = res.getString(StringIds.dialog_button_OK);
        String cancelString = res.getString(StringIds.dialog_button_CANCEL);
        
        // The arguments go in the order maximum, initial position, base, page count, then the
        // layout description.
        DialogUtil2.createSeekBarDialog(
                activity,						// 親
                -1,								// ダイアログ ID
                dlgTitle,			// ダイアログ タイトル
                okString,
                cancelString,
                listener,				// 入力通知インターフェース
                progress,						// 目盛りの最大値
                current,						// 初期目盛り
                base,							// 目盛りのベース
                faceSize,						// 表示ページ
                seekBarParam
        );	// 外観
    }

    /**
     * 画面回転方向の固定。
     */
    private void showRotationDialog() {
    	final Activity activity = this.activity;
    	
        // Toggles the rotation lock on the UI thread; no dialog is shown despite the method name.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	new RotationLock(activity).toggle();
            }
        });
    }
    
    /**
     * しおりの保存。
     */
    private void showSaveBookmarkDialog( final BookmarkStore bookmarkStore ) throws CodedException {
        if ( bookmarkStore != null) {
            // A click on row which reads the stored list again; an occupied slot asks for
            // overwrite confirmation, while an empty slot (page -1) is written at once with the
            // current page, frame and font size.
            DialogListener	listener = new DialogListener() {
                @Override
                public void onItemClicked(DialogInterface dialog, int which, String text) {
                    if ( which >= 0 ) {
                        LogUtil.logMessage(LogUtil.LogLevel.Debug, "Dialog", "onClick : item " + which + " " + text + " " + dialog.toString());
                        try {
                            if ( viewer != null && viewer.getFaceData() != null && bookmarkStore != null) {
                                String path = viewer.getFaceData().getPath();
                                List<BookmarkRecord> bookmarkers = bookmarkStore.getManualBookmarks(path);

                                BookmarkRecord bookmark =  bookmarkers.get( which );
                                String fontSize  = viewer.getFontSize();

                                if (bookmark.getPageNo() != -1) {
                                    // The confirmation listener reads selectedBookmarkIndex only
                                    // when its button is pressed, so setting it after the dialog
                                    // is requested still reaches that listener.
                                    showOverwriteBookmarkDialog( bookmarkStore );
                                    selectedBookmarkIndex = which;
                                }
                                else {
                                    // しおりを登録する。
                                    bookmarkStore.setManualBookmark( bookmark.getBookmarkId(), path, viewer.getCurrentPage(), viewer.getCurrentPageFrame(), fontSize );
                                }
                            }
                        } catch (CodedException e) {
                            LogUtil.logException("menuPageMove listenerError", e);
                        }
                    }
                }
            };

            // タイトル
            Resources res = activity.getResources();
            String dlgTitle = res.getString(StringIds.bookmark_save_message1);

            // The dialog's single button carries the cancel label.
            String okString = res.getString(StringIds.dialog_button_CANCEL);
            String text2 = res.getString(StringIds.bookmark_text1);
            String text3 = res.getString(StringIds.bookmark_text2);
            String text4 = res.getString(StringIds.bookmark_text3);

            // しおりの数だけテキストを作成する
            String	bookmarkText[] = null;
            if ( viewer != null && viewer.getFaceData() != null ) {
                String path = viewer.getFaceData().getPath();
                List<BookmarkRecord> bookmarkers = bookmarkStore.getManualBookmarks( path );

                int bookmarkCount = bookmarkers.size();
                // Empty store: two placeholder records with page -1 are created, and since
                // bookmarkCount stays 0, both rows below take the empty-slot label.
                if (bookmarkCount == 0) {
                    // しおりを作成する
                    for (int i = 0;i < 2;i++) {
                        bookmarkStore.putManualBookmark( path, -1, -1, null );
                    }
                }

                bookmarkText = new String[2];
                // When face data exists, two rows are built, one per slot: a saved slot shows its
                // page plus one, any other slot shows the text3 marker.
                for (int i = 0; i < 2; i++) {
                    if ( bookmarkCount > i ) {
                        int bookmarkId = bookmarkers.get( i ).getBookmarkId();
                        LogUtil.logMessage( LogUtil.LogLevel.Debug, "msenuSaveBookmark", "getBookmarkId " + bookmarkId );
                        if ( bookmarkers.get( i ).getPageNo() != -1 ) {
                            bookmarkText[i] = text2 + " " + (i + 1) + " (" + (bookmarkers.get( i ).getPageNo() + 1) + " " + text3 + ")";
                        }
                        else {
                            bookmarkText[i] = text2 + " " + (i+1) + " " + text4;
                        }
                    }
                    else {
                        bookmarkText[i] = text2 + " " + (i+1) + " " + text4;
                    }
                }
            }

            DialogUtil2.createItemDialog(
                    activity,					// 親
                    -1,							// ダイアログ ID
                    dlgTitle,					// ダイアログ タイトル
                    okString,					// ＯＫ ボタンのテキスト
                    bookmarkText,				// リスト名
                    listener					// 入力通知インターフェース
            );
        }
    }

    /**
     * しおりの上書き。
     */
    private void showOverwriteBookmarkDialog( final BookmarkStore bookmarkStore ) {
        // Only which == -1, the positive button in DialogInterface numbering, overwrites; the slot
        // is selectedBookmarkIndex, looked up in a fresh read of the manual bookmarks, with the
        // current page, frame and font size.
        DialogListener	listener = new DialogListener() {
            @Override
            public void onItemClicked(DialogInterface dialog, int which, String key) {
                try {
                    if ( which == -1 && viewer != null && viewer.getFaceData() != null && bookmarkStore != null && selectedBookmarkIndex >= 0 ) {
                        String  path           = viewer.getFaceData().getPath();
                        String  fontSize       = viewer.getFontSize();
                        List<BookmarkRecord> bookmarkers = bookmarkStore.getManualBookmarks( path );
                        BookmarkRecord bookmark = bookmarkers.get( selectedBookmarkIndex );
                        bookmarkStore.setManualBookmark( bookmark.getBookmarkId(), path, viewer.getCurrentPage(), viewer.getCurrentPageFrame(), fontSize );
                    }
                } catch (CodedException e) {
                    LogUtil.logException("menuSaveBookmark_OverWrite", e );
                }
            }
        };
        
        Resources res = activity.getResources();
        
        // タイトル
        String dlgTitle = res.getString(StringIds.bookmark_save_title1);
        String message1 = res.getString(StringIds.bookmark_save_message2);
        String yesString = res.getString(StringIds.dialog_button_YES);
        String noString = res.getString(StringIds.dialog_button_NO);
        
        DialogUtil2.createMessageDialog(activity, -1, dlgTitle, message1, yesString, noString, listener );
    }

    /**
     * ステータスバーの表示、非表示。
     */
    private void toggleStatusBar() {
    	Activity activity = this.activity;
    	
    	new StatusBarToggle(activity).toggle();
    }
    
    /**
     * バージョン情報ダイアログの表示。
     */
    private void showVersionInfo() {
        PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo( activity.getPackageName(), PackageManager.GET_META_DATA );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Stays empty when there is no face data or no title, so the message never shows the word
        // null.
        String title = "";
        Document faceData = viewer.getFaceData();
        if ( faceData != null ) {
            title = viewer.getFaceData().getTitle();
            if (title == null) {
                title = "";
            }
        }
        

        // タイトル
        Resources res = activity.getResources();
        String dlgTitle = res.getString(StringIds.vesion_info_title);
        String okString = res.getString(StringIds.dialog_button_CLOSE);
        
        // The message has four lines, each a resource label followed by its value and the newline
        // resource: app version name, a fixed version string, the document title and a closing
        // text with no value.
        StringBuffer sb = new StringBuffer();
        
        String tmpTxt = "";
        String brTxt = res.getString(StringIds.text_newline);
        
        tmpTxt = res.getString(StringIds.vesion_info_text1);
        sb.append(tmpTxt).append(packageInfo.versionName+brTxt);
        
        tmpTxt = res.getString(StringIds.vesion_info_text2);
        sb.append(tmpTxt).append("4.3.9"+brTxt);
        
        tmpTxt = res.getString(StringIds.vesion_info_text3);
        sb.append(tmpTxt).append(title+brTxt);
        
        tmpTxt = res.getString(StringIds.vesion_info_text4);
        sb.append(tmpTxt+brTxt);
        
        String message = sb.toString();
        
        DialogUtil2.createMessageDialog(
                activity, 	// 親
                -1,			// ダイアログ ID
                dlgTitle,	// ダイアログ タイトル
                message,	// メッセージ
                okString,	// ＯＫ ボタンのテキスト
                null,		// キャンセル ボタンのテキスト
                null		// 入力通知インターフェース
        );
    }

    /**
     * 作品情報の表示。
     */
    private void showWorkInfo() {
        Activity activity = this.activity;
        
        // Without face data the previous workInfo value is kept and sent again.
        if ( viewer.getFaceData() != null ) {
            workInfo = viewer.getFaceData().getAuthor();
            
            if ( workInfo == null ) {
                workInfo = "";
            }
        }
        // workInfo is read when the runnable runs, on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent				intent      = new Intent( MenuController.this.activity, BSWorkActivity.class );
                intent.putExtra("workinfo", workInfo );
                activity.startActivity(intent);
            }
        });			
    }

    /**
     * 次パック連携の呼び出し。
     *
     * @param retry
     */
    final void showNextSearch( boolean retry ) throws CodedException {

        // Shows a connecting progress dialog, then runs NextSearchTask on a new thread, which
        // closes that dialog and shows the result; retry travels with the task to
        // setDeleteAutoBookmarkOnFinish and to any repeated search.
        Resources res = activity.getResources();
        String dlgTitle = res.getString(StringIds.dialog_title_nextsearch);
        String cancelText = res.getString(StringIds.dialog_button_CANCEL);
        String viewText = res.getString(StringIds.dialog_message_next_connecting);

        // 接続中ダイアログ
        DialogUtil2.showProgress( this.activity, -1, dlgTitle, viewText, cancelText,
                new DialogListener() {
                    // Cancelling the progress dialog or pressing its button disposes the
                    // controller and redraws the viewer; a dispose failure is only logged, so the
                    // refresh still runs.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            actionHandler.dispose();
                        }
                        catch ( CodedException e ) {
                            // ログ出力のみ
                            LogUtil.logException("nextsearch", e );
                        }
                        viewer.refresh();
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            actionHandler.dispose();
                        }
                        catch ( CodedException e ) {
                            // ログ出力のみ
                            LogUtil.logException("nextsearch", e );
                        }
                        viewer.refresh();
                    }
                }
                , -1, -1 );
        // The thread starts only after the progress dialog has been requested, and the task closes
        // it later.
        new Thread( new NextSearchTask( this, res, retry ) ).start();
    }

    /**
     * ページ一覧リストからの復帰。
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @throws CodedException
     */
    private void handleJumpTableResult( Integer requestCode, Integer resultCode, Intent data, boolean isAnimating ) throws CodedException {

        // Only RESULT_OK is handled here; any other result code goes to the controller's own
        // onActivityResult.
        if( resultCode == Activity.RESULT_OK) {
            // 0 is used when the result has no jumpPage extra.
            int     jumpPage    = data.getIntExtra("jumpPage", 0);

            int faceSize = 0;
            if ( viewer.getFaceData() != null ) {
                if( viewer.getFaceData().getOffsets() != null ) {
                    faceSize = viewer.getFaceData().getOffsets().size();
                }
                // jumpPage must be an index into the offset list, 0 to size - 1; with 30 offsets,
                // 30 is rejected with a toast. Without an offset list faceSize stays 0 and every
                // page is rejected.
                if ( jumpPage >= 0 && jumpPage < faceSize ) {
                    actionHandler.onTouch( jumpPage, 0, isAnimating );
                    LogUtil.logMessage( LogUtil.LogLevel.Debug, "Controller","jumpPage to " + jumpPage );
                } else {
                    // トースト表示  "ページの範囲を超えています。"
                    DialogUtil2.showToast( activity, "ページの範囲を超えています。", 0 );
                }
            } else {
                DialogUtil2.showToastStub( activity, "Face情報が失われています。", 0 );
            }
        }
        else {
            actionHandler.onActivityResult( requestCode, resultCode, data);
        }
    }

    /**
     * メニューのコンテンツをカレントと同期させる。
     */
    private void updateMenuItems(Menu menu) throws CodedException {

        Activity activity = this.activity;
        
        // Fresh helper objects read the current rotation lock, view mode and status bar state on
        // every refresh.
        RotationLock rotationLock = new RotationLock(activity);
        ViewModeToggle viewModeToggle = new ViewModeToggle(activity);
        StatusBarToggle statusBarToggle = new StatusBarToggle(activity);

        Document face = null;
        if (this.viewer != null) {
            face = this.viewer.getFaceData();
        }

        MenuItem historyBack = menu.findItem( ViewIds.bshy_menu_history_back );
        // Shown only while the viewer reports swipe enabled.
        historyBack.setVisible( this.viewer != null && this.viewer.isSwipeEnabled() );

        MenuItem rotation = menu.findItem( ViewIds.bshy_menu_rotation );
        int icon;
        // A locked rotation shows the plain title and icon; unlocked shows the _off variants.
        if (rotationLock.isLocked()) {
            rotation.setTitle(StringIds.bshy_menu_rotation);
            icon = DrawableIds.bshy_rotation;
        }
        else {
            rotation.setTitle(StringIds.bshy_menu_rotation_off);
            icon = DrawableIds.bshy_rotation_off;
        }
        rotation.setIcon(icon);

        MenuItem changeFontSize = menu.findItem(ViewIds.bshy_menu_change_font_size);
        // The font size item may be missing from the inflated menu, hence the null check; its
        // visibility follows hasPendingDownloads.
        if (changeFontSize != null) {
            changeFontSize.setVisible(this.viewer.hasPendingDownloads());
        }

        // The jump table needs the caption layer and work info below needs an author; both items
        // are only hidden here, never shown, and setupMenu inflates a fresh menu before each call.
        if (face == null || face.getLayer() == null) {
            menu.findItem( ViewIds.bshy_menu_jump_table ).setVisible(false);
        }

        menu.findItem(ViewIds.bshy_menu_next_book).setVisible( this.viewer.isInteractive() );

		// Each title flips between its normal and _OFF string according to the state just read.
		int title = viewModeToggle.isViewModeOff() == false ? StringIds.bshy_menu_disp_mode : StringIds.bshy_menu_disp_mode_OFF;
        menu.findItem(ViewIds.bshy_menu_disp_mode).setTitle(title);

		title = statusBarToggle.isHidden() == false ? StringIds.bshy_menu_statusbar : StringIds.bshy_menu_statusbar_OFF;
        menu.findItem(ViewIds.bshy_menu_statusbar).setTitle(title);

        if ( face == null || face.getAuthor() == null ) {
            menu.findItem( ViewIds.bshy_menu_work ).setVisible(false);
        }
    }

    /**
     * オフセットに対応するページ番号を求める。
     */
    private Integer findPageIndex(Integer ajumpPage, Document faceData ) {
        // Returns the position of the offset in the face data's offset list, -1 if it is not
        // there, or the offset itself when there is no face data or no list.
        int page = ajumpPage;
        if ( faceData != null ) {
            List<Integer> list = faceData.getOffsets();
            if ( list != null ) {
                page = list.indexOf(ajumpPage);
            }
        }
        return page;
    }

    /**
     * 初期化する。
     */
    private void initialize(Activity activity)
    {
        // A null activity skips all setup, leaving dispModeOn at its initial true.
        if ( null == activity ) {
            return;
        }
        
        // 初期化する。
        new SettingsStore(activity).resetDefaults();
        
        // 画面回転を無効化
        new RotationLock(this.activity).unlock();
        
        // 表示モードの状態を取得
        dispModeOn = new ViewModeToggle(this.activity).isViewModeOff();
    }

    /**
     * 自動再生設定用のダイアログ。
     */
    private void showAutoPlayDialog() {
        // Each opening starts with the first speed selected, whatever was chosen last time.
        autoSpeedIndex = 0;
        DialogListener listener = new DialogListener() {
            @Override
            public void onItemClicked(DialogInterface dialog, int which, String text) {
                // which == -1 is the positive button: the selected entry of dlg_auto_sec is
                // multiplied by 1000 (5 becomes 5000) and auto play is requested. -2, the negative
                // button, does nothing; any other value is the index of a radio row.
                if ( which == -1 ) {
                    int[]	durations = activity.getResources().getIntArray( DialogIds.dlg_auto_sec );
                    // Guards an index beyond the integer array.
                    if ( durations.length > autoSpeedIndex ) {
                        actionHandler.setTimestamp( durations[ autoSpeedIndex ] * 1000 );
                        actionHandler.setVirtualKeyCode( VirtualKeyCode.AUTOPLAY );
                    }
                }
                else if ( which != -2 ) {
                    autoSpeedIndex = which;
                    LogUtil.logMessage(LogUtil.LogLevel.Debug, "Dialog", "onClick : item " + which + " " + text + " " + dialog.toString());
                }
            }

            @Override
            public void onCancelTagged(DialogInterface dialog, String key) {
                LogUtil.logMessage(LogUtil.LogLevel.Debug, "Dialog", "onCancel : " + key);
            }

            @Override
            public void onDismissTagged(DialogInterface dialog, String key) {
                LogUtil.logMessage(LogUtil.LogLevel.Debug, "Dialog", "onDismiss : " + key);
            }
        };

        // テキストリスト
        Resources res = activity.getResources();
        String[] texts = res.getStringArray(DialogIds.dlg_auto_list );
        DialogUtil2.createSingleRadioItemDialog(
                activity,							// 親
                -1,									// ダイアログ ID
                res.getString(StringIds.dlg_auto_title),			// ダイアログ タイトル
                res.getString(StringIds.dialog_button_OK),                      // ＯＫ ボタンのテキスト
                res.getString(StringIds.dialog_button_CANCEL),			// キャンセル ボタンのテキスト
                texts,									// リスト名
                autoSpeedIndex,											// ラジオ番号
                listener								// 入力通知インターフェース
        );
    }

    /**
     * フォントサイズ変更ダイアログ
     */
    private void showFontSizeDialog() {
        DialogListener listener = new DialogListener() {
            @Override
            public void onClickTagged(DialogInterface dialog, int which, String key) {
                try {
                    // The seek position goes straight to setCurrentPage; any exception is printed
                    // and swallowed.
                    actionHandler.setCurrentPage( which );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        SeekBarParam	sbp = new SeekBarParam(  );
        sbp.setSideAndLayout( SeekBarParam.Side.LEFT, LayoutIds.bshy_font_size_change);
        sbp.setPlusButton( ViewIds.ff_button );
        sbp.setMinusButton( ViewIds.rew_button );
        sbp.setSeekBar( ViewIds.seekbar_id );
        // Both labels are set to 0, while the page move dialog gives them view ids.
        sbp.setProgressLabel( 0 );
        sbp.setMaxLabel( 0 );


        Resources res = activity.getResources();
        String dlgTitle = res.getString(StringIds.bshy_dialog_font_size_change_title);
        String okString = res.getString(StringIds.dialog_button_OK);
        String cancelString = res.getString(StringIds.dialog_button_CANCEL);

        // The seek maximum is the number of font sizes and the start is the current size index.
        int faceSize = viewer.getFontSizeCount();
        int current = viewer.getCurrentFontSizeIndex();

        DialogUtil2.createSeekBarDialogSimple(
                activity,						// 親
                -1,								// ダイアログ ID
                dlgTitle,		                // ダイアログ タイトル
                okString,                   	// ＯＫ ボタンのテキスト
                cancelString,              		// キャンセルボタン
                listener,						// 入力通知インターフェース
                faceSize,						// 目盛りの最大値
                current,						// 初期目盛り
                sbp);
    }

    /**
     * ライフサイクル等のイベントをコントローラへ振り分ける。
     */
    void onLifecycleEvent( VirtualKeyCode code, Object args[] ) throws CodedException {
        // Calls arriving after release are ignored.
        if (actionHandler == null) {
            return;
        }

        switch (code) {
            // Each single-argument case casts args[0] to the type its handler expects and passes
            // null when args is null or empty; an argument of the wrong type throws
            // ClassCastException.
            case CREATE:			actionHandler.onCreate(		(args != null && args.length > 0) ? (Bundle)args[0] : null);		break;
            case START:				actionHandler.onStart();														break;
            case PAUSE:				actionHandler.onPause();														break;
            case RESUME:			actionHandler.onResume();														break;
            case STOP:				actionHandler.onStop();															break;
            case DESTROY:			actionHandler.onDestroy();														break;
            case RESTART:			actionHandler.onRestart();														break;
            case RESTORE:			actionHandler.onRestoreState( (args != null && args.length > 0) ? (Bundle)args[0] : null );	break;
            case SAVED:				actionHandler.onSaveState( (args != null && args.length > 0) ? (Bundle)args[0] : null );	break;
            case ACTIVITYRESULT:
                // 項目選択後のコールバック
                Integer	requestCode = (args != null && args.length > 0) ? (Integer)args[0] : null;
                Integer	resultCode  = (args != null && args.length > 1) ? (Integer)args[1] : null;
                Intent	data        = (args != null && args.length > 2) ? (Intent)args[2] : null;

                // All three parts must be present; a result without a data intent is dropped here,
                // including one from the jump table.
                if (requestCode != null && resultCode != null && data != null) {
                    // Comparing an Integer with an int unboxes it, so this compares values.
                    if ( requestCode == BSJumpTableActivity.jumpTableTitleId) {
                        handleJumpTableResult( requestCode, resultCode, data, actionHandler.isAnimating());
                    }
                    else {
                        actionHandler.onActivityResult( requestCode, resultCode, data);
                    }
                }
                break;
            case CONFIGROTATE:		actionHandler.onConfigurationChanged(	(args != null && args.length > 0) ? (Configuration)args[0] : null);	break;
            case FINISH:			actionHandler.onFinish();														break;
                // create menu
            case OPENMENU:			actionHandler.onCreateOptionsMenu(		(args != null && args.length > 0) ? (Menu)args[0] : null);								break;
            case MENUSELECTED:		actionHandler.onMenuItemSelected(		(args != null && args.length > 0) ? (MenuItem)args[0] : null );							break;
            case REDRAW:			actionHandler.refresh();														break;
            default:
                break;
        }
    }

    /**
     * 指定したページにジャンプする。
     *
     * @param page
     * @throws CodedException
     */
    void jumpToPage(  int page, int offset, boolean isSmooth ) throws CodedException {
        // The same call the dialogs use for their page jumps.
        actionHandler.onTouch( page, offset, isSmooth );
    }

    /**
     * タッチ イベントを配送する。
     *
     * @param event
     * @return
     * @throws CodedException
     */
    boolean dispatchTouch( MotionEvent event ) throws CodedException {
        // Returns false once release has nulled the controller.
        if ( actionHandler != null ) {
            return actionHandler.onTouchEvent( event );
        }
        return false;
    }

    /**
     * キー イベントを配送する。
     *
     * @param event
     * @return
     * @throws CodedException
     */
    boolean dispatchKey( KeyEvent event ) throws CodedException {
        if ( actionHandler != null ) {
            return actionHandler.onKeyDown( event );
        }
        return false;
    }

    /**
     * 仮想キーの有効化。
     */
    void refreshVirtualKeys() {
        // Same as restoreKeyState: both only dispose the controller through resetVirtualKeyCode.
        resetVirtualKeyCode();
    }

    /**
     * キーの状態を復旧する。
     */
    void flushPendingAction() {
        // Resets the queued state in place; skipped once release has nulled it.
        if ( pendingAction != null ) {
            pendingAction.reset();
        }
    }

    /**
     * 仮想キー コードを無効化する。
     */
    void resetVirtualKeyCode() {
        if (actionHandler == null) {
            return;
        }

        // Dispose errors are logged and swallowed, so callers such as the end dialog's listener
        // carry on.
        try {
            actionHandler.dispose();
        } catch (CodedException e) {
            LogUtil.logException("resetVirtualKeyCodePriority", e );
        }
    }

    /**
     * 仮想キーコードを設定する。
     *
     * @param keyCode
     */
    void setVirtualKeyCode( VirtualKey keyCode ) {
        // Uses actionHandler without a null check, so it must not be called after release.
        actionHandler.setVirtualKeyCode( keyCode );
    }

    /**
     * キーの状態を復旧する。
     */
    void restoreKeyState() {
        resetVirtualKeyCode();
    }
    
    /**
     * メニュー項目が選択された。
     */
    public void onMenuItemSelected(int menuItemId, BookmarkStore bookmarkStore ) throws CodedException {
        
        // Ids are compared one after another and at most one branch runs; an unknown id does
        // nothing. The bookmark store is used only by the save and jump bookmark branches.
        if ( menuItemId == ViewIds.bshy_menu_history_back ) {
            this.viewer.isZoomEnabled();
        }
        else if ( menuItemId == ViewIds.bshy_menu_page_move ) {
            // ページ移動。
            showPageMoveDialog();
        }
        else if (menuItemId == ViewIds.bshy_menu_change_font_size) {
            // フォントサイズダイアログ。
            showFontSizeDialog();
        }
        else if ( menuItemId == ViewIds.bshy_menu_save_bookmark ) {
            // しおり保存。
            showSaveBookmarkDialog( bookmarkStore );
        }
        else if ( menuItemId == ViewIds.bshy_menu_rotation ) {
            // 画面回転
            showRotationDialog();
        }
        else if ( menuItemId == ViewIds.bshy_menu_help ) {
            showHelp();
        }
        else if ( menuItemId == ViewIds.bshy_menu_jump_table ) {
            showJumpTableDialog();	
        }
        else if ( menuItemId == ViewIds.bshy_menu_next_book ) {
            // 次の作品へ。
            onNextBook();
        }
        else if ( menuItemId == ViewIds.bshy_menu_jump_bookmark ) {
            // 指定ページへ
            showJumpBookmarkDialog( bookmarkStore );
        }
        else if ( menuItemId == ViewIds.bshy_menu_auto ) {
            // 自動再生。
            showAutoPlayDialog();
        }
        else if ( menuItemId == ViewIds.bshy_menu_disp_mode) {
            // 表示モード切替
            toggleDisplayMode();
        }
        else if ( menuItemId == ViewIds.bshy_menu_statusbar) {
            // ステータスバーの切替
            toggleStatusBar();
        }
        else if ( menuItemId == ViewIds.bshy_menu_work ) {
            showWorkInfo();
        }
        else if ( menuItemId == ViewIds.bshy_menu_version ) {
            showVersionInfo();
        }
    }

    /**
     * メニュー項目を生成する。
     */
	public void setupMenu(Menu menu, boolean isCreated) {
        Activity activity = this.activity;
        
        // With no face data yet the menu is left untouched.
        if ( viewer.getFaceData() == null ) {
            // 生成開始中のなら何もしない。
            return;
        }

        // On first creation the menu is inflated directly; later calls clear it first so inflating
        // does not add the items twice.
        if (isCreated) {
            // Menu項目を作る
            activity.getMenuInflater().inflate(LayoutIds.bshy_menu, menu);

            // A failure while syncing is logged, leaving the items as inflated.
            try {
                updateMenuItems(menu);
            } catch (CodedException e) {
                LogUtil.logException( "settingMenu isCreated:" + isCreated , e );
            }
        } else {
            try {
                menu.clear();
                activity.getMenuInflater().inflate(LayoutIds.bshy_menu, menu);

                try {
                    updateMenuItems(menu);
                } catch (CodedException e) {
                    LogUtil.logException( "settingMenu isCreated:" + isCreated , e );
                }
            }
            catch ( Exception e ) {
                LogUtil.logException( "settingMenu isCreated:" + isCreated , e );
            }
        }
    }

    /**
     * ネットワークエラーのダイアログ
     *
     * @param errorCode
     * @return
     */
    public int showRetryDialog(ErrorCode errorCode) {

        // Returns whatever navigator.showReconnect returns, with continue and cancel labels;
        // showReconnectDialog differs only in using the reconnect label.
        Resources res = activity.getResources();
        String okString = res.getString(StringIds.dialog_button_CONTINUE);
        String cancelString = res.getString(StringIds.dialog_button_CANCEL);

        return navigator.showReconnect( errorCode, okString, cancelString );
    }

    /**
     * 自動連携ページエラーダイアログ。
     *
     * @param error
     */
    public void showFinishOrContinueDialog( ErrorCode error ) {
        // Finish is the positive label and continue the negative; navigator.showError builds the
        // dialog.
        String positiveString = activity.getResources().getString(StringIds.dialog_button_FINISH);
        String negativeString = activity.getResources().getString(StringIds.dialog_button_CONTINUE);
        navigator.showError( error, positiveString, negativeString );
    }

    /**
     * アプリ終了確認ダイアログ。
     */
    public void showFinishConfirmDialog() {
        Resources res = activity.getResources();
        String title = res.getString(StringIds.bshy_dialog_finish_confirm_title);
        String body = res.getString(StringIds.bshy_dialog_finish_confirm_body);
        String positiveString = res.getString(StringIds.dialog_button_OK);
        String negativeString = res.getString(StringIds.dialog_button_CANCEL);
        
        DialogListener listener = new DialogListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    actionHandler.dispose();
                } catch (CodedException e) {
                    LogUtil.logException( "FinishDialog cancel", e );
                }
            }

            @Override
            public void onItemClicked(DialogInterface dialog, int which, String text) {
                try {
                    // The positive button disposes and then asks the controller to exit the app;
                    // any other button, like cancel, only disposes.
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        actionHandler.dispose();
                        actionHandler.setVirtualKeyCode( VirtualKeyCode.EXIT_APP );
                    } else
                        actionHandler.dispose();
                } catch (CodedException e) {
                    LogUtil.logException( "FinishDialog cancel", e );
                }
            }
        };

        // Any toast on screen is cancelled before the dialog is built.
        DialogUtil2.cancelToast();
        
        DialogUtil2.createMessageDialog(
                this.activity,                                      // 親
                android.R.drawable.ic_dialog_alert,                 // アイコン
                title,                     // ダイアログ タイトル
                body,						// メッセージ
                positiveString,
                negativeString,
                listener
        );
    }

    /**
     * 終了ボタンを提供する。
     * @param statusCode
     */
    public void showFinishOnlyDialog(ErrorCode statusCode) {

        Resources res = activity.getResources();
        String okString = res.getString(StringIds.dialog_button_FINISH);

        // Only a finish button is offered.
        navigator.showAuthError( statusCode, okString );
    }

    /**
     * ＵＲＬジャンプの確認ダイアログ。
     */
    public boolean showUrlConfirmDialog( Uri uri ) {
        // Returns false, showing nothing, for a null, opaque or relative URI, a scheme other than
        // http or https (case ignored) or a missing activity; true means the dialog was requested.
        if ( uri == null ) {
            return false;
        }

        // ＵＲＬは絶対パスのはず。
        if ( ! uri.isHierarchical() ) {
            return false;
        }
        if ( uri.isRelative() ) {
            return false;
        }
        // HTTPのみサポート。
        if ( !"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()) ) {
            return false;
        }

        // 親となるｈＯＳＴ。
        final Activity host = activity;
        if ( host == null ) {
            return false;
        }

        // "scheme://host/path" 形式でＵＲＬを再定義する。
        final String url = String.format("%s://%s%s", uri.getScheme(), uri.getHost(), uri.getPath());

        // The message text uses only scheme, host and path, leaving out query, fragment, port and
        // user info, while this intent keeps the full URI.
        final Intent viewIntent = new Intent( "android.intent.action.VIEW", uri);
        
        Resources res = host.getResources();
        String title = res.getString(StringIds.bshy_dialog_jump_to_url_confirm_title);
        String body = res.getString(StringIds.bshy_dialog_jump_to_url_confirm_body);
        String positiveString = res.getString(StringIds.dialog_button_OK);
        String negativeString = res.getString(StringIds.dialog_button_CANCEL);
        
        String message = String.format(body, url);
        
        DialogListener listener = new DialogListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        actionHandler.dispose();
                        actionHandler.refresh();
                    } catch (CodedException e) {
                        LogUtil.logException("FinishDialog cancel", e);
                    }
                }
                
                @Override
                public void onItemClicked(DialogInterface dialog, int which, String text) {
                    try {
                        // Positive disposes and opens the URI with ACTION_VIEW; the other button
                        // and cancel dispose and redraw instead.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            actionHandler.dispose();
                            host.startActivity( viewIntent );
                        } else {
                            actionHandler.dispose();
                            actionHandler.refresh();
                        }
                    } catch (CodedException e) {
                        LogUtil.logException("URLDialog " + (DialogInterface.BUTTON_POSITIVE == which ? "ok" : "cancel"), e);
                    }
                }
            };
            
        DialogUtil2.cancelToast();
        
        DialogUtil2.createMessageDialog(
                host,                                                            // 親
                android.R.drawable.ic_dialog_alert,                        // アイコン
                title,                             // ダイアログ タイトル
                message,							// メッセージ
                positiveString,
                negativeString,
                listener
        );
        
        return true;
    }

    /**
     * 未定義エラーのためのダイアログ。
     *
     * @param title
     * @param content
     */
    public void showErrorDialog( String title, String content) {
        // The only button uses the cancel label.
        String okString = activity.getResources().getString(StringIds.dialog_button_CANCEL);
        navigator.showMessage( title, content, okString );
    }

    /**
     * 通信エラーのためのダイアログ。
     *
     * @param title
     * @param content
     * @param buttonTitle
     * @param messageCode
     */
    public void showMessageDialog( String title, String content, String buttonTitle, int messageCode) {
        // Passes all four values straight to navigator.showProgressDialog.
        navigator.showProgressDialog( title, content, buttonTitle, messageCode );
    }

    /**
     * 再接続を促すダイアログ。
     *
     * @param statusCode
     */
    public int showReconnectDialog( ErrorCode statusCode) {
        String positiveText = activity.getResources().getString(StringIds.dialog_button_RECONNECT);
        String negativeText = activity.getResources().getString(StringIds.dialog_button_CANCEL);

        return navigator.showReconnect( statusCode, positiveText, negativeText );
    }

    /**
     * 通信進捗表示のためのダイアログ。
     *
     * @param titleCode
     * @param messageCode
     */
    public void showProgress( int titleCode, int messageCode ) {
        // Both resource codes go to navigator.showNotice unchanged.
        navigator.showNotice( titleCode, messageCode );
    }

    /**
     * ダイアログ操作可能かどうかをチェックする。
     *
     * @return
     */
    public boolean isReady() {
        // The result comes straight from navigator.isCancelled.
        return navigator.isCancelled();
    }

    /**
     * 通信で取得したページラベルのリストをクリアする。
     *
     */
    public void clearPageLists() {
        // pageEnabled is left as is; showJumpTableDialog rebuilds it anyway, since it checks only
        // labels and numbers.
        pageLabels		= null;
        pageNumbers		= null;
    }

    /**
     * ダイアログを消す。
     */
    public void dismissDialogs() {
        // Delegates to navigator.showProgress() with no arguments.
        navigator.showProgress();
    }


    /**
     * 終了ダイアログ表示
     */
    public void showAppEndDialog() {
        //「アプリを終了します」

        Resources res = activity.getResources();

        String dlgTitle = res.getString(StringIds.dialog_app_end_title);
        String okString = res.getString(StringIds.dialog_app_end_button);

        // 次パック連動でなければ次パック連動リストは表示しない。
        String[] texts = null;
        // Rows are 0 end and 1 back to the first page; row 2, next search, is added only when the
        // viewer is interactive.
        if (viewer != null && viewer.isInteractive()) {
            // 次パック連動コンテンツ
            texts = new String[]{
                    res.getString(StringIds.dialog_app_end_end),
                    res.getString(StringIds.dialog_app_end_backfirst),
                    res.getString(StringIds.dialog_title_nextsearch)
            };	// 次パック連動ボタンを追加
        } else {
            texts = new String[]{
                    res.getString(StringIds.dialog_app_end_end),
                    res.getString(StringIds.dialog_app_end_backfirst)
            };
        }			
        DialogListener listener = new DialogListener() {
            @Override
            public void onItemClicked(DialogInterface dialog, int which, String text) {
                // Each row first resets the virtual key codes; with a null viewer a click does
                // nothing.
                if ( viewer != null) {
                    // リセットをかける
                    switch( which ) {
                        case 0:	// $[単行本途中ポップアップ]終了
                            resetVirtualKeyCode();
                            // 自動しおり削除設定にする
                            viewer.setDeleteAutoBookmarkOnFinish( true );
                            viewer.setVirtualKeyCode( VirtualKeyCode.EXIT_APP );
                            break;
                        case 1: // $[単行本途中ポップアップ]先頭へ戻す
                            resetVirtualKeyCode();
                            viewer.setVirtualKeyCode( VirtualKeyCode.GOTOP );
                            break;
                        // Row 2 reuses showNextSearch with retry true, which NextBookOkListener
                        // later passes to setDeleteAutoBookmarkOnFinish.
                        case 2: // $[単行本途中ポップアップ]次ぎ＜次読み込み＞
                            try {
                                resetVirtualKeyCode();
                                showNextSearch( true );
                            } catch (CodedException e) {
                                LogUtil.logException("APP_END_NEXTSEARCH", e);
                            }
                            break;
                        default:
                            resetVirtualKeyCode();
                            break;
                    }
                }
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    actionHandler.dispose();
                } catch (CodedException e) {
                    LogUtil.logException( "FinishDialog cancel", e );
                }
            }
        };

        // ダイアログ表示
        DialogUtil2.createItemDialog(
                activity,							// 親
                -1,									// ダイアログ ID
                dlgTitle,							// ダイアログ タイトル
                okString,								// ＯＫ ボタンのテキスト
                texts,									// リスト名
                listener									// 入力通知インターフェース
        );
    }

    /**
     * リソースを解放する。
     */
    void release() {
        // Each reference is released and nulled; most methods here use activity, viewer or
        // navigator without a check, so only the null-guarded entry points stay usable afterwards.
        if (actionHandler != null) {
            actionHandler.release();
            actionHandler = null;
        }

        if (pendingAction != null) {
            pendingAction.clearGestures();
            pendingAction = null;
        }

        if (navigator != null) {
            navigator.dismissAll();
            navigator = null;
        }

        activity = null;
        viewer  = null;

        if (pageNumbers != null) {
            pageNumbers.clear();
        }
        if (pageLabels != null) {
            pageLabels.clear();
        }
        if (pageEnabled != null) {
            pageEnabled.clear();
        }

        pageNumbers		= null;
        pageLabels		= null;
        pageEnabled		= null;
    }

    /**
     * 次の動作を獲得する。
     *
     * @return
     */
    ViewerState getNextAction() {
        // Returns the shared pendingAction itself while the controller is not interactive, a new
        // merged copy when the renderer code is SUCCESS, and null for any other code or a
        // CodedException.
        try {
            // アニメーション中だったり、更新中だとできない。
            if ( ! actionHandler.isInteractive() ) {
                return pendingAction;
            }

            ErrorCode code = actionHandler.getRenderer();
            if ( code == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS ) {
                // The action is read before pendingAction may be replaced below.
                ViewerAction cmd = pendingAction.getAction();

                ViewerState	result = ViewerFactory.createViewerState();
                result.copyFrom(pendingAction);

                // ページめくり、拡大縮小は重ねて実行できる。
                if ( cmd == ViewerAction.SCROLL || cmd == ViewerAction.ZOOM) {
                    // For SCROLL or ZOOM the method recurses, stores the result as the new
                    // pendingAction and folds it into the copy when its action is not NONE, so
                    // queued scrolls or zooms merge into one result.
                    pendingAction = getNextAction();
                    if (pendingAction != null && pendingAction.getAction() != ViewerAction.NONE) {
                        result.accumulateFrom( pendingAction );
                    }
                }
                return result;
            }
            else {
                // A non-success code is reported with the current stack trace and null is
                // returned.
                jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError( LogUtil.LogLevel.Error, code, new Throwable().getStackTrace() );
            }
        } catch ( CodedException e ) {
            LogUtil.logException("getActionCode", e );
        }
        return null;
    }

    /**
     * 操作を後回しにしたときの操作情報。
     *
     * @return	未来の操作情報。
     */
    ViewerState getPendingAction() {
        // The same object getNextAction may return or replace, not a copy.
        return pendingAction;
    }

    /**
     * 表示モードがオンオフを返す。
     */
    public boolean isDispModeOn() {
        return dispModeOn;
    }
}
