/*
 * Drives a book viewer from a worker thread that surfaceCreated starts. The thread first runs a
 * fixed startup sequence: trial range parsing, authorization, CP info fetch, next-story check, a
 * two-phase face load with font size selection, the trial range, a wait for display size, and
 * creation of the ViewerController. It then loops, pulling actions from viewManager, handling them
 * and drawing, until exitRequested is set. Errors pass through normalizeError and handleError,
 * which may offer reconnect dialogs. The volatile flags are shared between the worker and callers
 * on other threads. Page numbers from callers are mapped through the Document offsets to file
 * numbers before they reach the superclass.
 */
package jp.co.telteno.android.bsreader.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import app.DeviceUtil;
import app.dialog.DialogUtil2;
import app.log.LogUtil;
import app.log.LogUtil.LogLevel;
import app.http.HttpRequest;
import jp.co.telteno.android.bsreader.BsAuthClient;
import jp.co.telteno.android.bsreader.cpinfo.CpInfoLoader;
import jp.co.telteno.android.bsreader.nextstory.NextStoryClient;
import jp.co.telteno.android.bsreader.nextstory.NextStoryInfo.CheckState;
import jp.co.telteno.android.bsreader.patterns.PagePatterns;
import jp.co.telteno.android.bsreader.face.controller.trial.error.TrialError;
import jp.co.telteno.android.bsreader.bookinfo.BookInfoFetcher;
import jp.co.telteno.android.bsreader.bookinfo.FaceInfo;
import jp.co.telteno.android.bsreader.viewer2.ViewerAction;
import jp.co.telteno.android.bsreader.viewer2.ViewerState;
import jp.co.telteno.android.bsreader.ui.manager.VirtualKeyCode;
import jp.co.telteno.android.bsreader.bookmark2.BookmarkStore;
import jp.co.telteno.android.bsreader.bookmark.model.Bookmark;
import jp.co.telteno.android.bsreader.bookmark.model.BookmarkRecord;
import jp.co.telteno.android.bsreader.core.constant.Version;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer.MessageType;
import jp.co.telteno.android.bsreader.viewer.control.BookViewer.ViewModeType;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.download.error2.DownloaderError;
import jp.co.telteno.android.bsreaderfors.R;

public class HybridController extends AbstractBsViewController implements Runnable {

  /**
   * Codes that isRetryable accepts. An error whose getCode() is in this list gets a reconnect
   * dialog instead of a finish-or-continue dialog, in handleError, downloadPage, downloadFontPages
   * and waitForFaceData.
   */
  public static final Integer[] downloadErrorCodes = {DownloaderError.CLIENT_PROTOCOL_DOWNLOADER.getCode(),
      DownloaderError.CONNECTING_IO_DOWNLOADER.getCode(), DownloaderError.CONNECTING_NULL_DOWNLOADER.getCode(),
      DownloaderError.ILLEGAL_STATE_DOWNLOADER.getCode(), DownloaderError.CONNECTED_IO_DOWNLOADER.getCode(),
      DownloaderError.HTTP_STATUS_DOWNLOADER.getCode(), DownloaderError.CONNECTED_NULL_DOWNLOADER.getCode(),
      DownloaderError.READING_IO_DOWNLOADER.getCode(), DownloaderError.READING_NULL_DOWNLOADER.getCode(),
      DownloaderError.READED_NULL_DOWNLOADER.getCode(), DownloaderError.CONNECTION_TIMEOUT_DOWNLOADER.getCode()};

  private Activity activity = null;
  private Thread workerThread = null;

  /**
   * Ends the inner loop of run. It is volatile because public methods such as requestStop write it
   * while the worker thread reads it.
   */
  private volatile boolean exitRequested = false;
  /**
   * Set only at the end of release and reported by isExited.
   */
  private volatile boolean finished = false;
  /**
   * release calls activity.finish() only while this is true; requestStop clears it so the worker
   * can stop without closing the activity.
   */
  private volatile boolean finishActivityOnExit = true;
  private volatile boolean paused = false;

  /**
   * Stays null when the cgi parameter is missing or contains no '/'. initialize drops it after
   * setup, and runCpInfoRequest then returns SUCCESS.
   */
  private CpInfoLoader cpInfoRequest = null;
  private NextStoryClient nextContentsSearcher = null;

  private String cgiUrl = "";
  private String cpId = "";
  private String contentsName = "";
  private String xId = "";
  private String aId = "";

  /**
   * True whenever the trial key is present in params, even with an empty value; parseTrialParams
   * validates the value later.
   */
  private boolean trialMode = false;
  private String trialParam = "";
  private int trialBeginPage = -1;
  private int trialEndPage = -1;

  /**
   * Result of checkNextContents, returned by isInteractive.
   */
  private boolean nextContentsAvailable = false;

  /**
   * Set by the EXIT action when its post action is NEXTBOOK or URL_JUMP; the target is then read
   * through getNextContentsName or getJumpUrl.
   */
  private boolean jumpPending = false;
  private String nextContentsName = null;
  private String jumpUrl = null;

  private BsAuthClient authClient = new BsAuthClient();

  /**
   * Becomes true only on the non-trial path of selectFontSize with more than one size. It gates
   * the auto bookmark written in release and is what hasPendingDownloads returns.
   */
  private boolean fontSizeChosen = false;
  /**
   * Filled by onScalableReadEnd. Until then getFontSize returns null and getFontSizeCount returns
   * 0.
   */
  private FaceInfo scalableFace = null;
  private ViewerAction lastActionCode = null;
  /**
   * Index into scalableFace's available sizes. selectFontSize, applyFontSize and
   * getCurrentFontSizeIndex use it, and changeFontSize compares against it.
   */
  private int currentFontSizeIndex = 0;

  /**
   * Builds both network helpers from the same params map, passes every auth value to authClient,
   * and caches the values needed later. Missing keys become null for authClient but an empty
   * string for the cached fields.
   */
  public HybridController(Activity act, HashMap<String, Object> params) {
    super(act, params);
    activity = act;
    cpInfoRequest = createCpInfoRequest(activity.getApplicationContext(), params);
    nextContentsSearcher = createNextContentsSearcher(params);

    // Each argument is the value's toString(), or null when the key is absent; no empty-string
    // check is made here.
    authClient.setParams(this.activity.getApplicationContext(),
        (params.get(AuthParams.CPID) != null) ? (params.get(AuthParams.CPID).toString()) : (null),
        (params.get(AuthParams.NAME) != null) ? (params.get(AuthParams.NAME).toString()) : (null),
        (params.get(AuthParams.KEY) != null) ? (params.get(AuthParams.KEY).toString()) : (null),
        (params.get(AuthParams.AUTHURL) != null) ? (params.get(AuthParams.AUTHURL).toString()) : (null),
        (params.get(AuthParams.CGIURL) != null) ? (params.get(AuthParams.CGIURL).toString()) : (null),
        (params.get(AuthParams.AID) != null) ? (params.get(AuthParams.AID).toString()) : (null),
        (params.get(AuthParams.XID) != null) ? (params.get(AuthParams.XID).toString()) : (null),
        (params.get(AuthParams.YID) != null) ? (params.get(AuthParams.YID).toString()) : (null),
        (params.get(AuthParams.TYPE) != null) ? (params.get(AuthParams.TYPE).toString()) : (null)
    );

    Object obj = params.get(AuthParams.CGIURL);
    if (obj != null) {
      cgiUrl = obj.toString();
    } else {
      cgiUrl = "";
    }

    obj = params.get(AuthParams.CPID);
    if (obj != null && obj.toString().length() > 0) {
      cpId = obj.toString();
    } else {
      cpId = "";
    }

    obj = params.get(AuthParams.NAME);
    if (obj != null && obj.toString().length() > 0) {
      contentsName = obj.toString();
    } else {
      contentsName = "";
    }

    obj = params.get(AuthParams.AID);
    if (obj != null && obj.toString().length() > 0) {
      aId = obj.toString();
    } else {
      aId = "";
    }

    obj = params.get(AuthParams.XID);
    if (obj != null && obj.toString().length() > 0) {
      xId = obj.toString();
    } else {
      xId = "";
    }

    // Only the presence of the trial key counts here. Its text is parsed into trialBeginPage and
    // trialEndPage by parseTrialParams.
    trialMode = false;
    obj = params.get(AuthParams.TRIAL);
    if (obj != null) {
      trialParam = obj.toString();
      trialMode = true;
    }

    LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyController BSHyController:" + this.hashCode());
  }

