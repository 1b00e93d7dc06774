/*
 * Runs the reader's in-view dialogs and the requests it hands to BookActivity. The confirmation
 * starters store a launcher for a URL, phone number or mail address and show dialog 2, 7 or 8.
 * handleDialogResult later reads DialogManager's result and dispatches on the host's current
 * dialog index; it launches or clears the stored launcher, then resets the dialog state.
 * submitContents and submitSettings build a ViewerState and pass it to the activity. They then
 * block in host.waitForSignal and return the static resultCode, which setResultCode must have
 * stored before that wait ends. updatePageInfo fills the page fields before dialog 9 is shown.
 */
package jp.co.telteno.android.bsreader.dialog;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;
import jp.co.telteno.android.bsreader.labels.DialogText;
import jp.co.telteno.android.bsreader.labels.LocaleText;
import jp.co.telteno.android.bsreader.labels.MenuCommand;
import jp.co.telteno.android.bsreader.links.MailLauncher;
import jp.co.telteno.android.bsreader.links.TelLauncher;
import jp.co.telteno.android.bsreader.links.UrlLauncher;
import jp.co.telteno.android.bsreader.viewer4.ViewerState;
import jp.co.telteno.android.bsreader.view.BookActivity;
import jp.co.telteno.android.bsreader.view.BookView;

public class DialogHandler implements HeaderTables {
    /**
     * Shared by every instance. It is written by setResultCode and read by submitContents and
     * submitSettings right after their wait, so it holds whatever value was set last.
     */
    private static int resultCode;
    private BookView host = null;
    private BookActivity activityContext = null;
    private ContentsFile contentsFile = null;
    private UrlLauncher browserCheck;
    private MailLauncher mailCheck;
    private TelLauncher phoneCheck;
    /**
     * lastResult, dialogStyle and dialogOption are always set together. setDialogStyle sets them
     * to the given style, option 0 and lastResult 4; setModeFromCode takes all three from the
     * book's tables.
     */
    private int lastResult;
    private int dialogStyle;
    private int dialogOption;
    /**
     * pageFlag, pageNumber and pageTotal hold the last values computed by updatePageInfo and are
     * passed to the page dialog's viewport.
     */
    private int pageFlag;
    protected int pageNumber;
    private int pageTotal;

    public DialogHandler(BookView bookView, ContentsFile book) {
        lastResult = 0;
        host = bookView;
        activityContext = (BookActivity) host.getContext();
        contentsFile = book;
    }

    /**
     * Carries the header bytes, the contents list and the viewer mode (stored through setOffset).
     * The about text is included with each CRLF pair turned into a single LF.
     */
    private ViewerState createSettingsRequest() {
        ViewerState viewerState = new ViewerState();
        viewerState.setData(ContentsFile.getHeaderBytes());
        viewerState.setEntries(contentsFile.getContentsList());

        int viewerMode = contentsFile.getViewerMode();
        viewerState.setOffset(viewerMode);
        // Only mode 4 passes on whether the sub page view has a back-link history.
        if (viewerMode == 4) {
            viewerState.setTwoPage(host.subPageView.effectController.hasHistory());
        }

        viewerState.setTitle("5.3.16");
        viewerState.setPath(contentsFile.getAboutText().replaceAll("\\r\\n", "\n"));

        return viewerState;
    }

    /**
     * Maps the page dialog's answer back to an index. -1 passes through unchanged. In viewer modes
     * 2 to 4 the value is lowered by one, matching the +1 that updatePageInfo adds when no page
     * navigator exists. For example, an answer of 5 gives 4 in mode 3 but stays 5 in mode 1.
     */
    private int adjustIndex(int index) {
        if (index == -1) return index;
        int viewerMode = contentsFile.getViewerMode();
        if (viewerMode == 2 || viewerMode == 3 || viewerMode == 4) {
            index--;
        }
        return index;
    }

    private void refreshView() {
        host.invalidateView();
    }

    public static void setResultCode(int resultCode) {
        DialogHandler.resultCode = resultCode;
    }

