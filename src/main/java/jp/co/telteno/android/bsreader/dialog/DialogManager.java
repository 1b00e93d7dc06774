/*
 * Shows the reader's Android dialogs, toast and progress spinner for a BookView, and records the
 * user's answer in one static result shared by all instances. showDialog is the entry point: it
 * cancels any toast, refuses most modes while a dialog is open, then maps a numeric mode to a
 * private builder. Each builder stores its AlertDialog in dialog so isDialogShowing and
 * dismissDialogs can see it. Its listeners write result when the user answers, which happens after
 * show has returned. The exit dialog is kept apart in exitDialog and acts on the reader directly
 * instead of through result; every dialog built here consumes the search key.
 */
package jp.co.telteno.android.bsreader.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.view.BookView;

public class DialogManager extends LocaleText implements HeaderTables {
    // -1: cancelled or no answer, 0: OK, otherwise the index of the chosen item
    private static int result = -1;
    /**
     * Taken from the reader's context in the constructor and used as the owner of every dialog,
     * toast and progress view.
     */
    protected Activity activity = null;
    protected BookView reader = null;
    private AlertDialog dialog;
    /**
     * Used only by showAlertOnce under SOFTBANK_DL; titleId names the TextView inside it that
     * receives the title.
     */
    private View customView = null;
    private int titleId = 0;
    protected AlertDialog exitDialog;
    /**
     * A copy of the reader's delete-auto-bookmark setting, taken when the exit dialog opens; the
     * exit dialog's OK handler reads it.
     */
    public boolean bookmarkPending = false;
    protected Toast toast;
    /**
     * Set once the non-cancelable alert has been shown. This class never clears it, so
     * showAlertOnce shows at most one alert per instance.
     */
    private boolean alertShown = false;
    private ProgressBar progressBar;

    /**
     * Dialog listeners write the value some time after show returns. A read right after showDialog
     * therefore sees whatever was stored before.
     */
    public static int getResult() {
        return result;
    }

    /**
     * result is static and kept between dialogs, so resetting it before a new dialog makes -1 mean
     * no answer yet for that dialog.
     */
    public static void resetResult() {
        result = -1;
    }

    public static void setResult(int resultIn) {
        result = resultIn;
    }