  @Override
  public void run() {

    // The startup dialog stays up through all of initialize and is dismissed below whatever the
    // result.
    showStartUpDialog();

    // surfaceCreated sets exitRequested to true before it starts this thread. If initialize fails,
    // the inner loop below is skipped, the error goes straight to reportError, and release runs.
    ErrorCode error = initialize();
    if (error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      exitRequested = false;

      pageLoader.checkResult();
    }

    viewManager.dismissDialogs();

    // Every non-success from processAction goes to handleError, then continue outer resets the
    // virtual key state and re-tests exitRequested. When handleError has set exitRequested, the
    // while falls through. For example, FATAL_ERROR comes back from handleError unchanged, and
    // reportError then shows it in a finish-only dialog before release.
    outer:
    do {
      viewManager.resetVirtualKeyCode();
      while (!exitRequested) {
        error = processAction();

        if (error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
          continue;
        } else {
          error = handleError(error);
          // start over with a fresh key state after an error was handled
          continue outer;
        }
      }

      reportError(error);

      release();

      break;

    } while (true);
  }

  /**
   * Each stage returns its first non-success code and skips the rest. The order matters: the trial
   * range needs the parsed trial params and the loaded face, and the face load needs the font size
   * that the bookmark lookup supplies.
   */
  private ErrorCode initialize() {

    ErrorCode error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;

    error = parseTrialParams();
    if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      return error;
    }

