/*
 * Runs the book view's start-up sequence and draws its base bitmap while that runs. On a fresh
 * open, open() sizes three rectangles to the display, allocates the base bitmap and loads
 * preferences and sound settings. It then runs the optional callback, checks the license source
 * and loads master.bin. Every run then loads face data, reads the progress table in viewer mode 2
 * and saves the cpinfo file. Only a run that reaches the end pops the process type and sets the
 * static initialized flag. drawPage uses the rectangles and the reopened flag that open() last
 * set.
 */
package jp.co.telteno.android.bsreader.dialog;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.telteno.android.bsreader.actions.ActionHandler;
import jp.co.telteno.android.bsreader.cache.ByteSource;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.player.BinaryTable;
import jp.co.telteno.android.bsreader.preference.PreferencesInitializer;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

/** 起動処理実行 */
public class LoadController implements HeaderTables
{
    // 開始状態の矩形配列..
    private int[] startRect = new int[4];

    // 移動後の矩形配列..
    private int[] currentRect = new int[4];
    /**
     * Replaced by the display rect array on a fresh open. drawPage rotates spread books around its
     * centre.
     */
    private int[] lastRect = new int[4];

    private BookView host = null;
    private DisplayLayout viewerState = null;
    private ByteSource licenseChecker = null;

    /**
     * Selects scaled region drawing in drawPage instead of tile drawing.
     */
    private boolean reopened;
    /**
     * When true, tile drawing gets a null base rectangle instead of one built from currentRect and
     * the status bar height.
     */
    public boolean skipRender = false;

    /**
     * Optional; when set, open() runs it and stops early if it could not perform.
     */
    private ActionHandler callback = null;

    /**
     * Static, so it is shared by every instance. It is cleared at the start of each open() and set
     * again only at its end.
     */
    private static boolean initialized;

    /** コンストラクタ */
    public LoadController(BookView view){
        this.host = view;
        this.viewerState = view.screenState;
        // Captured once here, so a later change to the stream controller's source is not seen.
        this.licenseChecker = view.streamController.source;
    }