    /**
     * Only viewer modes 2 to 4 update the page fields; other modes keep the previous values.
     * Without a page navigator the number is 1-based over the whole contents list, so index 0
     * shows page 1 of getContentsSize(). With a navigator, both the number and the total come from
     * it.
     */
    private void updatePageInfo(int index) {
        int viewerMode = contentsFile.getViewerMode();
        if (viewerMode == 2 || viewerMode == 3 || viewerMode == 4) {
            if (host.pageNavigator == null) {
                pageNumber = index + 1;
                pageFlag = 1;
                pageTotal = contentsFile.getContentsSize();
            } else {
                pageNumber = host.pageNavigator.absoluteIndex(index);
                pageFlag = 1;
                pageTotal = host.pageNavigator.getDataSize();
            }
        }
    }

    /**
     * Builds the request for a contents change. Besides the settings fields it carries the chosen
     * entry and HeaderCache's failed flag as the ready value. It also adds the navigator's page
     * lengths when a navigator exists, extra sub page data in mode 4, and the cpConnection loaded
     * state when a connection exists.
     */
    public ViewerState createContentsRequest(BookmarkEntry content) {
        ViewerState viewerState = new ViewerState();
        viewerState.setData(ContentsFile.getHeaderBytes());
        viewerState.setEntries(contentsFile.getContentsList());
        viewerState.setSource(content);
        viewerState.setReady(HeaderCache.isFailed());

        if (host.pageNavigator != null) {
            viewerState.setIndices(host.pageNavigator.getPageLengths());
        }

        int viewerMode = contentsFile.getViewerMode();
        viewerState.setOffset(viewerMode);
        if (viewerMode == 4) {
            viewerState.setZoom(host.subPageView.getNextPageIndex());
            viewerState.setTwoPage(host.subPageView.effectController.hasHistory());
            viewerState.setFitWidth(host.bookData.isSinglePage());
        }

        viewerState.setTitle("5.3.16");
        viewerState.setPath(contentsFile.getAboutText().replaceAll("\\r\\n", "\n"));

        CpConnection cpConnection = host.cpConnection;
        if (cpConnection != null) {
            viewerState.setSpread(cpConnection.isLoaded());
        }

        return viewerState;
    }

    public int getLastResult() {
        return lastResult;
    }

    public int getDialogOption() {
        return dialogOption;
    }

    public int getDialogStyle() {
        return dialogStyle;
    }

    /**
     * The launcher is stored before the shown-dialog check. A call made while another dialog is up
     * therefore still replaces the pending address, but returns false. True means dialog 8 was
     * requested, and handleDialogResult will act on the answer.
     */
    public boolean startMailCheck(String address) {
        if (address == null) return false;
        mailCheck = new MailLauncher(address);
        if (host.isDialogShown()) return false;
        host.setDialogMessageBox(true);
        String title = LocaleText.localizedTitle(DialogText.INTENT_MAILCHK_TITLE);
        host.setDialogInfo(8, title, address, null);
        return true;
    }

    /**
     * Sets the update flag and redraws, then blocks the calling thread, polling every 40 ms until
     * the host clears its updating state. An interrupt ends the wait early and raises no error.
     */
    public void waitForUpdate() {
        host.setUpdate(true);
        refreshView();
        try {
            while (host.isUpdating()) {
                Thread.sleep(40);
                Thread.yield();
            }
        } catch (InterruptedException ignore) {
        }
    }

    public boolean startPhoneCheck(String phoneNum) {
        if (phoneNum == null) return false;
        phoneCheck = new TelLauncher(phoneNum);
        if (host.isDialogShown()) return false;
        host.setDialogMessageBox(true);
        String title = LocaleText.localizedTitle(DialogText.INTENT_PHONECHK_TITLE);
        host.setDialogInfo(7, title, phoneNum, null);
        return true;
    }

    /**
     * The rotation menu is set to 0 for the length of the blocking hand-off and back to 1
     * afterwards. The returned code is whatever setResultCode stored last.
     */
    public int submitContents(BookmarkEntry newContent) {
        host.setRotationMenu(0);
        ViewerState viewerState = createContentsRequest(newContent);
        activityContext.onItemSelected(viewerState);
        host.waitForSignal();
        host.setRotationMenu(1);
        return resultCode;
    }

    /**
     * The viewport is updated even when another dialog is shown and false is returned, so the page
     * values always follow the latest index.
     */
    public boolean showPageDialog(int index) {
        updatePageInfo(index);
        host.viewerDialog.setViewport(pageNumber, pageFlag, pageTotal);
        if (host.isDialogShown()) return false;
        host.setDialogMessageBox(true);
        host.setDialogInfo(9, null, null, null);

        return true;
    }