    /**
     * OK stores 0; Cancel, or dismissing with back, stores -1.
     */
    private void showConfirmDialog(String title, String message) {
        dialog = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                .setMessage(message).setPositiveButton(LocaleText.localizedTitle(DialogText.DIALOG_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                result = 0;
                            }
                        }).setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                result = -1;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result = -1;
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Returning true consumes the search key so it never reaches the dialog's
                    // default key handling; all other keys pass on.
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).create();

        dialog.show();
    }

    /**
     * Works like showConfirmDialog but puts a caller-given label on the positive button, which
     * still stores 0.
     */
    private void showButtonDialog(String title, String message, String btn) {
        dialog = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                .setMessage(message).setPositiveButton(btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        result = 0;
                    }
                }).setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                result = -1;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result = -1;
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).create();

        dialog.show();
    }

    /**
     * Information-only dialog: its single button is wired as the negative button and stores -1.
     * There is no cancel listener, so leaving with back does not touch result.
     */
    private void showTitleOnlyDialog(String title) {
        dialog = new AlertDialog.Builder(activity).setTitle(title)
                .setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                result = -1;
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).create();

        dialog.show();
    }

    /**
     * Works like showTitleOnlyDialog, with a message body, and has the same result behaviour.
     */
    private void showMessageDialog(String title, String message) {
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                result = -1;
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).create();

        dialog.show();
    }

    /**
     * Mode 4 goes to the separate exit dialog, so the dialog field and result are not used.
     */
    private void requestFinish() {
        showExitDialog();
    }

    /**
     * For SOFTBANK_DL and AU_DL the list has no Cancel button or cancel listener, so only an item
     * choice writes result. Other options get showListWithCancel.
     */
    private void showSelectDialog(String title, String[] item) {
        if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL
                || BookView.getSulutionOption() == SolutionOption.AU_DL) {
            showListDialog(title, item);
        } else {
            showListWithCancel(title, item);
        }
    }

    /**
     * A null or empty item array shows just the title and OK; otherwise the items appear in a
     * cancelable list.
     */
    private void showSelectOrAlert(String title, String[] item) {
        if (item != null && item.length != 0) {
            showListWithCancel(title, item);
        } else {
            showTitleOnlyDialog(title);
        }
    }

    /**
     * Non-cancelable alert whose OK calls resetViewKeepState on the reader instead of writing
     * result. It uses customView only when the option is SOFTBANK_DL and customView is set;
     * otherwise it is a plain titled alert. alertShown is set after show, so any later call
     * returns at once.
     */
    private void showAlertOnce(String title, String message) {
        if (alertShown) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(false);

        if (BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL || customView == null) {
            builder.setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            reader.resetViewKeepState();
                        }
                    });
            builder.setTitle(title);
        } else if (customView != null) {
            builder.setPositiveButton(LocaleText.localizedTitle(DialogText.DIALOG_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.d("BSReader onCreate", "onClick");
                            reader.resetViewKeepState();
                        }
                    });
            builder.setView(customView);
            // titleId must name a TextView inside customView; otherwise findViewById returns null
            // and setText throws.
            TextView titleView = (TextView) customView.findViewById(titleId);
            titleView.setText(title);
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        builder.show();
        alertShown = true;
    }

    private void showAlertWithTitle(String title, String message) {
        showAlertOnce(title, message);
    }

    /**
     * A tap stores the item's index, counting from 0. Nothing handles cancel, so back leaves
     * result as it was.
     */
    private void showListDialog(String title, String[] item) {
        dialog = new AlertDialog.Builder(activity).setTitle(title).setItems(item,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result = which;
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).create();

        dialog.show();
    }

    /**
     * A tap stores the item's index, while Cancel and back store -1. An answer of 0 here means the
     * first item, not OK.
     */
    private void showListWithCancel(String title, String[] item) {
        dialog = new AlertDialog.Builder(activity).setTitle(title).setItems(item,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result = which;
                    }
                }).setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                result = -1;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result = -1;
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).create();

        dialog.show();
    }

    /**
     * The reader's context must be an Activity, or the cast throws ClassCastException.
     */
    public DialogManager(BookView readerIn) {
        this.reader = readerIn;
        this.activity = (Activity) readerIn.getContext();
    }

    /**
     * Keeps the dialog that the reader's viewerDialog creates, so isDialogShowing and
     * dismissDialogs cover it. This method does not call show itself.
     */
    public void showCustomDialog() {
        dialog = this.reader.viewerDialog.createDialog();
    }

    /**
     * The previous toast is cancelled first, so a new message replaces it instead of waiting
     * behind it. While the reader is suspending, the old toast is still cancelled and nothing new
     * appears.
     */
    public void showToast(String msg) {
        if (this.toast != null) {
            this.toast.cancel();
        }

        if (this.reader.isSuspending()) {
            return;
        }

        this.toast = Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT);
        this.toast.show();
    }

    public void cancelToast() {
        if (this.toast != null) {
            this.toast.cancel();
        }
    }

    /**
     * Hiding makes the bar invisible, removes it from its parent view and drops the reference.
     * Showing creates a bar only if none exists, so repeated calls never add a second one, and
     * places it centered over the activity's content. For SOFTBANK_DL a default-style bar is added
     * but left invisible, and the color is not applied.
     */
    public void showProgress(boolean flag, int color) {
        if (flag == false && this.progressBar != null) {
            this.progressBar.setVisibility(View.INVISIBLE);
            if (this.progressBar.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.progressBar.getParent()).removeView(this.progressBar);
            }
            this.progressBar = null;
            return;
        }

        if (flag == true && this.progressBar == null) {
            if (BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL) {
                this.progressBar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleLarge);
                this.progressBar.setBackgroundColor(color);
                this.progressBar.setVisibility(View.VISIBLE);
            } else {
                this.progressBar = new ProgressBar(this.activity);
                this.progressBar.setVisibility(View.INVISIBLE);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            this.activity.addContentView(this.progressBar, params);
        }
    }

    /**
     * An exception from any step is caught and ignored, and the steps after the failing one are
     * skipped.
     */
    public void dismissDialogs() {
        try {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            if (this.exitDialog != null) {
                this.exitDialog.dismiss();
            }

            if (this.progressBar != null) {
                this.progressBar.setVisibility(View.INVISIBLE);
                this.progressBar = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing if the exit dialog is already showing, apart from cancelling the toast. OK
     * calls resetProcess(false) when bookmarkPending is set, or resetViewKeepState when it is not.
     * Cancel and back only call invalidateView, and only when reader is non-null.
     */
    public void showExitDialog() {
        if (this.toast != null) {
            this.toast.cancel();
        }

        if ((this.exitDialog != null) && (this.exitDialog.isShowing())) {
            return;
        }

        // The setting is saved before it is switched off. The OK handler must read this copy,
        // because the reader's own setting is already false by then.
        this.bookmarkPending = this.reader.isDeleteAutoBookmark();
        this.reader.setDeleteAutoBookmark(false);

        this.exitDialog = new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(LocaleText.localizedTitle(DialogText.APP_FINISH_DIALOG_TITLE))
                .setMessage(LocaleText.localizedTitle(DialogText.APP_FINISH_DIALOG_MESSAGE)).setPositiveButton(
                        LocaleText.localizedTitle(DialogText.DIALOG_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (bookmarkPending)
                                    reader.resetProcess(false);
                                else {
                                    reader.resetViewKeepState();
                                }
                            }
                        }).setNegativeButton(LocaleText.localizedTitle(DialogText.DIALOG_CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (reader != null)
                                    reader.invalidateView();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (reader != null)
                            reader.invalidateView();
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).create();

        this.exitDialog.show();
    }

    /**
     * Checks only dialog and not exitDialog, so an open exit dialog does not stop showDialog.
     */
    public boolean isDialogShowing() {
        return this.dialog == null ? false : this.dialog.isShowing();
    }

    /**
     * Modes 2, 7, 8 and 10 show a confirm dialog, 3 a list, 5 a list or title alert, 4 the exit
     * dialog, 6 the one-time alert and 11 a message. Modes 12 and 13 show button dialogs with the
     * browser and next-read labels, and 9 the custom dialog. Any other value shows nothing, though
     * the toast has already been cancelled.
     */
    public void showDialog(final String title, final String msg, final String[] item, final int mode) {
        if (this.toast != null) {
            this.toast.cancel();
        }

        // only modes 5 and 6 may open while another dialog is showing
        if ((isDialogShowing()) && (mode != 5) && (mode != 6)) {
            return;
        }

        String dlgTitle = title;

        // A null title is replaced by the localized default title.
        if (title == null) {
            dlgTitle = LocaleText.localizedTitle(DialogText.DEFALUT_DIALOG_TITLE);
        }
        switch (mode) {
            case 2:
            case 7:
            case 8:
            case 10:
                showConfirmDialog(dlgTitle, msg);
                break;
            case 3:
                showSelectDialog(dlgTitle, item);
                break;
            case 5:
                showSelectOrAlert(dlgTitle, item);
                break;
            case 4:
                requestFinish();
                break;
            case 6:
                showAlertWithTitle(dlgTitle, msg);
                break;
            case 11:
                showMessageDialog(dlgTitle, msg);
                break;
            case 12:
                showButtonDialog(dlgTitle, msg, LocaleText.localizedTitle(DialogText.DIALOG_BROWSER_BUTTON));
                break;
            case 13:
                showButtonDialog(dlgTitle, msg, LocaleText.localizedTitle(DialogText.DIALOG_NEXTREAD_BUTTON));
                break;
            case 9:
                showCustomDialog();
        }
    }
}