    /** 控えデータの保存 */
    private void saveCpInfo(CpConnection cpInfo){
        // Called for its side effects on the loaded flag and on the cache before cpinfo is
        // fetched.
        cpInfo.queryAvailability(16);

        boolean ready = true;
        cpInfo.setVerbose(false);
        byte[] data = cpInfo.fetchCpInfo();

        FileOutputStream fos = null;
        Context context = host.getContext();

        //CpInfoのファイル名..
        String cpInfoFile = "cpinfo";

        //データが空でないか確認..
        do {
            // The do/while(false) lets break skip the write. An empty or missing download leaves
            // ready false, and the file is deleted below.
            if (data == null || data.length <= 0) {
                ready = false;
                break;
            }

            try {
                //ファイル書き込みモード..
                int mode = 0x0000;

                //CpInfoの内容を変換..
                byte[] buffer = ByteReader.decodeWithCharset(data,
                        0, data.length, true, "MS932")
                        .getBytes();
                // The file holds a 4-byte little-endian length of the re-encoded body, followed by
                // the body itself.
                byte[] header = new byte[4];

                //データ長を書き込み..
                ByteReader.writeIntLE(header, 0, buffer.length);

                //CpInfoの書き込み..
                fos = host.getContext().openFileOutput(
                        cpInfoFile, mode);
                // Mode 0 opens the file in the app's private storage and overwrites any earlier
                // copy.
                fos.write(header);
                fos.write(buffer);
                fos.close();

            } catch (IOException e) {
                ready = false;
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e2) {}
                }
            }
        } while (false);

        // Also reached after an IOException, so a half-written file is not left behind.
        if (!ready) {
            //ファイルを削除します
            context.deleteFile(cpInfoFile);
        }
    }

    /** マスターファイルを読み込み */
    private boolean loadMaster(){
        if(host.pageNavigator != null){
            host.pageNavigator = null;
        }

        // The navigator is cleared first, so a null read leaves no navigator from an earlier book.
        byte[] data = host.loadAndDecode("master.bin", 1, 272);

        if(data == null){
            return false;
        }
        // An empty file counts as success but leaves pageNavigator null.
        if(data.length == 0){
            return true;
        }

        // Bytes 4 and 5 of the master data are handed to isOldVersion. When that returns false, an
        // error is shown, but the navigator is still built with these values.
        int viewerVersion = ByteReader.readUnsignedByte(data, 4);
        int magic = ByteReader.readUnsignedByte(data, 5);
        if(!ContentsFile.isOldVersion(viewerVersion, magic)) {
            host.errorDialogController.handleError(new StoryException(ErrorCode.ERRCODE_FILEVERSION));
        }
        host.pageNavigator = new PageNavigator(data);
        host.pageNavigator.setVersion(viewerVersion, magic);

        return true;
    }

    public static boolean isInitialized(){
        return initialized;
    }

    /** 画面を描画 */
    public void drawPage(CanvasPainter g, int pageLocation) {
        // Computed only once, while the stored height is still -1. For example, a real display of
        // 1080x1920 with a view of 1080x1800 reaches the third branch: trueWidth becomes 1920,
        // giving 1920 - 1800 = 120. A full-screen view of 1080x1920 gives 0.
        if (host.screenState.getStatusBarHeight() == -1) {
            Display rd = ((WindowManager)host.getContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            int trueWidth = DisplayLayout.getRealWidth(rd);
            int trueHeight = DisplayLayout.getRealHeight(rd);
            int viewHeight = host.getHeight();
            int viewWidth = host.getWidth();
            //実画面サイズとビューサイズの対応を判定..
            if (viewHeight == trueHeight) {
                if (viewWidth == trueWidth) {
                    trueWidth = trueHeight;
                } else {
                    viewHeight = viewWidth;
                }
            } else if (viewHeight == trueWidth) {
                if (viewWidth != trueHeight) {
                    trueWidth = trueHeight;
                    viewHeight = viewWidth;
                }
            } else if (viewWidth != trueHeight) {
                trueWidth = trueHeight;
            } else if (viewHeight == trueWidth) {
                trueWidth = trueHeight;
                viewHeight = viewWidth;
            }
            // Clamped at zero so a view larger than the reference size never yields a negative
            // height.
            int screenHeight = trueWidth - viewHeight;
            if (screenHeight < 0) {
                screenHeight = 0;
            }
            try {
                host.screenState. setStatusBarHeight(host.getContext(), screenHeight);
            } catch (Exception e) {}
        }

        int[] basicRect = new int[4];
        basicRect[0] = currentRect[0];
        basicRect[1] = host.screenState.getStatusBarHeight();
        basicRect[2] = currentRect[2];
        basicRect[3] = currentRect[3];

        //180度回転のための処理
        if (host.bookData != null && host.bookData.isSpread()) {
            // Rotates around the centre of lastRect; the matching restoreState below undoes it
            // after drawing.
            g.rotateCanvas(180.0F, lastRect[2] / 2, lastRect[3] / 2);
        }

        if(!reopened) {
            if (!skipRender) {
                ByteReader.drawTileLayer(basicRect,
                        viewerState.baseBitmap, null, g,
                        currentRect, startRect, true);
            } else {
                ByteReader.drawTileLayer(null,
                        viewerState.baseBitmap, null, g,
                        currentRect, startRect, true);
            }
        } else {
            ByteReader.drawBitmapRegion(g,
                    viewerState.baseBitmap, null,
                    currentRect, startRect,
                    viewerState.getScalePercent(), true);
        }

        if (host.bookData != null && host.bookData.isSpread()) {
            g.restoreState();
        }
    }

    public boolean open(boolean reopen) {
        //プロセスの種別を変更..
        host.pushProcess(1);

        //画面回転オプションを切る..
        host.setRotationMenu(-1);

        // Cleared before any early return, so a failed open leaves isInitialized false.
        initialized = false;
        this.reopened = reopen;

        //自動しおりの削除を無効化..
        host.setDeleteAutoBookmark(false);

        //表示情報を取得..
        DisplayLayout rotationInfo = host.screenState;

        //矩形配列を画面サイズ・座標から再設定..
        if (!reopen) {
            // All three rectangles start equal to the display rect; startRect and currentRect are
            // copies, while lastRect is the returned array itself.
            lastRect = rotationInfo.getDisplayRect();
            ByteReader.copyRect(startRect, lastRect);
            ByteReader.copyRect(currentRect, lastRect);

            // The previous bitmap and canvas are dropped before the new one is allocated, so both
            // are not held at the same time.
            if (viewerState.baseBitmap != null) {
                //配列を破棄、GCを発動..
                viewerState.baseBitmap = null;
                viewerState.baseCanvas = null;
                System.gc();
            }

            //コンテンツの表示用メモリーを確保..
            viewerState.baseBitmap = BitmapImage.createBlank(
                    currentRect[2], currentRect[3]);
            viewerState.baseCanvas = viewerState.baseBitmap.getPainter();

            // For every solution option except that one, the title bar is drawn and the view is
            // refreshed and held for one second before loading continues.
            if(BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL){
                host.drawTitleBar(viewerState.baseCanvas, currentRect, startRect, false);
                host.postRotation(true);
                host.waitUntilUpdated();

                //1秒待機..
                ByteReader.sleepQuietly(1000L);
            }

            Context context = host.getContext();
            PreferencesInitializer.initPreferences(context, context.getResources());
            SoundPlayer.loadSettings(context);

            if (callback != null) {

                callback.start(host.getContext());

                // canPerform is read before perform runs. If it was false, the view is reset and
                // open() stops.
                boolean pending = callback.canPerform();
                callback.perform();
                if (!pending) {
                    host.resetView(false);
                    return false;
                }
            }

            // A source without entry 21 stops the open. With no license source at all, this check
            // is skipped.
            if (licenseChecker != null && !licenseChecker.hasEntry(21)) {
                return false;
            }

            if (!loadMaster()) {
                return false;
            }
        } else {
            // A reopen keeps the existing bitmap and only refreshes the three rectangles from the
            // display state.
            rotationInfo.copyRects( currentRect, startRect, lastRect);
        }

        if(!host.loadFaceData()){
            return false;
        }

        // Writes the license bytes into the block reader on a fresh open, with browser mode
        // meaning viewer mode 3.
        if (!reopen && licenseChecker != null && licenseChecker.isEmpty()){
            boolean browserMode = host.bookData.getViewerMode() == 3;
            byte[] licenseData = licenseChecker.getBytes();
            host.blockReader.writeBlock(
                    host.bookData,
                    browserMode,
                    0,
                    licenseData,
                    licenseData.length);
        }

        // Header state is restored only on a fresh open and only when the cached header verifies.
        if(!reopen && host.headerCache.verifyHeader()){
            host.headerCache.restoreState(0, true);
        }

        //進捗データを確認..
        if (host.bookData.getViewerMode() == 2){
            // The progress file name depends on the page navigator. A failed load aborts the open
            // before pageStore is replaced.
            String progName = ByteReader.buildFileNameWithPrefix(0,0, host.pageNavigator, "prog");
            byte[] buffer = host.loadAndDecode(progName, 2, 16);
            if(buffer == null){
                return false;
            }
            host.pageStore = new BinaryTable(host.bookData, buffer);
        }

        //控えデータの保存..
        if(host.cpConnection != null){
            // Also runs on a reopen, so the cpinfo file is rewritten each time.
            saveCpInfo(host.cpConnection);
        }

        //プロセスの種別を戻す..
        host.popProcess();
        initialized = true;
        return true;
    }

    public void setCallback(ActionHandler callback) {
        this.callback = callback;
    }
}