    /**
     * Same blocking hand-off as submitContents, but it goes through onAction with the settings
     * request and leaves the rotation menu alone.
     */
    public int submitSettings(MenuCommand viewAction) {
        ViewerState viewerState = createSettingsRequest();
        activityContext.onAction(viewerState, viewAction);
        host.waitForSignal();
        return resultCode;
    }

    /**
     * Always returns 0. The list is shown as dialog 3 only when no other dialog is up.
     */
    public int showSendDialogList() {
        if (host.isDialogShown()) {
            return 0;
        }

        String[] strings = LocaleText.localizedValues(DialogText.CONTENTSEND_DIALOG_LIST);
        // In streaming mode the last list entry is dropped unless the cpConnection is loaded.
        if (BookView.getSulutionOption() == SolutionOption.PRIMEWORKS_STREAMING) {
            CpConnection cpConnection = host.cpConnection;
            if (cpConnection == null || !cpConnection.isLoaded()) {
                ArrayList<String> stringList = new ArrayList<>(Arrays.asList(strings));
                // With four labels, the dialog shows only the first three.
                stringList.remove(stringList.size() - 1);

                strings = stringList.toArray(new String[stringList.size()]);
            }
        }

        host.postOptionMenuClose();
        host.setDialogInfo(3, null, null, strings);
        host.setDialogMessageBox(true);
        refreshView();
        host.postOptionMenuClose();
        return 0;
    }

    public void setDialogStyle(int dialogStyle) {
        this.dialogStyle = dialogStyle;
        dialogOption = 0;
        lastResult = 4;
    }