    error = runSetupAuthorization();
    if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      return error;
    }

    error = runCpInfoRequest();
    if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      return error;
    }

    error = checkNextContents();
    if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      return error;
    }

    Document face = null;
    try {
      face = loadFaceData();
    } catch (CodedException e) {
      e.printStackTrace();
      error = e.getErrorCode();
      return error;
    }

    // A null face without an exception means the error was recorded in lastError, for example by
    // onScalableReadEnd.
    if (face == null) {
      return lastError;
    }

    error = checkContentsSupported(face);
    if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      return error;
    }

    error = applyTrialRange(face);
    if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      return error;
    }

    // Polls every 40 ms until both display dimensions are non-zero. As in every startup wait,
    // viewManager.isReady() returning true aborts with START_UP_CANCEL_CONTROLLER.
    while (getDisplayWidth() == 0 || getDisplayHeight() == 0) {
      if (viewManager.isReady()) {
        error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.START_UP_CANCEL_CONTROLLER;
        return error;
      }
      pauseBriefly();
    }

    // Only the first successful initialize builds the ViewerController, and its getState() becomes
    // the result of initialize.
    if (pageTurner == null) {
      pageTurner = new ViewerController(activity, this);

      error = pageTurner.getState();
    }

    // Setup helpers are dropped here, so a later call of the two run* methods returns SUCCESS at
    // once.
    authClient = null;
    cpInfoRequest = null;

    refreshView();

    return error;
  }

  /**
   * Starts authentication, then polls isConnecting() every 40 ms. When viewManager.isReady()
   * reports true, the client is cancelled and START_UP_CANCEL_CONTROLLER is returned.
   */
  private ErrorCode runSetupAuthorization() {
    if (authClient == null) {
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
    }

    authClient.authenticate();

    while (authClient.isConnecting()) {

      if (viewManager.isReady()) {
        authClient.cancel();
        return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.START_UP_CANCEL_CONTROLLER;
      }
      pauseBriefly();
    }

    if (authClient.isAuthenticated()) {
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SETUP_AUTHORIZE;
    }

    return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
  }

  /**
   * Fetches CP info for cpId and waits in 40 ms steps while getRequesting() is true. A cancel
   * through viewManager.isReady() stops the request first.
   */
  private ErrorCode runCpInfoRequest() {

    if (cpInfoRequest == null) {
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
    }

    cpInfoRequest.fetch(String.valueOf(cpId));

    while (cpInfoRequest.getRequesting()) {

      if (viewManager.isReady()) {
        cpInfoRequest.cancel();
        return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.START_UP_CANCEL_CONTROLLER;
      }

      pauseBriefly();

    }
    return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
  }

  /**
   * A title equal to any entry of Version.VERSIONS yields NOTSUPPORT_CONTENTS_CONTROLLER. Any
   * other title, including null, passes, because String.equals(null) is false.
   */
  private ErrorCode checkContentsSupported(Document face) {
    if (face == null) {
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CHECKCONTENTS_FACE_NULL_CONTROLLER;
    }
    for (String version : Version.VERSIONS) {
      if (version.equals(face.getTitle())) {
        return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NOTSUPPORT_CONTENTS_CONTROLLER;
      }
    }

    return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
  }

  /**
   * The next-story check runs only outside trial mode and only when the searcher exists and is
   * idle. Every other case leaves nextContentsAvailable false, and only a cancel returns something
   * other than SUCCESS.
   */
  private ErrorCode checkNextContents() {
    if (trialMode == false) {
      if (nextContentsSearcher != null && nextContentsSearcher.isConnecting() == false) {
        nextContentsSearcher.checkAvailability("r0004/nextsearch.php", cpId, xId);
        while (nextContentsSearcher.isConnecting()) {
          if (viewManager.isReady()) {
            nextContentsSearcher.cancel();
            return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.START_UP_CANCEL_CONTROLLER;
          }
          pauseBriefly();
        }

        CheckState state = nextContentsSearcher.getAvailability();
        // Only an explicit AVAILABLE counts; a null state or any other state clears the flag.
        if (state != null && state == CheckState.AVAILABLE) {
          nextContentsAvailable = true;
        } else {
          nextContentsAvailable = false;
        }
      } else {
        nextContentsAvailable = false;
      }
    } else {
      nextContentsAvailable = false;
    }
    return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
  }

  /**
   * Picks the size for the second face request. With one size, that size is used with no bookmark
   * work, and fontSizeChosen stays false. With several sizes, a non-trial read reuses the auto
   * bookmark's size when it is still offered. For example, with sizes S, M and L and a bookmark of
   * M, the index becomes 1 and M is returned. A size count of zero or below returns null, which
   * loadFaceData turns into an error.
   */
  private String selectFontSize() throws CodedException {

    if (scalableFace == null) {
      return null;
    }

    int sizeCount = scalableFace.getSizeCount();
    String guid = scalableFace.getGuid();

    if (sizeCount == 1) {
      return scalableFace.getAvailableSize(0);
    }

    else if (sizeCount > 1) {
      String size = null;

      BookmarkStore store = getBookmarkManager();
      Bookmark bookmark = store.getAutoBookmark(guid);

      List<BookmarkRecord> manuals = store.getManualBookmarks(guid);

      // The bookmark lookups above happen on both paths, because each of them may delete bookmarks
      // stored for another size.
      if (trialMode == false) {
        fontSizeChosen = true;
        if (bookmark != null) {
          size = bookmark.getFontSize();
          if (scalableFace.hasSize(size)) {
            currentFontSizeIndex = scalableFace.indexOfSize(size);
            return size;
          }

          // the bookmarked size is no longer offered, so its bookmarks are dropped
          store.deleteAutoBookmark(guid);

          if (manuals != null) {
            for (BookmarkRecord r : manuals) {
              if (r != null) {
                store.deleteManualBookmark(r.getBookmarkId(), guid);
              }
            }
          }
        }
        // Reached with no auto bookmark, or after the stale bookmarks were deleted.
        size = scalableFace.getDefaultSize();
        currentFontSizeIndex = scalableFace.getDefaultIndex();
        return size;
      }

      else {

        // Trial reads always use the default size. Bookmarks are kept only when they were made at
        // that size, compared case-insensitively. A bookmark with a null size also gets deleted,
        // because equalsIgnoreCase(null) is false.
        size = scalableFace.getDefaultSize();
        currentFontSizeIndex = scalableFace.getDefaultIndex();

        if (bookmark != null) {
          if (size.equalsIgnoreCase(bookmark.getFontSize()) == false) {
            store.deleteAutoBookmark(guid);
            if (manuals != null) {
              for (BookmarkRecord r : manuals) {
                if (r != null) {
                  store.deleteManualBookmark(r.getBookmarkId(), guid);
                }
              }
            }
          }
        }
        return size;
      }
    } else {
      return null;
    }
  }

  /**
   * Turns an error into the status that handleError acts on. START_UP_CANCEL_CONTROLLER always
   * ends the loop silently. CANCEL_DOWNLOADER ends it only when pageTurner exists and is idle, and
   * is otherwise ignored. FATAL_ERROR ends the loop and stays fatal, null becomes UNKOWN_ERROR,
   * and every other code passes through unchanged.
   */
  private ErrorCode normalizeError(ErrorCode error) {
    if (error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
    }

    if (error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.START_UP_CANCEL_CONTROLLER) {
      exitRequested = true;
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
    }

    if (error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CANCEL_DOWNLOADER) {
      if (pageTurner != null && !pageTurner.isBusy()) {
        exitRequested = true;
      }
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
    }

    if (error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.FATAL_ERROR) {
      exitRequested = true;
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.FATAL_ERROR;
    }

    if (error == null) {
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.UNKOWN_ERROR;
    }
    return error;
  }

  /**
   * Groups 1 and 2 of PagePatterns.PAGE_PATTERN give the first and last trial pages. For example,
   * 3 and 10 are stored, 5 and 5 is allowed, and 10 and 3 or any negative value returns
   * TRIAL_PARAM_MISMATCH.
   */
  private ErrorCode parseTrialParams() {
    if (trialMode) {
      Matcher matcher = PagePatterns.PAGE_PATTERN.matcher(trialParam);
      if (matcher == null) {
        return TrialError.TRIAL_PARAM_INVALID;
      }

      if (matcher.find() == false) {
        return TrialError.TRIAL_PARAM_INVALID;
      }

      matcher.group(0);
      String begin = matcher.group(1);
      String end = matcher.group(2);

      int page_begin = 0;
      int page_end = 0;

      // A missing group reaches Integer.parseInt as null, and a value outside the int range also
      // throws. Both cases end up as TRIAL_PARAM_PARSE.
      try {
        page_begin = Integer.parseInt(begin);
        page_end = Integer.parseInt(end);

      } catch (Exception e) {
        LogUtil.logException("Trial", e);
        return TrialError.TRIAL_PARAM_PARSE;
      }

      if (!(page_begin < 0 || page_end < 0 || page_end < page_begin)) {
        trialBeginPage = page_begin;
        trialEndPage = page_end;
      } else {
        return TrialError.TRIAL_PARAM_MISMATCH;
      }
    }
    return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
  }

  /**
   * Fits the trial range to the loaded face. With a length of 20, a begin of 5 and an end of 30,
   * the end is clamped to 19, so setMode(5) and setCount(20) follow. A begin of 20 or more fails
   * with TRIAL_BEGIN_PARAM_MISMATCH.
   */
  private ErrorCode applyTrialRange(Document face) {

    if (trialMode) {
      int max = face.getLength();

      if (trialBeginPage >= max) {
        return TrialError.TRIAL_BEGIN_PARAM_MISMATCH;
      }

      if (trialEndPage >= max) {
        trialEndPage = max - 1;
      }

      face.setMode(trialBeginPage);
      // The count is one past the last page, so the clamped end of 19 gives 20.
      face.setCount(trialEndPage + 1);
    }

    return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
  }

  /**
   * Maps the result code from the font change position request, read through getDataCount, to an
   * ErrorCode. Codes 12000 to 12031 map one to one, and the small codes come from LorazepamCode.
   * BS_LORAZEPAM_SUCCESS (1000) is the only value that gives SUCCESS, and any unlisted value
   * becomes FATAL_ERROR.
   */
  private ErrorCode toErrorStatus(int result) {

    ErrorCode status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;

    switch (result) {
      case 12000:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_QUERY_COUNT;
        break;
      case 12001:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_PARAM_NONE;
        break;
      case 12002:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_BEFORE_SIZE_NONE;
        break;
      case 12003:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_BEFORE_PAGE_NONE;
        break;
      case 12004:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_BEFORE_COUNT_NONE;
        break;
      case 12005:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_AFTER_SIZE_NONE;
        break;
      case 12006:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_PARAM_INVALID;
        break;
      case 12007:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_PARAM_FORMAT;
        break;
      case 12008:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_CPID_NONE;
        break;
      case 12009:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_NAME_NONE;
        break;
      case 12010:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_INVALID_NAME;
        break;
      case 12011:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_KEY_NONE;
        break;
      case 12012:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_VU_NONE;
        break;
      case 12013:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_BEFORE_BOOKMARK1_INVALID;
        break;
      case 12014:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARAMETER_BEFORE_BOOKMARK2_INVALID;
        break;
      case 12015:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PASS_PHRASE_NOT_FIND;
        break;
      case 12016:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_TIME_OVER;
        break;
      case 12017:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_AUTH_FAILED;
        break;
      case 12018:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_REDIRECT_NAME_INVALID;
        break;
      case 12019:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_REDIRECT_ID_NOT_REGISTER;
        break;

      case 12020:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_CPID_INVALID;
        break;
      case 12021:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_NAME_INVALID;
        break;
      case 12022:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_BEFORE_SIZE_INVALID;
        break;
      case 12023:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_BEFORE_PAGENO_INVALID;
        break;
      case 12024:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_BEFORE_COUNT_INVALID;
        break;
      case 12025:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_AFTER_SIZE_INVALID;
        break;
      case 12026:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_POSINFO_NOT_EXISTS;
        break;
      case 12027:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_POSINFO_READ_FAILED;
        break;
      case 12028:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_JSON_PARSE_FAILED;
        break;
      case 12029:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_INVALID_JSON_FORMAT;
        break;
      case 12030:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_ARRAY_VALUE_NOT_INTEGER;
        break;
      case 12031:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.BROMAZEPAM_AFTER_PAGENO_NOT_FIND;
        break;

      case LorazepamCode.BROMAZEPAM_FATAL_ERROR:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_FATAL_ERROR;
        break;

      case LorazepamCode.BS_LORAZEPAM_SUCCESS:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
        break;

      case LorazepamCode.BS_CODE_NOT_INTEGER:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_CODE_NOT_INTEGER;
        break;
      case LorazepamCode.BS_CODE_NOT_SET:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_CODE_NOT_SET;
        break;
      case LorazepamCode.BS_CODE_TAG_NOT_FIND:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_CODE_TAG_NOT_FIND;
        break;
      case LorazepamCode.BS_CONTENT_VALUE_NOT_INTEGER:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_CONTENT_VALUE_NOT_INTEGER;
        break;
      case LorazepamCode.BS_CONTENT_VALUE_NOT_SET:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_CONTENT_VALUE_NOT_SET;
        break;
      case LorazepamCode.BS_CONTENT_TAG_NOT_FIND:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_CONTENT_TAG_NOT_FIND;
        break;
      case LorazepamCode.BS_PARENT_TAG_NULL:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_PARENT_TAG_NULL;
        break;

      default:
        status = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.FATAL_ERROR;
        break;
    }

    return status;
  }

  /**
   * Translates an HttpRequest result into a network error code. A null result, and any result not
   * listed here, leaves SUCCESS.
   */
  private ErrorCode toNetworkErrorCode(HttpRequest.Result status) {
    ErrorCode error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
    if (status == null) {
      ;
    } else if (status == HttpRequest.Result.CANCEL) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CANCEL_DOWNLOADER;
    } else if (status == HttpRequest.Result.PARAMETER_ERROR) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NETWORK_CONNECTOR_PARAMETER;
    } else if (status == HttpRequest.Result.CONNECTION_ERROR) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NETWORK_CONNECTOR_CONNECTION;
    } else if (status == HttpRequest.Result.CONNECTION_TIMEOUT) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NETWORK_CONNECTOR_CONNECTION_TIMEOUT;
    } else if (status == HttpRequest.Result.HTTPSTATUS_ERROR) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NETWORK_CONNECTOR_HTTP_STATUS;
    } else if (status == HttpRequest.Result.READING_TIMEOUT) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NETWORK_CONNECTOR_READING_TIMEOUT;
    } else if (status == HttpRequest.Result.READING_ERROR) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NETWORK_CONNECTOR_READING;
    } else if (status == HttpRequest.Result.SERVER_ERROR) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NETWORK_CONNECTOR_SERVER;
    } else if (status == HttpRequest.Result.FATAL_ERROR) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.NETWORK_CONNECTOR_FATAL;
    }
    return error;
  }

  /**
   * Derives the base URL from the cgi value. It keeps everything up to and including the last '/',
   * then cuts at the last occurrence of cpid in that prefix. For example, cgi x/y/abc/run.cgi with
   * cpid abc gives x/y/abc/ and then x/y/. Any exception yields null, which disables the CP info
   * step.
   */
  private static CpInfoLoader createCpInfoRequest(Context context, Map<String, Object> params) {

    CpInfoLoader request = null;
    try {
      Object p = params.get(AuthParams.CGIURL);
      if (p == null || p.toString().length() <= 0) {
        return null;
      }

      int index = p.toString().lastIndexOf("/");
      if (index < 0) {
        return null;
      }

      String url = p.toString().substring(0, index + 1);

      p = params.get(AuthParams.CPID);
      if (p != null && p.toString().length() > 0) {
        int found = url.lastIndexOf(p.toString());
        if (found >= 0) {
          url = url.substring(0, found);
        }
      }

      // SSL is used only when the ssl parameter's text equals Settings.USE_SSL; a missing key or
      // any other text turns it off.
      boolean ssl = true;
      p = params.get(AuthParams.SSL);
      if (p == null) {
        ssl = false;
      } else {
        if (p.toString() != null && p.toString().equals(HybridController.Settings.USE_SSL)) {
          ssl = true;
        } else {
          ssl = false;
        }
      }

      if (url != null) {
        request = new CpInfoLoader(context, url, "cpinfo.php", ssl);
      }

    } catch (Exception e) {

    }

    return request;
  }

  /**
   * Uses the same base URL derivation as createCpInfoRequest but has no SSL switch. Null here
   * disables both the next-story check and the next-story search.
   */
  private static NextStoryClient createNextContentsSearcher(Map<String, Object> params) {

    NextStoryClient request = null;
    try {
      Object p = params.get(AuthParams.CGIURL);
      if (p == null || p.toString().length() <= 0) {
        return null;
      }

      int index = p.toString().lastIndexOf("/");
      if (index < 0) {
        return null;
      }

      String url = p.toString().substring(0, index + 1);

      p = params.get(AuthParams.CPID);
      if (p != null && p.toString().length() > 0) {
        int found = url.lastIndexOf(p.toString());
        if (found >= 0) {
          url = url.substring(0, found);
        }
      }

      if (url != null) {
        request = new NextStoryClient(url);
      }

    } catch (Exception e) {

    }

    return request;
  }

  /**
   * A startup cancel and SUCCESS end without any dialog. Every other code, with null replaced by
   * UNKOWN_ERROR, is shown in a finish-only dialog when a viewManager exists.
   */
  private void reportError(ErrorCode error) {
    if (error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      return;
    }

    if (error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.START_UP_CANCEL_CONTROLLER) {
      return;
    }

    if (error == null) {
      error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.UNKOWN_ERROR;
    }

    if (viewManager != null) {
      viewManager.showFinishOnlyDialog(error);
    }
  }

  /**
   * Logs the error, then normalizes it. A retryable status gets a reconnect dialog and returns
   * SUCCESS, so the loop continues. A non-retryable status ends the loop at once when pageTurner
   * is idle and is returned for reportError. Otherwise it shows finish-or-continue and returns
   * SUCCESS. Without a viewManager nothing is shown, and SUCCESS is returned.
   */
  private ErrorCode handleError(ErrorCode error) {
    jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(LogLevel.Error, error, null);
    ErrorCode status = normalizeError(error);

    if (status != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS && status != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.FATAL_ERROR) {
      MenuController manager = viewManager;
      if (manager != null) {
        if (isRetryable(status)) {
          handleRetryableError(manager, status);
        } else {
          if (pageTurner != null && !pageTurner.isBusy()) {
            exitRequested = true;
            return status;
          }
          manager.showFinishOrContinueDialog(status);
        }
      }
      return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
    }
    return status;
  }

  /**
   * Accepting the reconnect reloads by jumping to getWillJumpPage(). A failure of that jump goes
   * back through handleError, whose returned status is not used here. Declining ends the loop only
   * when pageTurner is idle.
   */
  private void handleRetryableError(MenuController manager, ErrorCode error) {
    if (manager == null) {
      return;
    }

    if (manager.showReconnectDialog(error) == DialogInterface.BUTTON_POSITIVE) {
      try {
        manager.jumpToPage(getWillJumpPage(), 0, true);
      } catch (CodedException e) {
        handleError(e.getErrorCode());
      }
    } else {
      if (pageTurner != null && !pageTurner.isBusy()) {
        exitRequested = true;
      }
    }
  }

  /**
   * Returns whether processAction should draw this action. CHANGE_FONT_SIZE runs the whole font
   * change synchronously on the worker thread, dialogs included, before the loop resumes.
   */
  private boolean handleAction(ViewerAction actionCode) {

    boolean loop = true;

    switch (actionCode) {

      case PAUSE:
        resume();
        loop = false;
        break;

      case RESUME:
        pause();
        loop = false;
        break;

      case MENUSELECTED:
        try {
          viewManager.onMenuItemSelected(viewManager.getPendingAction().getTouchId(), getBookmarkManager());
        } catch (CodedException e) {
          e.printStackTrace();
        }
        loop = true;
        break;

      case EXIT_CONFIRMATION:
        viewManager.showFinishConfirmDialog();
        loop = true;
        break;

      case CHANGE_FONT_SIZE:
        changeFontSize(viewManager.getPendingAction().getHotspotIndex());
        loop = false;
        break;

      case EXIT:
        // Earlier jump targets are cleared first, so only this exit's post action decides what
        // hasJumpPending, getNextContentsName and getJumpUrl report afterwards.
        ViewerState.PostAction postAction = viewManager.getPendingAction().getPostAction();
        nextContentsName = null;
        jumpUrl = null;
        jumpPending = false;
        if (postAction != null) {
          switch (postAction) {
          case NEXTBOOK:
            jumpPending = true;
            nextContentsName = viewManager.getPendingAction().getBookPath();
            break;
          case URL_JUMP:
            jumpPending = true;
            jumpUrl = viewManager.getPendingAction().getUrl();
            break;
          default:
            break;
          }
        }
        exitRequested = true;
        loop = false;
        break;

      default:
        loop = true;
        break;
    }

    // In the paused state, drawing is skipped whatever the action was, after a 40 ms sleep inside
    // isPausedNow.
    if (isPausedNow() == true) {
      loop = false;
    }

    return loop;
  }

  /**
   * Runs once, at the end of run. It stores an auto bookmark with page -1 and the current font
   * size only when a size was actually chosen, then releases the superclass state, marks the
   * controller finished and may finish the activity.
   */
  @Override
  void release() {

    if (deleteAutoBookmarkOnFinish) {

      if (faceData != null && bookmarkManager != null && fontSizeChosen) {

        String fontSize = getFontSize();
        if (fontSize != null) {
          try {
            bookmarkManager
                .setAutoPageBookmark(faceData.getPath(), -1, fontSize);

            enabled = false;
            deleteAutoBookmarkOnFinish = false;

          } catch (Exception e) {
            LogUtil.logException("BSHyContrller exit", e);
          }
        }
      }
    }

    super.release();

    workerThread = null;
    finished = true;
    LogUtil.logMessage(LogLevel.Verbose, "BS", "BSHyController exit:" + finished);

    // requestStop clears this flag so the worker can stop without closing the activity.
    if (finishActivityOnExit) {
      if (activity != null) {
        activity.finish();
      }
    }

    activity = null;
  }

  @Override
  void resume() {
    super.resume();
    paused = true;
  }

  @Override
  void pause() {
    super.pause();
    paused = false;
    updateDisplay();
  }

  /**
   * Sleeps 40 ms when paused and then reads the volatile field again, so a change made during the
   * sleep is what gets returned.
   */
  private boolean isPausedNow() {
    boolean isPaused = paused;
    if (isPaused) {
      pauseBriefly();
    }
    return paused;
  }

  /**
   * Linear search of downloadErrorCodes by getCode(); null is never retryable.
   */
  private static boolean isRetryable(ErrorCode error) {
    if (error == null) {
      return false;
    }

    boolean retryable = false;
    int code = error.getCode();

    for (Integer downloaderCode : downloadErrorCodes) {
      if (downloaderCode.intValue() == code) {
        retryable = true;
        break;
      }
    }

    return retryable;
  }

  /**
   * Two-phase load. The first request carries FONT_ALLOW and may end with only a scalable face
   * description, in which case getFaceData() is still null. A font size is then chosen and the
   * face is requested again with FONT_SIZE set. The resulting Document takes the scalable face
   * GUID as its bookmark key (setTitle, read back by getPath).
   */
  private Document loadFaceData() throws CodedException {

    Document face = null;

    pageLoader.setParameter(Params.FONT_ALLOW, Params.FONT_ALLOW_VALUE);
    ErrorCode error = waitForFaceData(true);

    if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      throw new CodedException(error);
    }

    // Reached only when the first wait returned SUCCESS.
    pageLoader.setDestination(Params.FONT_ALLOW);

    face = getFaceData();

    if (face == null) {
      String fontSize = selectFontSize();
      if (fontSize == null) {
        // A recorded lastError is preferred over the generic STARTUP_FONT_SIZE_NOT_FIND.
        ErrorCode cause = (lastError == null || lastError == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS)
            ? jp.co.telteno.android.bsreader.core.error.code.ErrorCode.STARTUP_FONT_SIZE_NOT_FIND : lastError;
        throw new CodedException(cause);
      }

      pageLoader.setParameter(Params.FONT_SIZE, fontSize);
      error = waitForFaceData(false);
      if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
        throw new CodedException(error);
      }

      face = getFaceData();
      if (face != null) {
        // The face is retitled with the scalable GUID, so the bookmark calls that use the face's
        // path share a key with selectFontSize and changeFontSize.
        face.setTitle(scalableFace.getGuid());
      }
    }

    return face;
  }

  /**
   * Takes one action from viewManager, lets handleAction run it, and draws only when handleAction
   * returns true and a pageTurner exists. The pending action is flushed whether or not drawing
   * happened; a null state is logged and treated as SUCCESS.
   */
  private ErrorCode processAction() {
    ErrorCode error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
    ViewerState state = viewManager.getNextAction();

    if (state == null) {
      LogUtil.logMessage(LogLevel.Error, "BSHyController ", "mainLoop:actioncode NULL");
      return error;
    }

    ViewerAction actionCode = state.getAction();

    // The log line is written only when the action differs from the previous one, so a repeated
    // action is logged once.
    if (actionCode != lastActionCode) {
      LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyController actionCode:" + actionCode.toString());
    }
    lastActionCode = actionCode;

    if (handleAction(actionCode) == true) {
      if (pageTurner != null) {
        error = pageTurner.draw(state, getHolder());
      }
    }
    viewManager.flushPendingAction();
    return error;
  }

  /**
   * Forwards a UI event to viewManager. A CodedException is logged and does not reach the caller.
   */
  private void dispatchUiEvent(VirtualKeyCode code, Object[] args) {
    if (viewManager != null) {
      try {
        viewManager.onLifecycleEvent(code, args);
      } catch (CodedException e) {
        LogUtil.logException("onUIActivityEvent", e);
      }
    }
  }

  /**
   * Shown before initialize and again after each accepted reconnect during the face wait.
   */
  private void showStartUpDialog() {
    Resources rs = activity.getResources();
    String title = rs.getString(R.string.dialog_app_start_up_title);
    String msg = rs.getString(R.string.dialog_app_start_up);
    viewManager.showErrorDialog(title, msg);
  }

  private void showFontChangingDialog() {
    Resources rs = activity.getResources();
    String title = rs.getString(R.string.dialog_font_changing_title);
    String msg = rs.getString(R.string.dialog_font_changing);
    viewManager.showErrorDialog(title, msg);
  }

  /**
   * A fixed 40 ms sleep used by every polling loop here. An interrupt is logged and the caller
   * keeps polling.
   */
  public static void pauseBriefly() {
    try {
      Thread.sleep(40L);
    } catch (InterruptedException e) {
      LogUtil.logException("BSHyController ", e);
    }
  }

  /**
   * Polls every 40 ms until a Document is available or, when allow is true, until a scalable face
   * description has arrived through onScalableReadEnd. A retryable lastError offers a reconnect.
   * Accepting clears lastError and revalidates pageLoader before polling again. When
   * viewManager.isReady() reports true, the wait stops with START_UP_CANCEL_CONTROLLER.
   */
  private ErrorCode waitForFaceData(boolean allow) {
    ErrorCode error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
    // A bad loader state fails immediately, before any polling.
    error = pageLoader.getStatus();
    if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
      return error;
    }

    do {
      Document face = getFaceData();

      // A real Document always ends the wait. On the first phase, allow also ends it once
      // scalableFace is set.
      if (!((face instanceof Document) || (allow && scalableFace != null))) {
      } else {
        break;
      }

      if (lastError != null) {
        if (isRetryable(lastError)) {
          viewManager.dismissDialogs();

          int style = viewManager.showReconnectDialog(lastError);
          if (style == DialogInterface.BUTTON_POSITIVE) {

            showStartUpDialog();

            lastError = null;
            error = pageLoader.getStatus();
            if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
              return error;
            }
          }
        }

        // When lastError is still set (it was not retryable, or the reconnect was declined), the
        // wait ends with the latest pageLoader.getStatus() value. lastError stays set for
        // loadFaceData to read.
        if (lastError != null) {
          return error;
        }
      }

      if (viewManager.isReady()) {
        error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.START_UP_CANCEL_CONTROLLER;
        break;
      }

      pauseBriefly();

    }while (true);

    return error;
  }

  /**
   * Loads one page into the given loader, returning true on SUCCESS or a null result. A retryable
   * error repeats the load for as long as the user accepts reconnect. A download cancel returns
   * false silently, and any other error shows finish-or-continue and returns false.
   */
  private boolean downloadPage(int pageNo, PageLoader loader) {
    ErrorCode error;
    boolean ok = false;
    do {
      error = loader.loadPage(pageNo, viewManager);

      if (error == null || error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
        ok = true;
        break;
      }

      viewManager.dismissDialogs();
      if (isRetryable(error) == true) {
        int style = viewManager.showReconnectDialog(error);
        if (style == DialogInterface.BUTTON_POSITIVE) {
          showFontChangingDialog();
        } else {
          break;
        }
      } else if (error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.CANCEL_DOWNLOADER) {
        break;
      } else {
        viewManager.showFinishOrContinueDialog(error);
        break;
      }
    } while (true);

    return ok;
  }

  /**
   * Asks the server where the current page and the first two manual bookmarks land under the new
   * size. bookmarkPageNos must have at least two entries. Null means give up: the request could
   * not start, viewManager.isReady() cancelled it, the reconnect or retry dialog was declined, or
   * the request failed.
   */
  private BookInfoFetcher requestTrialPages(String oldFontSize, String newFontSize, Map<String, Object> params,
      int pageNo, int[] bookmarkPageNos) {
    boolean ok = false;
    BookInfoFetcher fetcher = new BookInfoFetcher();
    do {
      ok = fetcher.fetch(this.cgiUrl, this.cpId, params, oldFontSize, newFontSize, pageNo, bookmarkPageNos[0],
          bookmarkPageNos[1]);

      if (!ok) {
        viewManager.dismissDialogs();
        viewManager.showFinishOrContinueDialog(jp.co.telteno.android.bsreader.core.error.code.ErrorCode.LORAZEPAM_REQUEST_FAILED);
        return null;
      }

      while (fetcher.isRequesting()) {
        if (viewManager.isReady()) {
          viewManager.dismissDialogs();
          fetcher = null;
          break;
        }
      }

      if (fetcher == null) {
        break;
      }

      if (fetcher.isComplete()) {
        viewManager.dismissDialogs();

        // In the isFinished case the reconnect dialog is shown, and accepting it sends the whole
        // request again through the outer loop.
        if (fetcher.isFinished()) {
          ErrorCode error = toNetworkErrorCode(fetcher.getStatus());
          if (viewManager.showReconnectDialog(error) != DialogInterface.BUTTON_POSITIVE) {
            fetcher = null;
            break;
          }
          showFontChangingDialog();
          continue;
        }

        else if (fetcher.isFailed()) {
          ErrorCode error = toNetworkErrorCode(fetcher.getStatus());
          viewManager.showFinishOrContinueDialog(error);
          fetcher = null;
          break;
        }

        else {
          // The result code from getDataCount becomes an ErrorCode through toErrorStatus.
          // Accepting the retry dialog keeps the fetcher and its pages, while declining it
          // abandons the change.
          ErrorCode error = toErrorStatus(fetcher.getDataCount());
          if (viewManager.showRetryDialog(error) == DialogInterface.BUTTON_POSITIVE) {
            break;
          } else {
            fetcher = null;
            break;
          }
        }
      } else {
        break;
      }
    }while (true);

    return fetcher;
  }

  /**
   * Sets the FONT_SIZE header on the new loader and loads its face. A retryable error repeats the
   * load after an accepted reconnect, and any other error shows finish-or-continue and returns
   * false.
   */
  private boolean downloadFontPages(String newFontSize, PageLoader loader) {
    ErrorCode error;
    loader.setRequestHeader(Params.FONT_SIZE, newFontSize);

    boolean ok = true;
    do {
      error = loader.loadFace(viewManager);

      if (!(error == null || error == jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS)) {
        viewManager.dismissDialogs();
        if (isRetryable(error) == true) {
          if (viewManager.showReconnectDialog(error) == DialogInterface.BUTTON_POSITIVE) {
            showFontChangingDialog();
          } else {
            ok = false;
            break;
          }
        } else {
          viewManager.showFinishOrContinueDialog(error);
          ok = false;
          break;
        }
      } else {
        break;
      }
    }while (true);

    return ok;
  }

  /**
   * Every early return in changeFontSize ends here, leaving the old loader state in place.
   */
  private void dismissFontDialog() {
    pageLoader.verify();
  }

  /**
   * The order matters. faceData and the downloader are switched before the page is set, and the
   * old pageTurner is deactivated before it is replaced by a new one built on the new data. The
   * pageLoader session brackets the whole swap.
   */
  private void applyFontSize(int sizeIndex, PageLoader loader) {

    pageLoader.release();

    faceData = loader.getFaceData();
    currentFontSizeIndex = sizeIndex;

    // The new loader's downloader replaces the old one before setCurrentPage, so the page is set
    // against the new data.
    loader.getDownloader().submit(this);
    pageLoader.setDownloader(loader.getDownloader());

    setCurrentPage(loader.getCurrentPage(), -1);

    pageTurner.setVisible(false);

    pageTurner = new ViewerController(activity, this);
    pageTurner.getState();

    pageLoader.checkResult();
  }

  /**
   * Reports the next-story availability found at startup.
   */
  @Override
  public boolean isInteractive() {
    return nextContentsAvailable;
  }

  public void refreshView() {
    DeviceUtil.applySettings(activity);
  }

  public boolean isExited() {
    return finished;
  }

  public boolean hasJumpPending() {
    return jumpPending;
  }

  /**
   * Delegates to pageTurner.onKey; before a pageTurner exists every page counts as readable.
   */
  @Override
  public boolean canReadPage(int pageNo) throws CodedException {
    if (pageTurner != null) {
      return pageTurner.onKey(pageNo);
    }
    return true;
  }

  /**
   * Shows a toast for two message types. The startup message appears only when the face reports
   * isClosed(). The mode change message appears only while display mode is on, picks the frame or
   * page string, goes to the bottom, and uses duration 0 instead of 1.
   */
  @Override
  public void setCallback(MessageType type) {
    String message = null;
    int duration = 1;
    int gravity = Gravity.CENTER;
    switch (type) {
      case STRATUP_MESSAGE:
        Document face = getFaceData();
        if (face != null && face.isClosed()) {
          message = getResources().getString(R.string.toast_start_up_message);
        }
        break;

      case MODE_CHANGE:

        if (viewManager.isDispModeOn() == true) {

          if (getViewMode() == ViewModeType.FRAME) {
            message = getResources().getString(R.string.toast_mode_change_koma);
          } else {
            message = getResources().getString(R.string.toast_mode_change_page);
          }

          gravity = Gravity.BOTTOM;
          duration = 0;
        }
        break;
      default:
        break;
    }

    if (message != null) {
      DialogUtil2.showToastWithGravity(activity, message, duration, gravity, 0, 0);
    }
  }

  /**
   * Stops the worker loop without finishing the activity and clears lastError, so waitForFaceData
   * does not act on an old error.
   */
  public void requestStop() {
    paused = true;
    exitRequested = true;
    finishActivityOnExit = false;
    lastError = null;
  }

  public void redraw(VirtualKeyCode code) {
    dispatchUiEvent(code, null);
  }

  @Override
  public int getCurrentFontSizeIndex() {
    return currentFontSizeIndex;
  }

  /**
   * Returns -1 outside FRAME view mode.
   */
  @Override
  public int getCurrentPageFrame() {
    if (getViewMode() == ViewModeType.FRAME) {
      return super.getCurrentPageFrame();
    }
    return -1;
  }

  /**
   * Reads the size at currentFontSizeIndex, or returns null before any scalable face has arrived.
   */
  @Override
  public String getFontSize() {

    if (scalableFace != null) {
      return scalableFace.getAvailableSize(currentFontSizeIndex);
    }
    return null;
  }

  @Override
  public int getFontSizeCount() {

    if (scalableFace != null) {
      return scalableFace.getSizeCount();
    }
    return 0;
  }

  public String getJumpUrl() {
    return jumpUrl;
  }

  /**
   * Returns the next story only while the searcher is idle, and null otherwise.
   */
  @Override
  public Object getNextContents() {
    Object ret = null;
    if (nextContentsSearcher != null && nextContentsSearcher.isConnecting() == false) {

      ret = nextContentsSearcher.getNextStory();
    }
    return ret;
  }

  public String getNextContentsName() {
    return nextContentsName;
  }

  public FaceInfo getScalableFace() {
    return scalableFace;
  }

  @Override
  public void refresh() {
    if (nextContentsSearcher != null) {
      nextContentsSearcher.cancel();
    }
  }

  public void dispatchIntentEvent(VirtualKeyCode code, Integer requestCode, Integer resultCode, Intent intent) {
    dispatchUiEvent(code, new Object[] {requestCode, resultCode, intent});
  }

  @Override
  public boolean openUri(Uri uri) {
    return viewManager.showUrlConfirmDialog(uri);
  }

  public void dispatchEvent(VirtualKeyCode code, Object event) {
    dispatchUiEvent(code, new Object[] {event});
  }

  /**
   * Returns false when there is no viewManager or dispatch throws.
   */
  public boolean handleKey(KeyEvent event) {

    boolean consumed = false;
    if (viewManager != null) {
      try {
        consumed = viewManager.dispatchKey(event);
      } catch (CodedException e) {
        LogUtil.logException("onUIdispatchKeyEvent", e);
      }
    }

    return consumed;
  }

  public boolean handleTouch(MotionEvent event) {

    boolean consumed = false;
    if (viewManager != null) {
      try {
        consumed = viewManager.dispatchTouch(event);
      } catch (CodedException e) {
        LogUtil.logException("onUITouchEvent", e);
      }
    }

    return consumed;
  }

  /**
   * The jump runs on the UI thread, with width and height passed as the first two jumpToPage
   * arguments.
   */
  @Override
  public void setFrameSize(int width, int height) {
    final int frameWidth = width;
    final int frameHeight = height;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          viewManager.jumpToPage(frameWidth, frameHeight, true);
        } catch (CodedException e) {
          LogUtil.logException("JumpToPage", e);
        }
      }
    });
  }

  @Override
  public void showMessage(MessageType type, String message) {
    if (message != null) {
      if (type == MessageType.DEBUG) {
        DialogUtil2.showToastStub(activity, message, 1);
      } else {
        DialogUtil2.showToast(activity, message, 1);
      }
    }
  }

  @Override
  public boolean isRightToLeft() {
    if (nextContentsSearcher != null) {
      return nextContentsSearcher.isConnecting();
    }
    return false;
  }

  /**
   * A thread is started only while workerThread is null, and release sets it back to null.
   * exitRequested is set first, so run enters its loop only after initialize succeeds.
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {

    LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyController surfaceCreated:" + this.hashCode());
    if (workerThread == null) {

      if (activity != null) {
        DialogUtil2.resumeDialogs(activity);
      }
      exitRequested = true;
      workerThread = new Thread(this);
      workerThread.start();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    super.surfaceChanged(holder, format, width, height);
    redraw(VirtualKeyCode.REDRAW);
  }

  /**
   * Refreshes the view unless both dimensions are negative.
   */
  @Override
  public void setDisplaySize(int w, int h) {
    if (w >= 0 || h >= 0) {
      refreshView();
    }
  }

  /**
   * Stores the face info even on failure. A non-success error goes into lastError, which
   * waitForFaceData and loadFaceData read.
   */
  @Override
  public ErrorCode onScalableReadEnd(ErrorCode error, FaceInfo info, String baseUrl) {

  LogUtil.logMessage(LogLevel.Debug, "BS", "BSHyController  onFaceReadEnd");
  scalableFace = info;

  if (error != jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS) {
    jp.co.telteno.android.bsreader.core.error.code.ErrorCode.reportError(LogLevel.Error, error, new Throwable().getStackTrace());
    lastError = error;
  }
  return error;
  }

  @Override
  public void stop() {
      try {
        if (false) {
          throw (CodedException) null;
        }
        viewManager.showAppEndDialog();
      } catch (CodedException e) {
        LogUtil.logException("ERROR_ SHOW STORY END DIALOG", e);
      }
    }

  /**
   * Translates the page to a file number. A page that has no file number counts as loaded.
   */
  @Override
  public boolean isFrameLoaded(int pageNo) {
    int fileNo = toPageFileNo(pageNo);
    if (fileNo < 0) {
      return true;
    }
    return super.isFrameLoaded(fileNo);
  }

  /**
   * Translates every page to its file number and drops pages that have none before prefetching.
   */
  @Override
  public void prefetchPages(List<Integer> pageNos) {
    if (pageNos == null) {
      return;
    }

    List<Integer> files = new ArrayList<Integer>();

    for (Integer page : pageNos) {
      int fileNo = toPageFileNo(page);
      if (fileNo >= 0) {
        files.add(Integer.valueOf(fileNo));
      }
    }
    super.prefetchPages(files);
  }

  /**
   * Returns null for a page that has no file number.
   */
  @Override
  public Page getPageData(int pageNo) {
    int fileNo = toPageFileNo(pageNo);
    if (fileNo < 0) {
      return null;
    }
    return super.getPageData(fileNo);
  }

  /**
   * Looks up the file number in the Document offsets. With offsets 4, 5 and 7, page 1 gives 5,
   * while page 3, a negative page or a missing Document gives -1, and a debug toast is shown.
   */
  private Integer toPageFileNo(Integer srcPageNo) {

    int pageNo = -1;
    Document doc = getFaceData();
    if (doc != null) {
      if (srcPageNo < 0) {
        pageNo = -1;
      } else {
        List<Integer> pageNos = doc.getOffsets();
        if (pageNos != null) {
          if (pageNos.size() > srcPageNo) {
            pageNo = pageNos.get(srcPageNo).intValue();
          }
        }
      }
    }

    if (pageNo < 0) {
      showMessage(MessageType.DEBUG, "ERROR:\ngetPageFileNo\nValue is invalid");
    }
    return pageNo;
  }

  /**
   * Reports fontSizeChosen.
   */
  @Override
  public boolean hasPendingDownloads() {
    return fontSizeChosen;
  }

  /**
   * Starts a next-story search with the cached identifiers, only when the searcher exists and is
   * idle.
   */
  @Override
  public void clearCache() {

    if (nextContentsSearcher != null && nextContentsSearcher.isConnecting() == false) {

      nextContentsSearcher.searchNextStory(
          Settings.URL_NEXT,
          cpId,
          contentsName,
          xId,
          aId);
    }
  }

  /**
   * Unlike isFrameLoaded, a page that has no file number counts as not loaded here.
   */
  @Override
  public boolean isPageLoaded(int pageNo) {
    int page = toPageFileNo(pageNo);
    if (page < 0) {
      return false;
    }

    return super.isPageLoaded(page);
  }

  /**
   * Switches the book to another font size while keeping the reading position and bookmarks. It
   * converts the current page and up to two manual bookmarks with valueAt, asks the server for
   * their new pages, and downloads the new face and the target page. It rewrites the bookmarks and
   * only then swaps in the new loader. Every failure returns before applyFontSize, so faceData and
   * pageTurner stay as they were.
   */
  public void changeFontSize(final int sizeIndex) {

    if (sizeIndex == this.currentFontSizeIndex) {
      return;
    }
    showFontChangingDialog();

    // The current loading is stopped before its params are reused for the new loader.
    pageLoader.cancel();
    pageLoader.getLastResult();

    String current = scalableFace.getAvailableSize(currentFontSizeIndex);
    String font = scalableFace.getAvailableSize(sizeIndex);

    String guid = scalableFace.getGuid();

    Document doc = getFaceData();

    Map<String, Object> params = pageLoader.getParams();
    // Both font keys are removed from the map that getParams returns; the new loader gets
    // FONT_SIZE as a header in downloadFontPages.
    params.remove(Params.FONT_SIZE);
    params.remove(Params.FONT_ALLOW);
    String url = pageLoader.getBaseUrl();

    int displayPageNo = doc.valueAt(getCurrentPage());

    // A value of -1 marks a missing bookmark, and records after the second one are ignored.
    int[] manuals = {-1, -1};
    int[] manualIds = {-1, -1};

    try {
      List<BookmarkRecord> records = this.bookmarkManager.getManualBookmarks(guid);

      for (int i = 0, length = records.size(); i < length && i < manuals.length; i++) {
        BookmarkRecord record = records.get(i);
        if (record != null) {
          manuals[i] = doc.valueAt(record.getPageNo());
          manualIds[i] = record.getBookmarkId();
        }
      }
    } catch (CodedException e) {
      e.printStackTrace();
      viewManager.dismissDialogs();
      viewManager.showFinishOrContinueDialog(e.getErrorCode());
      dismissFontDialog();
      return;
    }

    BookInfoFetcher fetcher = requestTrialPages(current, font, params, displayPageNo, manuals);
    if (fetcher == null) {
      dismissFontDialog();
      return;
    }
    int newUserNo = fetcher.getDataPage();
    int newManual1No = fetcher.getBookmark1Page();
    int newManual2No = fetcher.getBookmark2Page();

    PageLoader loader = new PageLoader(this, url, params);

    if (!downloadFontPages(font, loader)) {
      dismissFontDialog();
      return;
    }

    Document newDoc = loader.getFaceData();

    int length = newDoc.getLength();
    int newDPNo = newUserNo;
    // Server pages outside the new length fall back: the display page to 0 and bookmarks to -1.
    // For example, with a length of 120, a returned page of 130 becomes 0, while 50 becomes
    // mapIndex(50).
    newDPNo = (newDPNo >= 0 && newDPNo < length) ? (newDoc.mapIndex(newDPNo)) : (0);

    int newM1No = newManual1No;
    newM1No = (newM1No >= 0 && newM1No < length) ? (newDoc.mapIndex(newM1No)) : (-1);

    int newM2No = newManual2No;
    newM2No = (newM2No >= 0 && newM2No < length) ? (newDoc.mapIndex(newM2No)) : (-1);

    // The page loaded is the server's unmapped page number.
    if (!downloadPage(newUserNo, loader)) {
      dismissFontDialog();
      return;
    }

    try {
      // The auto bookmark stores the mapped page and the new size under the scalable GUID.
      bookmarkManager.setAutoPageBookmark(guid, newDPNo, font);
    } catch (CodedException e) {
      e.printStackTrace();
      viewManager.dismissDialogs();
      viewManager.showFinishOrContinueDialog(e.getErrorCode());
      dismissFontDialog();
      return;
    }

    try {
      bookmarkManager.setManualPageBookmark(manualIds[0], guid, newM1No, font);
    } catch (CodedException e) {
      e.printStackTrace();
      viewManager.dismissDialogs();
      viewManager.showFinishOrContinueDialog(e.getErrorCode());
      dismissFontDialog();
      return;
    }
    try {
      bookmarkManager.setManualPageBookmark(manualIds[1], guid, newM2No, font);
    } catch (CodedException e) {
      e.printStackTrace();
      viewManager.dismissDialogs();
      viewManager.showFinishOrContinueDialog(e.getErrorCode());
      dismissFontDialog();
      return;
    }
    applyFontSize(sizeIndex, loader);

    viewManager.clearPageLists();
    viewManager.dismissDialogs();

    refreshView();
  }

  /**
   * Keys stored in pageLoader and sent as request headers during face loading.
   */
  protected static class Params {
    public static final String FONT_SIZE = "font_size";
    public static final String FONT_ALLOW = "font_allow";
    public static final String FONT_ALLOW_VALUE = "allow";
  }

  /**
   * USE_SSL is the only ssl value that turns SSL on in createCpInfoRequest, and URL_NEXT is the
   * path passed to searchNextStory.
   */
  public static class Settings {
    public static final String USE_SSL = "1";
    public static final String URL_NEXT = "r0004/nextsearch.php";
  }

  /**
   * Keys that the constructor and the two factory methods read from the params map.
   */
  protected static class AuthParams {
    public static final String CPID = "cpid";
    public static final String NAME = "name";
    public static final String KEY = "key";
    public static final String AUTHURL = "vu";

    public static final String CGIURL = "cgi";
    public static final String AID = "aid";
    public static final String XID = "xid";
    public static final String YID = "yid";
    public static final String TYPE = "type";

    public static final String TRIAL = "trial";
    public static final String SSL = "ssl";
  }

  // result codes returned by the font change position request
  private static class LorazepamCode {
    /**
     * The only code besides 12000 to 12031 that toErrorStatus does not turn into an error.
     */
    public static final int BS_LORAZEPAM_SUCCESS = 1000;
    public static final int BROMAZEPAM_FATAL_ERROR = 30;

    public static final int BS_CODE_NOT_INTEGER = 1;
    public static final int BS_CODE_NOT_SET = 2;
    public static final int BS_CODE_TAG_NOT_FIND = 3;
    public static final int BS_CONTENT_VALUE_NOT_INTEGER = 4;
    public static final int BS_CONTENT_VALUE_NOT_SET = 5;
    public static final int BS_CONTENT_TAG_NOT_FIND = 6;
    public static final int BS_PARENT_TAG_NULL = 7;
  }
}
