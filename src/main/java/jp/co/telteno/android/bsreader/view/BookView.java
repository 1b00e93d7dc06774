/*
 * Renders a book viewer by keeping a small stack of process kinds and, on each draw, calling the
 * renderer that each kind selects. Usually only the top entry is drawn, but after a push or pop
 * every entry is drawn. Key presses become viewer action codes, are mirrored in spread mode, and
 * are stored in keyCode for the active process to read. Worker threads sync with drawing through
 * the updating flag, which waitUntilUpdated sets and drawFrame clears, and through wait and notify
 * on this view's monitor. Content bytes come from a cache or a stream, lose a packed header if one
 * is present, and are then descrambled.
 */
package jp.co.telteno.android.bsreader.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import jp.co.telteno.android.bsreader.cache.BlockReader;
import jp.co.telteno.android.bsreader.cache.ByteSource;
import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.ContentsFile;
import jp.co.telteno.android.bsreader.dialog.DialogHandler;
import jp.co.telteno.android.bsreader.dialog.DialogManager;
import jp.co.telteno.android.bsreader.dialog.HeaderCache;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.LoadController;
import jp.co.telteno.android.bsreader.dialog.CpConnection;
import jp.co.telteno.android.bsreader.dialog.ScrambleDecoder;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.dialog.SolutionOption;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.gesture.ViewerGestureHandler;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.labels.ViewerImageId;
import jp.co.telteno.android.bsreader.page.PageNavigator;
import jp.co.telteno.android.bsreader.player.BinaryTable;
import jp.co.telteno.android.bsreader.player.PageViewer;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.graphics.TextMeasure;
import jp.co.telteno.android.bsreader.viewer4.ViewerDialog;
import jp.co.telteno.android.bsreader.viewer.ReaderEngine;
import jp.co.telteno.android.bsreader.viewer3.PageRenderer;

public abstract class BookView extends View implements HeaderTables {

    /**
     * Limits the process stack to eight entries; pushProcess ignores a push when the stack is
     * full.
     */
    private static final int BACKUP_DEPTH = 8;

    /**
     * The field is static, so each new view replaces the option for every caller of
     * getSulutionOption.
     */
    private static SolutionOption solutionOption = SolutionOption.DEFAULT;

    /**
     * Set by postPendingUrl and cleared by urlRunnable; release polls it so that a queued toast
     * can still run.
     */
    private String pendingUrl;

    public DisplayLayout   screenState   = new DisplayLayout();
    public LoadController  controller    = null;
    public BlockReader     blockReader    = null;
    public StreamController    streamController    = null;
    public ByteSource      byteCache     = null;
    public DialogManager   dialogController  = null;
    public ViewerDialog    viewerDialog      = null;
    public ErrorDialogController    errorDialogController         = null;
    public ContentsFile    bookData      = null;
    public BinaryTable    pageStore     = null;
    public HeaderCache    headerCache     = null;
    public SoundPlayer        soundPlayer         = null;
    public DialogHandler  dialogHandler    = null;
    public ViewerGestureHandler    gestureHandler      = null;
    public PageNavigator    pageNavigator          = null;
    public PageViewer       spreadView        = null;
    public PageRenderer    mainPageView      = null;
    public ReaderEngine    subPageView       = null;
    public CpConnection      cpConnection          = null;
    public Thread           worker        = null;

    /**
     * processDepth is the stack pointer, and processKinds and processDone are parallel arrays
     * whose valid entries run from 0 to processDepth - 1.
     */
    private int    processDepth         = 0;
    private int[]  processKinds            = new int[BACKUP_DEPTH];
    private boolean[]   processDone     = new boolean[BACKUP_DEPTH];

    /**
     * True while a requested frame has not been drawn yet; drawFrame clears it, and
     * waitUntilUpdated spins until it does.
     */
    private volatile boolean    updating             = false;
    /**
     * Set by push and pop so that the next draw replays every stacked entry instead of only the
     * top one.
     */
    private boolean         updateInside         = false;
    private boolean         optionMenuVisible           = false;
    private boolean         dialogMessageShown = false;
    private int             dialogIndex         = 0;
    private String[]        dialogOptions            = null;
    private String          dialogTitle          = null;
    private String          dialogBody           = null;
    private volatile boolean    scrolling            = false;
    private boolean         keyDisabled       = false;
    private boolean         suspending        = false;

