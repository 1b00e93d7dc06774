/*
 * Manages one stored dialog per kind in static slots, plus a shared toast. Each create method
 * builds a DialogUtil, configures it, and asks showDialogIfAllowed to show it through the
 * activity's FragmentManager, which only happens while state is NONE. pauseDialogs and saveDialogs
 * block showing. Blocked error, message and progress dialogs stay in their slot with their type
 * recorded in pausedDialogs, and resumeDialogs sets state back to NONE and shows them again.
 * closeDialogs dismisses dialogs, clears their slots and drops their paused entries. Toasts go
 * through one ToastWrapper, are made and shown on the main thread, and are guarded by locking on
 * the wrapper.
 */
package app.dialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import app.log.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DialogUtil2 {
    /**
     * One slot per dialog kind. A slot can hold a dialog that was created but not shown while
     * showing was blocked, so a non-null slot does not mean the dialog is visible.
     */
    private static DialogUtil debugDialog = null;
    private static DialogUtil messageDialog = null;
    private static DialogUtil errorDialog = null;
    private static DialogUtil itemDialog = null;
    private static DialogUtil progressDialog = null;
    private static DialogUtil seekBarDialog = null;
    private static DialogUtil radioItemDialog = null;

    /**
     * Types whose dialog is waiting in its slot to be shown. Only createErrorDialog,
     * createMessageDialog and createProgressDialog add to it. Iterating it needs a lock on the set
     * itself, which resumeDialogs takes while copying.
     */
    private static volatile Set<DialogType> pausedDialogs = Collections.synchronizedSet(new HashSet<DialogType>());

    private enum DialogState {
        NONE,
        SAVE,
        PAUSE
    }
    /**
     * NONE lets showDialogIfAllowed show dialogs; SAVE and PAUSE both block it, since it compares
     * only against NONE.
     */
    private static volatile DialogState state = DialogState.NONE;

    public enum DialogType {
        NONE,
        DEBUG,
        MESSAGE,
        ERROR,
        ITEM,
        RADIOITEM,
        PROGURESS,
        SEEKBAR,
        NON_DEBUG
    }

    /**
     * Replaced by showToastWithGravity, so the wrapper every other method locks and uses is
     * whichever one this field holds at that moment.
     */
    private static ToastWrapper toast = new ToastWrapper();

    /**
     * Does nothing when no progress dialog is stored; a stored one that is still waiting to be
     * shown is updated too.
     */
    public static synchronized void updateProgress(int progress, int progressMax) {
        if (progressDialog != null) {
            progressDialog.updateProgress(progress, progressMax);
        }
    }

    private static synchronized void addPaused(DialogType dialogType) {
        pausedDialogs.add(dialogType);
    }
    /**
     * Returns true only when the wrapper reports its toast showing and cancel was called.
     */
    public static boolean cancelToast() {
        boolean canceled = false;
        synchronized (toast) {
            canceled = toast.cancelToast();
        }
        return canceled;
    }

    public static void showToastStub(Activity activity, CharSequence text, int duration) {

     }
    /**
     * Returns silently for a null activity. Off the main thread the toast is built and shown
     * inside a posted runnable, so it is created on the UI thread, and the wrapper is looked up
     * when the runnable runs.
     */
    public static void showToast(final Activity activity, final CharSequence text, final int duration) {
        if (activity == null) return;
        // isMainThread dereferences the activity, which the null check above protects.
        if (isMainThread(activity)) {
            synchronized(toast) {
                Toast t = toast.makeToast(activity.getApplicationContext(), text, duration);
                t.show();
            }
        } else {
             activity.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (toast) {
                        Toast t = toast.makeToast(activity.getApplicationContext(), text, duration);
                        t.show();
                    }
                }
            });
        }
    }

    /**
     * Before the new toast is built, any showing toast is cancelled and the old wrapper is
     * released and swapped for a fresh one, so the new wrapper starts with no toast and a false
     * visibility flag.
     */
    public static void showToastWithGravity(final Activity activity, final CharSequence text, final int duration, final int gravity, final int xOffset, final int yOffset) {
        if (activity == null) return;

        synchronized (toast) {
            if (toast.isShowing()) {
                toast.cancelToast();
            }
            toast.release();
            toast = new ToastWrapper();
        }
        if (isMainThread(activity)) {

            // Locks the new wrapper, since the field was reassigned above.
            synchronized (toast) {
                Toast t = toast.makeToastWithGravity(activity.getApplicationContext(), text, duration, gravity, xOffset, yOffset);
                t.show();
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (toast) {
                        Toast t = toast.makeToastWithGravity(activity.getApplicationContext(), text, duration, gravity, xOffset, yOffset);
                        t.show();
                    }
                }
            });
        }
    }

    public static boolean isToastShowing() {
        boolean showing = false;
        synchronized (toast) {
            showing = toast.isShowing();
        }
        return showing;
    }

    /**
     * Holds the last toast it made. On R and later, visibility comes from the shown flag set by
     * ToastCallback; on older versions it is read from the toast's view.
     */
    private static class ToastWrapper {

        private boolean shown = false;

        private Context context = null;

        // Reports visibility changes to the currently active wrapper
        private static class ToastCallback extends Toast.Callback {
            @Override
            public void onToastHidden () {
                super.onToastHidden();
                DialogUtil2.toast.setShown(false);
            }
            @Override
            public void onToastShown () {
                super.onToastShown();
                DialogUtil2.toast.setShown(true);
            }
        }
        private Toast toast = null;
        /**
         * Created lazily and only on R and later; below R it stays null. One instance is
         * registered on every toast this wrapper makes.
         */
        private Object callback = null;
        private Object getCallback() {
            // The version check comes first, so ToastCallback is only instantiated on R and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && callback == null) {
                callback = new ToastCallback();
            }
            return callback;
        }
        /**
         * Keeps the application context rather than the one passed in, and replaces the stored
         * toast; the caller must call show on the result.
         */
        public Toast makeToast(Context context, CharSequence text, int duration) {
            this.context = context.getApplicationContext();
            toast = Toast.makeText(this.context, text, duration);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                toast.addCallback((ToastCallback) getCallback());
            }
            toast.getGravity();
            toast.getXOffset();
            toast.getYOffset();

            return toast;
        }
        public Toast makeToastWithGravity(Context context, CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
            this.context = context.getApplicationContext();
            toast = Toast.makeText(this.context, text, duration);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                toast.addCallback(((ToastCallback) getCallback()));
            }
            toast.getGravity();
            toast.getXOffset();
            toast.getYOffset();
            // Gravity and offsets are applied after creation, overriding the defaults makeText
            // chose.
            toast.setGravity(gravity, xOffset, yOffset);
            return toast;
        }
        /**
         * Below R, a toast with no view, or no toast yet, counts as not showing.
         */
        public boolean isShowing() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return shown;
            } else {
                if (toast != null && toast.getView() != null) {
                    return toast.getView().isShown();
                } else {
                    return false;
                }
            }
        }
        /**
         * Cancel is only issued when isShowing is true, so the result tells the caller whether
         * anything was visible to cancel.
         */
        public boolean cancelToast() {
            if (isShowing()) {
                toast.cancel();
                return true;
            } else {
                return false;
            }
        }
        /**
         * On R and later the callback is removed from the current toast before the reference is
         * dropped, and the flag is reset. Below R the flag is left alone, because isShowing
         * ignores it there.
         */
        public void release() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (toast != null) toast.removeCallback((ToastCallback) getCallback());
                shown = false;
            }
            toast = null;
            context = null;
        }
        public void setShown(boolean shown) {
            this.shown = shown;
        }

    };

    /**
     * Compares the current thread with the thread of the context's main Looper; context must be
     * non-null.
     */
    public static boolean isMainThread(Context context) {
        return Thread.currentThread().equals(context.getMainLooper().getThread());
    }
    /**
     * Activity must be non-null. A null type closes every dialog, and NON_DEBUG closes all but the
     * debug one.
     */
    public static void closeDialogsOnUiThread(Activity activity, final DialogType dialogType) {
        if (isMainThread(activity)) {
            closeDialogs(dialogType);
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    closeDialogs(dialogType);
                }
            });
        }
    }

    /**
     * Dialogs already on screen stay; only later show attempts are held back.
     */
    public static void pauseDialogs() {
        state = DialogState.PAUSE;
    }

    /**
     * State goes to NONE first, otherwise showDialogIfAllowed would refuse every resume. Returns
     * true when no paused type is left. Example: with paused {ERROR, MESSAGE} and the message
     * dialog already showing, resumeDialog shows ERROR, which is removed, but returns false for
     * MESSAGE, which stays, so the result is false.
     */
    public static boolean resumeDialogs(Activity activity) {
        boolean shown = true;
        state = DialogState.NONE;
        Set<DialogType> pausesCopy = null;
        synchronized (pausedDialogs) {
            // Works on a copy made under the set's lock so entries can be removed while iterating.
            pausesCopy = new HashSet(pausedDialogs);
        }
        for (DialogType paused : pausesCopy) {
            LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ", "onResume pause dialog:" + paused);
            boolean resumed = resumeDialog(activity, paused);
            if (resumed) {
                pausedDialogs.remove(paused);
            }
        }
        // Reads the live set, so types added by another thread during the loop also make the
        // result false.
        if (!pausedDialogs.isEmpty()) {
            shown = false;
        }
        return shown;
    }


    /**
     * Blocks showing exactly like pauseDialogs; nothing here treats SAVE differently.
     */
    public static void saveDialogs() {
        state = DialogState.SAVE;
    }

    /**
     * For each selected slot, a showing dialog is dismissed, then requestClose is called and the
     * slot cleared, so isShowing and resumeDialog stop seeing it. An exception is only logged, and
     * the slots after the failing one are left unclosed.
     */
    private static synchronized void closeDialogs(DialogType dialogType) {

        try {
            // Runs first so a closed dialog cannot be shown again by resumeDialogs; a null type
            // clears every paused entry.
            removePaused(dialogType);

            if (dialogType == null || dialogType == DialogType.DEBUG) {
                if (debugDialog != null) {
                    if (debugDialog.isDialogShowing()) {
                        debugDialog.dismissDialog();
                    }
                    debugDialog.requestClose();
                    debugDialog = null;
                }
            }
            // NON_DEBUG closes every dialog except the debug one
            if (dialogType == DialogType.NON_DEBUG) {
                // This must follow the debug block. At that point the type was still NON_DEBUG, so
                // the debug dialog was skipped; switching to null then closes every remaining
                // slot, while retainAll keeps a paused DEBUG entry.
                pausedDialogs.retainAll(Collections.singleton(DialogType.DEBUG));
                dialogType = null;
            }
            if (dialogType == null || dialogType == DialogType.MESSAGE) {
                if (messageDialog != null) {
                    if (messageDialog.isDialogShowing()) {
                        messageDialog.dismissDialog();
                    }
                    messageDialog.requestClose();
                    messageDialog = null;
                }
            }
            if (dialogType == null || dialogType == DialogType.ERROR) {
                if (errorDialog != null) {
                    if (errorDialog.isDialogShowing()) {
                        errorDialog.dismissDialog();
                    }
                    errorDialog.requestClose();
                    errorDialog = null;
                }
            }
            if (dialogType == null || dialogType == DialogType.ITEM) {
                if (itemDialog != null) {
                    if ( itemDialog.isDialogShowing()) {
                        itemDialog.dismissDialog();
                    }
                    itemDialog.requestClose();
                    itemDialog = null;
                }
            }
            if (dialogType == null || dialogType == DialogType.RADIOITEM) {
                if (radioItemDialog != null) {
                    if ( radioItemDialog.isDialogShowing()) {
                        radioItemDialog.dismissDialog();
                    }
                    radioItemDialog.requestClose();
                    radioItemDialog = null;
                }
            }
            if (dialogType == null || dialogType == DialogType.PROGURESS) {
                if (progressDialog != null) {
                    if ( progressDialog.isDialogShowing()) {
                        progressDialog.dismissDialog();
                    }
                    progressDialog.requestClose();
                    progressDialog = null;
                }
            }
            if (dialogType == null || dialogType == DialogType.SEEKBAR) {
                if (seekBarDialog != null) {
                    if ( seekBarDialog.isDialogShowing()) {
                        seekBarDialog.dismissDialog();
                    }
                    seekBarDialog.requestClose();
                    seekBarDialog = null;
                }
            }
        } catch (Exception e)  {
            LogUtil.logMessage(LogUtil.LogLevel.Error, "DialogUtil ", "closeDialog");
        }
    }

    /**
     * Null clears all entries; a type not in the set is ignored.
     */
    private static synchronized void removePaused(DialogType dialogType) {
        if (dialogType == null) {
            pausedDialogs.clear();
        } else {
            pausedDialogs.remove(dialogType);
        }
    }

    /**
     * Forgets paused types without showing them; their dialogs remain in their slots, and
     * resumeDialogs will not show them afterwards.
     */
    public static void resetDialogs() {
        state = DialogState.NONE;
        pausedDialogs.clear();
    }

    /**
     * Picks the stored dialog for the type only when it exists and is not already showing, and
     * shows it under the same tag its creator used. NONE and NON_DEBUG match no case and give
     * false. An exception from showing is logged and gives false, so the type stays paused.
     */
    private static synchronized boolean resumeDialog(Activity activity, DialogType dialogType) {
        DialogUtil resume  = null;
        String tag = null;
        if ( activity == null || dialogType == null) return false;
        switch (dialogType) {
            case MESSAGE:
                if (messageDialog != null && !messageDialog.isDialogShowing()) {
                    resume = messageDialog;
                    tag = "createMessageDialog";
                }
                break;

            case ERROR:
                if (errorDialog != null && !errorDialog.isDialogShowing()) {
                    resume = errorDialog;
                    tag = "createErrorDialog";
                }
                break;
            case DEBUG:
                if (debugDialog != null && !debugDialog.isDialogShowing()) {
                    resume = debugDialog;
                    tag = "createDebugDialog";
                }
                break;
            case ITEM:
                if (itemDialog != null && !itemDialog.isDialogShowing()) {
                    resume = itemDialog;
                    tag = "createItemDialog";
                }
                break;
            case RADIOITEM:
                if (radioItemDialog != null && !radioItemDialog.isDialogShowing()) {
                    resume = radioItemDialog;
                    tag = "createSingleRadioItemDialog";
                }
                break;
            case PROGURESS:
                if (progressDialog != null && !progressDialog.isDialogShowing()) {
                    resume = progressDialog;
                    tag = "createProgressDialog";
                }
                break;
            case SEEKBAR:
                if (seekBarDialog != null && !seekBarDialog.isDialogShowing()) {
                    resume = seekBarDialog;
                    tag = "createSeekBarDialog";
                }
                break;
        }

        if (resume != null && tag != null) {
            try {
                return showDialogIfAllowed(resume, activity.getFragmentManager(), tag);
            } catch (Exception e) {
                LogUtil.logException("DialogUtil", e);
            }
            return false;
        }
        return false;

    }
    /**
     * Any null argument gives false. Returns true only when state was NONE and show was called;
     * callers use false to record a pause or drop the dialog.
     */
    private static synchronized boolean showDialogIfAllowed(DialogUtil dialog, FragmentManager fm, String tag) {
        if (dialog == null || fm == null || tag == null) return false;
        boolean shown = false;
        synchronized (state) {
            if (DialogState.NONE.equals(state)) {

                dialog.show(fm, tag);
                shown = true;
            }
        }
        return shown;
    }

    /**
     * Returns early while an error dialog is showing. Otherwise every non-debug dialog, the old
     * error dialog included, is closed before the activity is checked, so a null activity still
     * closes them. The new dialog is stored even when blocked, with ERROR recorded so
     * resumeDialogs can show it.
     */
    public static synchronized void createErrorDialog(Activity fragmentActivity, int iconId, String title, String message, String buttonLabel, DialogListener dialogListener) {

        if (errorDialog != null && errorDialog.isDialogShowing()) {
            return;
        }
        closeDialogs(DialogType.NON_DEBUG);

        if (fragmentActivity == null) {

            LogUtil.logMessage(LogUtil.LogLevel.Warning, "DialogUtil ", "createErrorDialog fragmentActivity is null");
            return;
        }

        DialogUtil createdErrorDialog = new DialogUtil(true);

        createdErrorDialog.showMessageDialog( fragmentActivity, iconId, title, message, buttonLabel, null, dialogListener, false );
        createdErrorDialog.setRetainInstance(true);

        LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ", "createErrorDialog - show");
        boolean shown = showDialogIfAllowed(createdErrorDialog, fragmentActivity.getFragmentManager(),"createErrorDialog");
        if (!shown) {
            addPaused(DialogType.ERROR);
            LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ", "createErrorDialog - pause");
        }
        // Stored after the show attempt, whether or not it was shown.
        errorDialog = createdErrorDialog;

    }

    /**
     * Unlike createErrorDialog, other dialogs stay open. A stored message dialog that is not
     * showing is overwritten in the slot; when blocked, the new one is kept and MESSAGE is
     * recorded.
     */
    public static synchronized void createMessageDialog(Activity fragmentActivity, int iconId, String title, String detailMessage, String positiveLabel, String negateLabel, DialogListener dialogListener) {
        if (messageDialog != null && messageDialog.isDialogShowing()) {
            return;
        }

        if (fragmentActivity == null) {
            LogUtil.logMessage(LogUtil.LogLevel.Warning, "DialogUtil ", "createMessageDialog : Activity is null");
            return;
        }

        DialogUtil createdMessageDialog = new DialogUtil(true);

        createdMessageDialog.showMessageDialog(fragmentActivity, iconId, title, detailMessage, positiveLabel, negateLabel, dialogListener, true);
        createdMessageDialog.setRetainInstance(true);
        LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createMessageDialog - show");
        boolean shown = showDialogIfAllowed(createdMessageDialog, fragmentActivity.getFragmentManager(),"createMessageDialog");
        if ( !shown ) {
            addPaused(DialogType.MESSAGE);
            LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createMessageDialog - pause");
        }
        messageDialog = createdMessageDialog;

    }

    /**
     * When showing is blocked, the new dialog is dropped: the slot keeps its previous value and
     * nothing is recorded, so resumeDialogs never shows it.
     */
    public static synchronized  void createItemDialog(Activity fragmentActivity, int iconId, String title,
                                                      String positiveLabel, String itemArray[], DialogListener dialogListener) {

        if (itemDialog != null &&  itemDialog.isDialogShowing()) {
            return;
        }
        if (fragmentActivity == null) {
            LogUtil.logMessage(LogUtil.LogLevel.Warning, "DialogUtil ", "createItemDialog fragmentActivity is null");
            return;
        }

        DialogUtil createdItemDialog = new DialogUtil(true);

        createdItemDialog.showItemsDialog(fragmentActivity, iconId, title, positiveLabel, itemArray, dialogListener);
        createdItemDialog.setRetainInstance(true);
        LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createItemDialog - show");
        boolean shown = showDialogIfAllowed(createdItemDialog, fragmentActivity.getFragmentManager(),"createItemDialog");
        if ( !shown ) {
            LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createItemDialog - cancel");
            return;
        }
        itemDialog = createdItemDialog;
    }

    /**
     * Behaves like createItemDialog: a blocked dialog is dropped rather than paused.
     */
    public static synchronized void createSingleRadioItemDialog(Activity fragmentActivity, int iconId, String title,
                                            String positiveLabel, String negateLabel, String itemArray[],
                                            int defaultSelected, DialogListener dialogListener) {

        if (radioItemDialog != null && radioItemDialog.isDialogShowing()) {
            return;
        }
        if (fragmentActivity == null) {
            LogUtil.logMessage(LogUtil.LogLevel.Warning, "DialogUtil ", "createSingleRadioItemDialog fragmentActivity is null");
            return;
        }

        DialogUtil createdItemDialog = new DialogUtil(true);

        createdItemDialog.showSingleChoiceDialog(fragmentActivity, iconId, title, positiveLabel, negateLabel, itemArray, defaultSelected, dialogListener);
        createdItemDialog.setRetainInstance(true);
        LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createSingleRadioItemDialog - show");
        boolean shown = showDialogIfAllowed(createdItemDialog, fragmentActivity.getFragmentManager(),"createSingleRadioItemDialog");
        if ( !shown ) {
            LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createSingleRadioItemDialog - cancel");
            return;
        }
        radioItemDialog = createdItemDialog;
    }


    /**
     * Checks run in order: a showing seek bar dialog ends the call, then an incomplete param is
     * logged as an error, then a null activity is rejected. A blocked dialog is dropped, as in
     * createItemDialog.
     */
    public static synchronized  void createSeekBarDialogSimple(Activity fragmentActivity, int iconId, String title,
                                                               String positiveLabel, String negateLabel, DialogListener dialogListener,
                                                               int progressMax, int progress,
                                                               SeekBarParam param) {

        if (seekBarDialog != null && seekBarDialog.isDialogShowing()) return;
        if (param  == null || !param.isComplete()) {
            LogUtil.logMessage(LogUtil.LogLevel.Error, "DialogUtil ",  "ParamSetError - SeekBarResourceParam");
            return;
        }
        if (fragmentActivity == null) {
            LogUtil.logMessage(LogUtil.LogLevel.Warning, "DialogUtil ", "createSeekBarDialog fragmentActivity is null");
            return;
        }
        DialogUtil createdSeekBarDialog = new DialogUtil(true);
        createdSeekBarDialog.showProgressSeekDialog(fragmentActivity, iconId, title, positiveLabel, negateLabel, dialogListener, progressMax, progress, param);
        createdSeekBarDialog.setRetainInstance(true);
        LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createSeekBarDialog - show");
        boolean shown = showDialogIfAllowed(createdSeekBarDialog, fragmentActivity.getFragmentManager(),"createSeekBarDialog");
        if ( !shown ) {
            LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createSeekBarDialog - cancel");
            return;
        }
        seekBarDialog = createdSeekBarDialog;
    }

    /**
     * Shares the seek bar slot and tag with createSeekBarDialogSimple. Example: a minimumProgress
     * of -5 becomes 0 before any other check, while maximumProgress is passed on unchanged.
     */
    public static synchronized void createSeekBarDialog(Activity fragmentActivity, int iconId, String title,
                                                        String positiveLabel, String negateLabel, DialogListener dialogListener,
                                                        int progressMax, int progress,int minimumProgress,
                                                        int maximumProgress, SeekBarParam param) {

        if (minimumProgress < 0) minimumProgress = 0;
        if (seekBarDialog != null && seekBarDialog.isDialogShowing()) return;
        if ( param == null || !param.isComplete()) {
            LogUtil.logMessage(LogUtil.LogLevel.Error, "DialogUtil ", "ParamSetError - SeekBarResourceParam");
            return;
        }
        if (fragmentActivity == null) {
            LogUtil.logMessage(LogUtil.LogLevel.Warning, "DialogUtil ", "createSeekBarDialog fragmentActivity is null");
            return;
        }

        DialogUtil createdSeekBarDialog = new DialogUtil(true);
        createdSeekBarDialog.showDirectionalSeekDialog(fragmentActivity, iconId, title, positiveLabel,
                negateLabel, dialogListener, progressMax,
                progress, minimumProgress, maximumProgress, param);
        createdSeekBarDialog.setRetainInstance(true);
        LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createSeekBarDialog - show");
        boolean shown = showDialogIfAllowed(createdSeekBarDialog, fragmentActivity.getFragmentManager(),"createSeekBarDialog");
        if ( !shown ) {
            LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createSeekBarDialog - cancel");
            return;
        }
        seekBarDialog = createdSeekBarDialog;

    }

    /**
     * Passes -1 as theme.
     */
    public static synchronized void showProgress(Activity fragmentActivity, int iconId, String title, String detailMessage, String buttonLabel, DialogListener dialogListener, int maxValue, int currentValue) {
        createProgressDialog(fragmentActivity, -1, iconId, title, detailMessage, buttonLabel, dialogListener, maxValue, currentValue);
    }

    /**
     * Passes null for every text and -1 for icon, maximum and current value.
     */
    public static synchronized void showProgressSimple(Activity fragmentActivity, int theme, DialogListener dialogListener) {
        createProgressDialog(fragmentActivity, theme, -1, null, null, null, dialogListener, -1, -1);
    }
    /**
     * Unlike the other creators, an existing progress dialog is always closed and unpaused first,
     * even when it is showing or the activity is null. When blocked, the new one is stored and
     * PROGURESS is recorded, so updateProgress still reaches it.
     */
    private static synchronized void createProgressDialog(Activity fragmentActivity, int theme, int iconId, String title, String message, String buttonLabel, DialogListener dialogListener, int maxValue, int currentValue ) {

        if (progressDialog != null) {
            if (progressDialog.isDialogShowing()) {
                progressDialog.dismissDialog();
            }
            progressDialog.requestClose();
            progressDialog = null;
            // Drops any pending entry; it is added back below if the new dialog is blocked too.
            removePaused(DialogType.PROGURESS);
        }

        if (fragmentActivity == null) {
            LogUtil.logMessage(LogUtil.LogLevel.Warning, "DialogUtil ", "createProgressDialog fragmentActivity is null");
            return;
        }

        DialogUtil createdProgressDialog = new DialogUtil(true);

        createdProgressDialog.showProgressDialog(fragmentActivity, theme, iconId, title, message, buttonLabel, dialogListener, maxValue, currentValue);
        createdProgressDialog.setRetainInstance(true);
        LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createProgressDialog - show");
        boolean shown = showDialogIfAllowed(createdProgressDialog, fragmentActivity.getFragmentManager(),"createProgressDialog");
        if ( !shown ) {
            addPaused(DialogType.PROGURESS);
            LogUtil.logMessage(LogUtil.LogLevel.Debug, "DialogUtil ","createProgressDialog - pause");
        }
        progressDialog = createdProgressDialog;
    }

    /**
     * True when any stored dialog, the debug one included, is showing.
     */
    public static synchronized boolean isShowing() {
        // Null slots are skipped, and a stored dialog that is waiting to be shown counts as not
        // showing.
        for (DialogUtil dialog : new DialogUtil[] {debugDialog, messageDialog, errorDialog, itemDialog, radioItemDialog, progressDialog, seekBarDialog}) {
            if (dialog != null && dialog.isDialogShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes every dialog except the debug one.
     */
    public static void dismiss() {
        // Runs closeDialogs on the caller's thread; closeDialogsOnUiThread is the variant that
        // moves to the main thread.
        closeDialogs(DialogType.NON_DEBUG);
    }
}
