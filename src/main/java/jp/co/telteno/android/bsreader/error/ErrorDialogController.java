/*
 * Drives an error or retry dialog shown through BookView. prepare() or handleError() fill in
 * state, title and message. retry() then pushes a process onto the host, polls every 40 ms until
 * the host stops updating, reads the DialogManager result and pops the process. State 6, used for
 * errors, adds a second wait on the host's process-done flag. The calling thread sleeps through
 * all of these waits.
 */
package jp.co.telteno.android.bsreader.error;

import jp.co.telteno.android.bsreader.dialog.DialogManager;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SolutionOption;
import jp.co.telteno.android.bsreader.view.BookView;

public class ErrorDialogController implements HeaderTables {
	private BookView host = null;
	private int state = 0;
	private String title = null;
	private String message = null;
	private String[] options = null;
	
	private void invalidateView() {
		host.invalidateView();
	}
	
	public ErrorDialogController(BookView host) {
		this.host = host;
	}
	public boolean prepare() {
		// prepare() leaves message as it was set earlier, which is null until handleError() runs.
		state = 5;
		
		if (BookView.getSulutionOption() != SolutionOption.SOFTBANK_DL) {
			title = ErrorMessages.getMessage(ErrorCode.RETRYCANCEL_TITLESTR);
		} else {
			int code = ErrorCode.RETRYEND_TITLESTR.getCode();
			// %03d pads the code to three digits, so 101 stays "101" and 7 becomes "007".
			title = ErrorMessages.getMessage(ErrorCode.ERROR_TITLE).replace("%s", String.format("%03d", code));
		}
		options = ErrorMessages.getMessages(ErrorCode.RETRYCANCEL_OPTSTR);
		// Returns true unless the dialog result is 1.
		return (retry() != 1);
	}
	public void show() {
		host.setDialogMessageBox(true);
		host.setDialogInfo(state, title, message, options);
	}
	public void waitForClose() {
		host.setUpdate(true);
		invalidateView();
		try {
			// An interruption ends the wait silently.
			while(host.isUpdating()) {
				Thread.sleep(40L);
				Thread.yield();
			}				
		} catch (InterruptedException e) {
		}
	}
	public void dismiss() {
		host.popProcess();
	}
	
	public void handleError(StoryException e) {
		state = 6;
		if (BookView.getSulutionOption() == SolutionOption.AU_DL) {
			title = ErrorMessages.getMessage(ErrorCode.ERROR_TITLE);					
		} else if (BookView.getSulutionOption() == SolutionOption.SOFTBANK_DL) {
			title = ErrorMessages.getMessage(ErrorCode.ERROR_TITLE).replace("%s", String.format("%03d", e.getCode()));
		} else {
			// Other solution options append the raw code, so "Error" and 17 give "Error17".
			title = ErrorMessages.getMessage(ErrorCode.ERROR_TITLE) + e.getCode();
		}
		message = e.getMessage();
		retry();
	}
	
	/**
	 * pushProcess runs before the waits and dismiss() pops after the result is read, which keeps
	 * the host's process stack balanced.
	 */
	public int retry() {
	    setProgress(2);
	    waitForClose();
		if(state == 6) {
			try {
				// Marks the process just below the stack pointer as done, then waits until the
				// flag is cleared, forcing redraws while the host is updating.
				host.setProcessDone(host.getProcSP() - 1, true);
				while(host.isProcessDone(host.getProcSP() - 1)) {
					if (!host.isUpdating()) {
						if(!host.isProcessDone(host.getProcSP() - 1)) {
							host.setUpdate(false);
							break;
						}
					} else {
					    //画面を強制更新
						invalidateView();
					}
					//終了待ち.
					Thread.sleep(40L);
				}
			} catch (InterruptedException e1) {
				//Silently ignore Exception.
			}
		}
		int res = DialogManager.getResult();
		dismiss();
		return res;
	}
	public void setProgress(int p) {
		host.pushProcess(p);
	}
	public void showToast() {
		if ( host != null ) {
			String toast = ErrorMessages.getMessage(ErrorCode.TOAST_DL_ERROR);
			host.postPendingUrl(toast);
		}
	}
}