    /**
     * Holds the last translated action code for the active process; it is 0 when there is no
     * pending key, and pushProcess clears it.
     */
    private int             keyCode            = 0;
    public  int             defaultScale             = 100;
    private int             scaleMax = 100;
    private int             scaleMin = 100;
    /**
     * -1 means no option-menu action is pending.
     */
    private int             actionOptionMenuCode            = -1;
    private int            inch            = 0;

    private boolean     redrawRequested       = false;
    private boolean     deleteAutoBookmark = false;
    private boolean     rotationable     = false;
    private boolean     rotationStart         = false;
    private boolean     rotationExec          = false;
    private int         rScrlRotation            = 0;
    private int         rotationMenu              = -1;
    private boolean     rotationWaitProcess    = false;
    private boolean     optionMenuPending         = false;
    private String      nsFinishUrl            = null;
    CanvasPainter      drawBuffer       = new CanvasPainter();

    /**
     * Handler() binds to the Looper of the thread that constructs the view, so every posted
     * runnable runs on that thread.
     */
    private Handler    urlHandler  = new Handler();
    /**
     * Clears pendingUrl even when there is no dialog controller, which lets the polling loop in
     * release finish.
     */
    private Runnable   urlRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingUrl != null && dialogController != null) {
                dialogController.showToast(pendingUrl);
            }
            pendingUrl = null;
        }
    };

    private Handler    rotationHandler  = new Handler();
    private boolean pendingRotation = false;
    /**
     * The progress value is -1 until LoadController reports that it is initialized, and 0 after
     * that.
     */
    private Runnable   rotationRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialogController == null) {
                return;
            }
            int val = -1;
            if (LoadController.isInitialized()) {
                val = 0;
            }
            dialogController.showProgress(pendingRotation, val);
        }
    };

    private Handler    optionMenuHandler  = new Handler();
    /**
     * The cast requires the view to be created with an Activity context; any other context throws
     * ClassCastException here.
     */
    private Runnable   optionMenuRunnable = new Runnable() {
        @Override
        public void run() {
            Activity a = (Activity)BookView.this.getContext();
            a.closeOptionsMenu();
        }
    };

    /**
     * True while handleRotation runs; waitForPendingUpdate polls it before it restores the
     * updating flag.
     */
    private boolean inMainUpdate = false;

    public BookView(Context context, SolutionOption op) {
        super(context);
        solutionOption = op;
    }

    /**
     * Each per-kind setter writes the same keyCode field; handleKey only chooses which of them to
     * call.
     */
    private void setKeyCodeSequence(int cd) {
        keyCode = cd;
    }

    private void setKeyCodeAuto(int cd) {
        keyCode = cd;
    }

    private void setKeyCodeMenu(int cd) {
        keyCode = cd;
    }

    private void setKeyCodeMove(int cd) {
        keyCode = cd;
    }

    private void setKeyCodeExec(int cd) {
        keyCode = cd;
    }

    // Maps an Android key code to a viewer action code, 0 if none
    private int keyToAction(int cd) {
        // Digit keys map to 110 through 119; for example, KEYCODE_5 becomes 115.
        if (cd >= KeyEvent.KEYCODE_0 && cd <= KeyEvent.KEYCODE_9) {
            return cd - KeyEvent.KEYCODE_0 + 110;
        }
        else if (cd == KeyEvent.KEYCODE_DPAD_UP) {
            // The direction keys map to 101 (up), 102 (down), 103 (left) and 104 (right), and
            // center or Enter maps to 105.
            return 101;
        }
        else if (cd == KeyEvent.KEYCODE_DPAD_DOWN) {
            return 102;
        }
        else if (cd == KeyEvent.KEYCODE_DPAD_LEFT) {
            return 103;
        }
        else if (cd == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return 104;
        }
        else if (cd == KeyEvent.KEYCODE_DPAD_CENTER || cd == KeyEvent.KEYCODE_ENTER) {
            return 105;
        }
        // The MenuCommand codes map to the 201 to 208 range. Most lookups are wrapped so that a
        // NoSuchFieldError skips only that command, and the checks run in order, so if two
        // commands share a code the earlier one wins.
        try {
            try {
                if (cd == MenuCommand.EXECUTION.getCode()) {
                    return 202;
                }
            }
            catch (NoSuchFieldError e) {
            }
            if (cd == MenuCommand.MENU.getCode()) {
                return 203;
            }
            else if (cd == MenuCommand.MOVE.getCode()) {
                return 204;
            }
            try {
                if (cd == MenuCommand.WHOLE_ON.getCode()) {
                    return 206;
                }
            }
            catch (NoSuchFieldError e) {
            }
            try {
                if (cd == MenuCommand.SEQUENCE_ON.getCode()) {
                    return 207;
                }
            }
            catch (NoSuchFieldError e) {
            }
            try {
                if (cd == MenuCommand.BACK.getCode()) {
                    return 201;
                }
            }
            catch (NoSuchFieldError e) {
            }
            // Only the EXIT check logs its failure, and it is the only one that also catches
            // general exceptions.
            try {
                if (cd == MenuCommand.EXIT.getCode()) {
                    return 208;
                }
            }
            catch (NoSuchFieldError e) {
                Log.e("keyCheck:(e)", e.getMessage());
                Log.e("DEBUG", "NoSuchFieldError");
            }
            catch (Exception e) {
                Log.d("keyCheck:(e1)", e.getMessage());
            }
            try {
                if (cd == MenuCommand.ZOOM.getCode()) {
                    return 205;
                }
            }
            catch (NoSuchFieldError e) {
            }
        }
        catch (IllegalArgumentException e) {
            return 0;
        }
        return 0;
    }

    /**
     * Normally only the top entry draws. After a push or pop, each entry draws from bottom to top;
     * for example, depth 3 draws indices 0, 1 and 2, and then the replay flag is cleared. With an
     * empty stack the index is -1, and runProcess returns without drawing.
     */
    private void runProcesses(CanvasPainter canvas) {
        if (!updateInside) {
            runProcess(canvas, getProcSP() - 1);
            return;
        }

        // Draw sequentially
        for (int i = 0; i < getProcSP(); ++i) {
            runProcess(canvas, i);
        }
        setUpdateInside(false);
    }

    /**
     * Draws the entry at index i with the renderer for its kind; a kind that is not listed draws
     * nothing. Kinds 2 and 13 draw the entry below them, passing index i - 1.
     */
    private synchronized void runProcess(CanvasPainter canvas, int i) {
        if (i < 0) {
            return;
        }

        switch (getProcessKind(i)) {
        case 1:
            controller.drawPage(canvas, i);
            break;
        case 2:
            showErrorAndContinue(canvas, i);
            break;
        case 3:
            spreadView.onDraw(canvas, i);
            break;
        case 4:
            mainPageView.drawPage(canvas, i);
            break;
        case 5:
            mainPageView.drawHitTarget(canvas, i);
            break;
        case 6:
            mainPageView.drawOverlay(canvas, i);
            break;
        case 22:
            subPageView.drawFull(canvas, i);
            break;
        case 23:
            subPageView.drawScreen(canvas, i);
            break;
        case 36:
            mainPageView.drawLayer(canvas,i);
            break;
        case 13:
            skipProcess(canvas, i);
            break;
        }
    }

    /**
     * Kind 13 shows whatever lies beneath it; for example, the stack [3, 13] draws spreadView with
     * index 0.
     */
    private void skipProcess(CanvasPainter canvas, int i) {
        runProcess(canvas, i - 1);
    }

    /**
     * The error dialog is shown on every draw of this entry, and then the entry below is drawn.
     */
    private void showErrorAndContinue(CanvasPainter canvas, int i) {
        errorDialogController.show();
        runProcess(canvas, i - 1);
    }

    /**
     * Shows a stored dialog once and then clears its title, body and flag. Passing null options to
     * setDialogInfo keeps the previous options. The method returns true in every case.
     */
    private boolean showDialogIfNeeded() {
        if (isDialogShown()) {
            dialogController.showDialog(getDialgTitle(), getDialgBody(), getDialgOption(), getDialogIndex());
            setDialogInfo(getDialogIndex(), null, null, null);
            setDialogMessageBox(false);
        }
        return true;
    }

    public static SolutionOption getSulutionOption() {
        return solutionOption;
    }

    /**
     * Marks every stacked entry as not done and flags a redraw, so handleKey ignores keys until a
     * process sets its entry done again.
     */
    private void resetProcessStates(boolean partial) {
        for (int i = 0; i < processDepth; ++i) {
            processDone[i] = false;
        }
        redrawRequested = true;
    }

    // Remap the direction keys while the book is in spread mode
    private int mirrorKeyCode(int keyCode, int processKind) {
        if (!bookData.isSpread()) {
            return keyCode;
        }
        // Only kinds 3, 4, 5, 6 and 22 are remapped: up becomes left, down becomes right, left
        // becomes down and right becomes up (for example, 101 becomes 103). Any other code passes
        // through unchanged.
        if (processKind == 3 || processKind == 4 || processKind == 5 || processKind == 6 || processKind == 22) {
            switch (keyCode) {
            case 101:
                keyCode = 103;
                break;
            case 102:
                keyCode = 104;
                break;
            case 103:
                keyCode = 102;
                break;
            case 104:
                keyCode = 101;
                break;
            default:
                break;
            }
        }
        return keyCode;
    }

    /**
     * bookData is replaced before loading, so after a StoryException it holds the new, failed
     * instance, the error goes to the error dialog, and the method returns false.
     */
    private boolean loadBookData(byte[] data) {
        bookData = new ContentsFile();
        try {
            bookData.load(data, pageNavigator);
        }
        catch (StoryException e) {
            errorDialogController.handleError(e);
            return false;
        }
        if (bookData.getViewerMode() == 4) {
            bookData.setRawData(data); // Held as raw data
        }
        return true;
    }

    /**
     * Rotation is allowed only when book data is loaded and auto-navigate is on; in that case the
     * rotationable flag decides.
     */
    public boolean isRotationAllowed() {
        return bookData == null || !bookData.isAutoNavigate() ? false : rotationable;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public boolean isSuspending() {
        return suspending;
    }

    public synchronized boolean isUpdating() {
        return updating;
    }

    /**
     * Accepts a key only when the stack is not empty, its top entry is done, and LoadController is
     * initialized. The key is translated, mirrored and stored through the setter for the top kind.
     * For example, in spread mode with top kind 3, DPAD_UP becomes 101 and then 103. The method
     * returns true even for a kind with no setter, but false for a key that has no mapping.
     */
    public synchronized boolean handleKey(int k) {
        if (processDepth > 0 && processDone[processDepth - 1]
                && LoadController.isInitialized()) {
            k = keyToAction(k);
            if (k == 0) {
                return false;
            }
            k = mirrorKeyCode(k, processKinds[processDepth - 1]);

            switch (processKinds[processDepth - 1]) {
            case 3:
                setKeyCodeDirect(k);
                break;
            case 23:
                setKeyCodeSequence(k);
                break;
            case 22:
                setKeyCodeAuto(k);
                break;
            case 4:
                setKeyCodeMove(k);
                break;
            case 6:
                setKeyCodeMenu(k);
                break;
            case 36:
                setKeyCodeExec(k);
                break;
            default:
                break;
            }
            return true;
        }
        return false;
    }

    public void setKeyCodeDirect(int cd) {
        keyCode = cd;
    }

    /**
     * Gestures are cancelled and touch is disabled first, then re-enabled at the end. In viewer
     * mode 3 with auto-navigate, a rotationMenu of 0 becomes 1 without rotating, and any other
     * value rotates at once. The flag set at the start makes waitForPendingUpdate wait for this
     * method. It always returns false.
     */
    public boolean handleRotation() {
        inMainUpdate = true;
        if (gestureHandler != null) {
            gestureHandler.endScaling(false);
            gestureHandler.releaseGesture();
            gestureHandler.resetAndSetTouch(false);
        }
        if (bookData != null && bookData.getViewerMode() == 3 && mainPageView != null) {
            if (bookData != null && bookData.isAutoNavigate()) {
                postOptionMenuClose();
                if (getRotationMenu() == 0) { // don't first rotate
                    setRotationMenu(1);
                }else {
                    mainPageView.rotateToNextOrientation();
                }
            }
        }
        if (gestureHandler != null) {
            gestureHandler.endZoom();
            gestureHandler.releaseGesture();
            gestureHandler.stateFlags.setEnabled(false);
            gestureHandler.resetAndSetTouch(true);
        }
        inMainUpdate = false;
        return false;
    }

    /**
     * The finally block clears updating even when drawing throws, so a thread in waitUntilUpdated
     * always gets released; exceptions are logged and swallowed.
     */
    public synchronized void drawFrame(CanvasPainter canvas) {
        try {
            runProcesses(canvas);
            showDialogIfNeeded();
        }
        catch (Exception e) {
            Log.e("drawFrame:", "draw failed", e);
        }
        finally {
            setUpdate(false);
        }
    }

    /**
     * Call this from a worker thread: postInvalidate schedules the draw that clears the flag on
     * the UI thread, so polling on the UI thread would never end. The flag is checked every 40 ms,
     * and an interrupt stops the wait early.
     */
    public void waitUntilUpdated() {
        setUpdate(true);
        invalidateView();
        try {
            while (isUpdating()) {
                Thread.sleep(40);
                Thread.yield();
            }
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * A pop on an empty stack does nothing; otherwise the next draw replays the remaining entries.
     */
    public void popProcess() {
        if (processDepth > 0) {
            --processDepth;
            setUpdateInside(true);
        }
    }

    /**
     * A push on a full stack does nothing. A new entry starts as not done, so it ignores keys
     * until it is marked done, and keyCode is cleared so that a key meant for the previous process
     * does not carry over.
     */
    public void pushProcess(int kind) {
        if (processDepth < BACKUP_DEPTH) {
            processKinds[processDepth] = kind;
            processDone[processDepth] = false;
            ++processDepth;
            keyCode = 0;
            setUpdateInside(true);
        }
    }

    /**
     * Waits out any pending update before reading. Kind 1 requires the face data to be scrambled;
     * if the read or the check fails, it returns false.
     */
    public boolean loadFaceData() {
        waitForPendingUpdate();
        String fileName = ByteReader.buildFileNameWithPrefix(0, 0, pageNavigator, "face");
        byte[] data = loadAndDecode(fileName, 1, 0x10 | 0);
        if (data == null) {
            return false;
        }
        return loadBookData(data);
    }

    public void invalidateView() {
        postInvalidate();
    }

    public void clearActionOptionMenuCode() {
        actionOptionMenuCode = -1;
    }

    public void resetKeyCode() {
        keyCode = 0;
    }

    public void setActionOptionMenuCode(int c) {
        actionOptionMenuCode = c;
    }

    /**
     * When opt is null, the previous options stay unchanged; otherwise dialogOptions ends up
     * referring to the caller's array itself.
     */
    public void setDialogInfo(int id, String title, String body, String[] opt) {
        dialogIndex  = id;
        dialogTitle   = title;
        dialogBody    = body;
        if (opt == null) {
            return;
        }
        if (dialogOptions == null || opt.length != dialogOptions.length) {
            dialogOptions = new String[opt.length];
        }
        dialogOptions = opt;
    }

    public void setProcessDone(int i, boolean v) {
        processDone[i] = v;
    }

    /**
     * Stops sound and releases the readers, and dismisses dialogs while dialogController is still
     * set. It then waits up to 100 steps of 5 ms (about 500 ms) for urlRunnable to clear
     * pendingUrl before it drops the controller that the toast needs.
     */
    public void release() {
        if (soundPlayer != null) {
            soundPlayer.reset();
            soundPlayer.cancelVibration();
        }
        screenState = null;
        if (blockReader != null) {
            blockReader.release();
        }
        blockReader = null;
        streamController = null;
        byteCache = null;
        errorDialogController = null;
        bookData = null;
        pageStore = null;
        if (headerCache != null) {
            headerCache.close();
        }
        headerCache = null;
        soundPlayer  = null;
        dialogHandler = null;
        if (viewerDialog != null) {
            dialogController.dismissDialogs();
        }
        viewerDialog = null;
        int count = 0;
        while (pendingUrl != null && count < 100) {
            try {
                Thread.sleep(5);
                ++count;
            }
            catch (InterruptedException e) {}
        }
        dialogController = null;
        pendingUrl = null;
        gestureHandler = null;
        cpConnection = null;
        pageNavigator = null;
        spreadView = null;
        mainPageView = null;
        subPageView = null;
        worker = null;
    }

    /**
     * A second call before the runnable runs overwrites the URL, so only the latest one is shown.
     */
    public void postPendingUrl(String url) {
        pendingUrl = url;
        urlHandler.post(urlRunnable);
    }

    public void postOptionMenuClose() {
        optionMenuHandler.post(optionMenuRunnable);
    }

    /**
     * The value is read when the runnable runs, so with several quick calls the last value wins.
     */
    public void postRotation(boolean val) {
        pendingRotation = val;
        rotationHandler.post(rotationRunnable);
    }

    /**
     * Commits the header cache record only when a book is loaded and the cache is enabled.
     */
    public void resetPageStep(int i) {
        if (headerCache != null && bookData != null) {
            if (headerCache.isEnabled()) {
                headerCache.commitRecord(0);
            }
        }
    }

    /**
     * Clears updating for the time being, then waits in 100 ms steps while handleRotation runs,
     * clearing it again on each step. If updating was set on entry, it is restored to true at the
     * end. Any exception during the sleep ends the wait.
     */
    public void waitForPendingUpdate() {
        boolean local = false;
        if (isUpdating()) {
            local = true;
            setUpdate(false);
        }
        while (inMainUpdate) {
            try {
                Thread.sleep(100);
                setUpdate(false);
            }
            catch (Exception e) {
                break;
            }
        }
        if (local) {
            setUpdate(local);
        }
    }

    /**
     * Draws nothing for SOFTBANK_DL. bounds[3] is used as the bottom edge; for example, with
     * bounds[3] = 800 and a title image 100 high, the image is drawn at y = 684. For AU_DL the
     * text line is skipped.
     */
    public void drawTitleBar(CanvasPainter target, int[] bounds, int[] sizes, boolean landscape) {
        if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL) {
            return;
        }
        int margin = 16;
        int[] ofs = new int[2];
        ByteReader.fillArea(null, target, bounds, sizes, landscape);
        int idx = ViewerImageId.TITLE.ordinal();
        int h = screenState.gridBuffers[0][idx].getHeight();
        ofs[1] = bounds[3] - h - margin;
        ByteReader.drawImageAligned(target, screenState.gridBuffers[0][idx], 0, ofs[1],
                0, sizes[0], sizes[1], landscape);

        if (BookView.getSulutionOption() != SolutionOption.AU_DL) {
            TextMeasure m = new TextMeasure(15);
            // Version display part
            ofs[1] = bounds[3] - m.getLineHeight() - margin;
            // The text is right-aligned (alignment 2) at 16 px inside the right edge bounds[2],
            // one line height above the bottom margin.
            ByteReader.drawStringAligned(target, "5.3.16",
                    0, bounds[2] - margin, ofs[1], 2, m, sizes[0], sizes[1],
                    landscape);
        }
    }

    /**
     * wait() releases this view's monitor while blocked, so synchronized methods such as drawFrame
     * can still run. The method returns when notifyWaiters is called, and an interrupt is logged
     * before it returns.
     */
    public synchronized void waitForSignal() {
        try {
            wait();
        }
        catch (InterruptedException e) {
            Log.e("waitRun:", e.getMessage());
        }
    }

    public int getActionOptionMenuCode() {
        return actionOptionMenuCode;
    }

    public String getDialgBody() {
        return dialogBody;
    }

    public String[] getDialgOption() {
        return dialogOptions;
    }

    public String getDialgTitle() {
        return dialogTitle;
    }

    public int getDialogIndex() {
        return dialogIndex;
    }

    public int getInch() {
        return inch;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public String getNSfinishURL() {
        return nsFinishUrl;
    }

    public int getProcSP() {
        return processDepth;
    }

	public int getRScrlRotation(){
		return rScrlRotation;
	}

    public int getRotationMenu() {
        return rotationMenu;
    }

    public int getScaleMAX() {
        return scaleMax;
    }

    public int getScaleMIN() {
        return scaleMin;
    }

    /**
     * notify() wakes at most one thread that is blocked in waitForSignal.
     */
    public synchronized void notifyWaiters() {
        try {
            notify();
        }
        catch (Exception e) {
            Log.e("wakeUp:", e.getMessage());
        }
    }

    public void resetViewKeepState() {
        resetView(false);
    }

    /**
     * Disables rotation and saves the active viewer's position through scrollAllPages, then clears
     * the done flags.
     */
    public void resetView(boolean init) {
        rotationable = false;
        scrollAllPages();
        resetProcessStates(init);
    }

    public void resetProcess(boolean resetStates) {
        resetPageStep(0);
        resetProcessStates(resetStates);
    }

    /**
     * Viewer mode 2 goes to spreadView, mode 3 to mainPageView and mode 4 to subPageView; nothing
     * is saved unless book data is loaded and the header cache is enabled.
     */
    public void scrollAllPages() {
        if (headerCache != null && bookData != null) {
            if (headerCache.isEnabled()) {
                if (spreadView != null && bookData.getViewerMode() == 2) {
                    spreadView.saveLocation(0, true);
                }
                if (mainPageView != null && bookData.getViewerMode() == 3) {
                    mainPageView.jumpToLink(0, true);
                }
                if (subPageView != null && bookData.getViewerMode() == 4) {
                    subPageView.updateBookmark(0, true);
                }
            }
        }
    }

    /**
     * An empty array is returned as it is. For kind 1, data that is not scrambled raises a
     * terminal error and returns null. Otherwise the bytes are descrambled in place and the same
     * array is returned.
     */
    public byte[] loadAndDecode(String entryName, int kind, int flags) {
        byte[] data = readData(entryName, flags);
        if (data != null) {
            if (data.length == 0) {
                return data; // Empty file
            }
            if (kind == 1 && !ScrambleDecoder.detectScramble(data)) {
                errorDialogController.handleError(new StoryException(ErrorCode.ERRCODE_TERMINAL));
                return null; // Not a scrambled file
            }
            ScrambleDecoder.descramble(null, data, 0, 0, kind);
        }
        return data;
    }

    /**
     * The byte cache is tried first. Otherwise the stream read adds flag bit 0x01, and with flag
     * 0x100 an empty stream yields a zero-length array instead of null. A packed file whose size
     * field does not fit returns null. On the stream path, blockReader is flushed before
     * returning.
     */
    public byte[] readData(String entryName, int flags) {
        byte[] result = null;
        if (byteCache != null) {
            result = byteCache.getBytesByName(entryName);
            if (result != null) {
                return result;
            }
        }

        if (streamController.tryWrite(0, entryName, flags | 0x01)) {
            int length = blockReader.size();
            if ((flags & 0x100) != 0 && length <= 0) {
                result = new byte[0];
            }
            else {
                byte[] read = blockReader.readAll();
                String nextSearchPath = "r0004/nextsearch.php";
                // Short replies from this path are returned as a copy before the header check,
                // which reads at least four bytes.
                if (-1 != entryName.indexOf(nextSearchPath) && read.length < 4) {
                    byte[] copy = new byte[read.length];
                    System.arraycopy(read, 0, copy, 0, read.length);
                    return copy;
                }
                // Packed data: header of 16 bytes with the payload size at offset 8
                if (843792720 == ByteReader.readIntLE(read, 0)) {
                    // The second header word must be positive. The payload is kept only if it fits
                    // after the 16-byte header; for example, a 116-byte read allows readSize up to
                    // 100.
                    int v4 = ByteReader.readIntLE(read, 4);
                    if (v4 > 0) {
                        int readSize = ByteReader.readIntLE(read, 8);
                        if (readSize > 0 && readSize <= read.length - 16) {
                            result = new byte[readSize];
                            System.arraycopy(read, 16, result, 0, readSize);
                        }
                    }
                }
                else {
                    // Unpacked data is copied using the reader's size instead of the array length.
                    result = new byte[length];
                    System.arraycopy(read, 0, result, 0, blockReader.size());
                }
            }
        }
        blockReader.flush();
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One CanvasPainter is reused for every frame, and the canvas of each new frame is set
        // into it.
        drawBuffer.setCanvas(canvas);
        drawFrame(drawBuffer);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The soft keyboard is hidden before the key is handled; the keyCode parameter shadows the
        // field of the same name.
        InputMethodManager im = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(getWindowToken(), 0);
        return handleKey(keyCode);
    }

    public int getProcessKind(int index) {
        return processKinds[index];
    }

    public boolean isRedrawRequested() {
        return redrawRequested;
    }

    public boolean isDeleteAutoBookmark() {
        return deleteAutoBookmark;
    }

    public boolean isDialogShown() {
        return dialogMessageShown;
    }

    public boolean isKeyDisabled() {
        return keyDisabled;
    }

    public boolean isOptionMenuPending() {
        return optionMenuPending;
    }

    public boolean isOptionMenuVisible() {
        return optionMenuVisible;
    }

    public boolean isProcessDone(int i) {
        return processDone[i];
    }

    public synchronized boolean isRotationExec() {
        // The rotation state getters return false unless book data is loaded and rotation is
        // allowed, whatever the stored flag says.
        return bookData == null ? false : !isRotationAllowed() ? false : rotationExec;
    }

    public synchronized boolean isRotationStart() {
        return bookData == null ? false : !isRotationAllowed() ? false : rotationStart;
    }

    public  synchronized boolean isRotationWaitProcess(){
        return bookData == null ? false : !isRotationAllowed() ? false : rotationWaitProcess;
    }

    public void setDeleteAutoBookmark(boolean val) {
        deleteAutoBookmark = val;
    }

    public void setDialogIndex(int index) {
        dialogIndex = index;
    }

    public void setDialogMessageBox(boolean val) {
        dialogMessageShown = val;
    }

    public void setDisenableKey(boolean val) {
        keyDisabled = val;
    }

    public void setInch(int val) {
        inch = val;
    }

    public void setKeyCode(int val) {
        keyCode = val;
    }

    public void setNSfinishURL(String url) {
        nsFinishUrl = url;
    }

    public void setOptionMenuVisible(boolean val) {
        optionMenuVisible = val;
        // Hiding the menu also posts a request to close the activity's options menu.
        if (!val) {
            postOptionMenuClose();
        }
    }

	public void setRScrlRotation(int val){
		rScrlRotation = val;
	}

    public synchronized void setRotationExec(boolean val) {
        rotationExec = val;
    }

    public void setRotationMenu(int val) {
        rotationMenu = val;
    }

    public synchronized void setRotationStart(boolean val) {
        rotationStart = val;
    }

    public synchronized void setRotationWaitProcess(boolean val){
        rotationWaitProcess = val;
    }

    public void setRotationable(boolean val) {
        rotationable = val;
    }

    public void setScaleMAX(int val) {
        scaleMax = val;
    }

    public void setScaleMIN(int val) {
        scaleMin = val;
    }

    public void setScroll(boolean val) {
        scrolling = val;
    }

    public void setSuspending(boolean val) {
        suspending = val;
    }

    /**
     * Synchronized together with isUpdating, so a worker thread polling the flag sees the value
     * written by the drawing thread.
     */
    public synchronized void setUpdate(boolean val) {
        updating = val;
    }

    public void setUpdateInside(boolean val) {
        updateInside = val;
    }
}