    /**
     * Reads the answer for the dialog currently marked on the host. Negative answers return at
     * once with no state change. Paths that reach the end set the update flag, clear
     * DialogManager's result and set the dialog index to 0. Early returns skip that tail: the page
     * dialog, send list value 0 without a DL option, value 1, dialog 5 with answer 0, dialog 13
     * with yes, and missing launchers.
     */
    public int handleDialogResult() {
        int result = DialogManager.getResult();
        int dialogIndex = host.getDialogIndex();
        int action;

        if (result < 0) {
            return result;
        }

        if (dialogIndex == 2) { // 外部ブラウザ起動確認
            if (result == 0) {
                // Answer 0 means yes. An absent or empty launcher returns before the tail;
                // otherwise the launcher is cleared whatever the answer.
                if (browserCheck == null || browserCheck.isEmpty()) return result;
                browserCheck.launch(host.getContext());
            }
            browserCheck = null;
        } else if (dialogIndex == 7) { //電話起動確認
            if (result == 0) {
                if (phoneCheck == null || phoneCheck.isEmpty()) return result;
                phoneCheck.launch(host.getContext());
            }
            phoneCheck = null;
        } else if (dialogIndex != 8) {
            if (dialogIndex == 5) {
                if (result == 0) {
                    return result;
                }
            } else if (dialogIndex == 9) { //ページ移動ダイアログ
                // Page dialog answers are converted and returned without the common reset.
                return adjustIndex(result);
            } else if (dialogIndex == 3 || dialogIndex == 14) {
                // The answer is a position in the full localized send list, not the trimmed list
                // shown in streaming mode. Its label is looked up in the value list, and the
                // result becomes the matching value's position. For example, if the chosen label
                // equals the third value, result becomes 2. A label with no matching value keeps
                // its list position, and a position past the list end sets -1 before the lookup.
                final String[] strings0 = LocaleText.localizedValues(DialogText.CONTENTSEND_DIALOG_LIST);
                String str;

                if (strings0.length > result) {
                    str = strings0[result];
                } else {
                    str = "";
                    result = -1;
                }

                final String[] strings1 = LocaleText.localizedValues(DialogText.CONTENTSEND_VALUE_LIST);
                for (int i = 0; i < strings1.length; ++i) {
                    if (str.equals(strings1[i])) {
                        result = i;
                        break;
                    }
                }

                // For value 0, DL options reset the process and continue to the common tail. Other
                // options switch to dialog 4 with auto bookmark deletion flagged, wait for the
                // redraw and return.
                if (result == 0) {
                    if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL
                            || BookView.getSulutionOption() == SolutionOption.AU_DL) {
                        host.resetProcess(false);
                    } else {
                        host.setDialogMessageBox(true);
                        host.setDialogIndex(4);
                        host.setDeleteAutoBookmark(true);
                        waitForUpdate();
                        return result;
                    }
                } else if (result == 1) {
                    return result;
                } else if (result == 2) {
                    if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL
                            || BookView.getSulutionOption() == SolutionOption.AU_DL) {
                        host.resetProcess(true);
                    } else {
                        CpConnection cpConnection = host.cpConnection;

                        if (cpConnection != null && cpConnection.isLoaded()) {
                            // Only load results 1 and 2 open a follow-up: dialog 12 or 13, showing
                            // the resolved URL. That path returns -1 with DialogManager's result
                            // cleared and skips the common tail. Other load results reach the
                            // tail.
                            int resultURLType = 0;
                            final String title = LocaleText.localizedTitle(DialogText.NS_DIALOG_TITLE);
                            if (cpConnection.loadSearchResult(16)) {
                                if (cpConnection.reply != null) {
                                    String searchResult = cpConnection.getResolvedUrl();
                                    action = cpConnection.getLoadResult();
                                    switch (action) {
                                    case 1:
                                        resultURLType = 12;
                                        break;
                                    case 2:
                                        resultURLType = 13;
                                        break;
                                    }
                                    if (resultURLType != 0) {
                                        host.setDialogMessageBox(true);
                                        host.setDialogInfo(resultURLType, title, searchResult, null);
                                        waitForUpdate();
                                        // Only the send-list dialog (3) marks the cpConnection ready.
                                        // Index 14 does not.
                                        if (dialogIndex == 3) {
                                            host.cpConnection.setReady(true);
                                        }
                                        DialogManager.resetResult();
                                        return -1;
                                    }
                                }
                            } else {
                                // A failed search shows dialog 11 with the connection's resolved
                                // text and waits for it to draw, then continues to the common
                                // tail.
                                host.setDialogMessageBox(true);
                                String status = cpConnection.getResolvedUrl();
                                host.setDialogInfo(11, title, status, null);
                                waitForUpdate();
                            }
                        }
                    }
                }
            } else if (dialogIndex == 12) {
                // Answer 0 records the reply name as the finish URL. A ready connection then
                // resets the process, otherwise the view is reset keeping its state. In both cases
                // the header cache is disabled.
                BookView view = host;
                CpConnection cpConnection = view.cpConnection;

                if (result == 0 && cpConnection != null) {
                    CpConnection.Reply reply = cpConnection.reply;

                    if (reply != null) {
                        view.setNSfinishURL(reply.name);
                    }
                }

                if (cpConnection.isReady()) {
                    host.resetProcess(false);
                } else {
                    host.resetViewKeepState();
                }

                host.headerCache.setEnabled(false);
            } else if (dialogIndex == 13) {
                // Yes applies the cpConnection reply, drops the current book file and restarts at step
                // 0 when ready. Other answers fall through to the common reset.
                if (result == 0) {
                    host.headerCache.reset();

                    host.cpConnection.applyReply();
                    // With the navigator cleared, updatePageInfo falls back to the contents list
                    // for page numbers.
                    host.pageNavigator = null;

                    if (host.cpConnection.isReady()) {
                        host.resetPageStep(0);
                    }
                    host.headerCache.setEnabled(false);
                    return result;
                }
            }
        } else { //メール起動確認
            if (result == 0) {
                if (mailCheck == null || mailCheck.isEmpty()) return result;
                mailCheck.launch(host.getContext());
            }
            mailCheck = null;
        }

        // Common tail for the dialogs that finish here.
        host.setUpdate(true);
        DialogManager.resetResult();
        host.setDialogIndex(0);
        return result;
    }

    /**
     * All three values come from the book's tables for the same code.
     */
    public void setModeFromCode(int code) {
        dialogStyle = contentsFile.getPage(code);
        dialogOption = contentsFile.getChapter(code);
        lastResult = contentsFile.getLevel(code);
    }

    /**
     * Same pattern as startMailCheck, using dialog 2.
     */
    public boolean startBrowserCheck(String url) {
        if (url == null) return false;
        browserCheck = new UrlLauncher(url);
        if (host.isDialogShown()) return false;
        host.setDialogMessageBox(true);
        String title = LocaleText.localizedTitle(DialogText.INTENT_BRWSCHK_TITLE);
        host.setDialogInfo(2, title, url, null);
        return true;
    }
}
