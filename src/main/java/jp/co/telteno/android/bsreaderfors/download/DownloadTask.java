package jp.co.telteno.android.bsreaderfors.download;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.CpConnection;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.ErrorMessages;
import jp.co.telteno.android.bsreader.error.StoryException;
import jp.co.telteno.android.bsreader.view.BookView;

/**
 * Runs downloads and waits for their results.
 *
 */
public class DownloadTask implements HeaderTables
{
	/** 読み込み結果. */
	private boolean completed;
	/** 実行中のVIEW. */
	private BookView viewer = null;
	/** ダウンロード状態. */
	private PageDownloader state = null;

	/**
	 * コンストラクタ.
	 * @param view BOOKVIEW
	 * @param downloader PageDownloader
	 */
	public DownloadTask(final BookView view, final PageDownloader downloader)
	{
		viewer = view;
		state = downloader;
	}

	/**
	 * ダウンロードを直接実行する.
	 * @param page_index 有効なページ番号とする
	 * @param pos URL
	 * @param flags モード
	 * @return true false
	 */
	private boolean tryLoad(final int page_index, final String pos, final int flags)
	{
		// Bit 1 of flags stops any running download and forces a fresh fetch that skips the cache;
		// otherwise a cached page is reused. A null pos returns false without showing an error.
		boolean result = false;
		if (pos != null)
		{
			if ((flags & 1) != 0)
			{
				//中断
				this.abort();
				result = this.downloadOrCache(page_index, pos, true);
			}
			else
			{
				result = this.download(page_index, pos);
			}
			if (!result)
			{
				viewer.errorDialogController.handleError(new StoryException(
						ErrorCode.ERRCODE_DL));
			}
		}
		// Cleared on every call, so run() only returns true when its wait loop sets it for this
		// download.
		completed = false;
		return result;
	}

	/**
	 * wait until load page.
	 * @return none zero フラグ or エラーコード(負の値)
	 */
	private int waitForResult()
	{
		int flags;
		try
		{
			// Polls every 40 ms and always sleeps at least once, even when the downloader is
			// already idle.
			do
			{
				Thread.sleep(40);
			}
			while (state.busy);
			flags = state.status;
		}
		catch (final InterruptedException ignored)
		{
			// An interrupt is reported like a failed connection, negated to match the sign
			// convention of status error codes.
			flags = -ErrorCode.ERRCODE_LOADCONNECT.getCode();
		}
		return flags;
	}

	/**
	 * stop downloading.
	 */
	public void abort()
	{
		if (state == null)
		{
			return;
		}
		// The download is paused and awaited before the resets below, so flush() does not run
		// while the downloader is still busy.
		if (state.busy)
		{	//中断処理
			state.pauseDownload();
			waitForResult();	//wait until pause downloading.
		}
		PageLoader.resetState();

		//ロードモードを解除
		PageLoader.resetPageIndex();
		//ダウンロード内部データをリセットする
		state.flush();
	}

	/**
	 * Download unless the page is cached.
	 * @param pageno ページ番号
	 * @param pos URL
	 * @return true if success
	 */
	public boolean download(final int pageno, final String pos)
	{
		return this.downloadOrCache(pageno, pos, false);
	}

	/**
	 * キャッシュを考慮したダウンロード.
	 * @param pageno ページ番号
	 * @param pos URL
	 * @param rev trueならキャッシュを確認しない
	 * @return true if success
	 */
	public boolean downloadOrCache(final int pageno, final String pos, final boolean rev)
	{
		if (pos == null)
		{
			return false;
		}

		// A cache hit sets status to 1, the value run() treats as success, without starting a
		// download.
		if (!rev && state.isPageCached(pageno))
		{	//キャッシュ取得済
			state.status = 1;
			return true;
		}
		else
		{	//ダウンロード
			return state.startDownload(pageno, pos, rev);
		}
	}

	/**
	 * 任意のページデータをロードする.
	 * @param page_index 任意のページ番号
	 * @param pos URL
	 * @param flags モード
	 * @return true if success
	 */
	public boolean execute(final int page_index, final String pos, final int flags)
	{
		return run(page_index, pos, flags);
	}

	/**
	 * Build url request string.
	 * @param fname file name
	 * @param pack number of package
	 * @param rev rev flag
	 * @return url.
	 */
	public String buildUrl(final String fname, final String pack, final boolean rev)
	{
		final String no_parameters = "keygen.php";
		final int np = fname.indexOf(no_parameters);
		// A name containing keygen.php is returned unchanged: no host, no query and no trailing
		// "&pos=".
		if (-1 != np)
		{
			return fname;
		}
		final String host = viewer.cpConnection.cgiPath;
		final StringBuilder url_tmpl = new StringBuilder(512);
		url_tmpl.append("file=");
		url_tmpl.append(fname);
		if (pack != null)
		{
			url_tmpl.append("&pack=");
			url_tmpl.append(pack);
		}
		url_tmpl.append("&rev=");
		url_tmpl.append(ByteReader.boolToInt(rev));

		//host
		final CpConnection dlg = viewer.cpConnection;
		String http = "http://";
		int ir;

		final int n0 = fname.indexOf("FASTBOOT");
		// https is used for FASTBOOT, face and prog files, or when useSsl is "1", and renc is then
		// always 0. Over http, renc is 0 only when bookData.isEnabled(4, 3) holds.
		final boolean nofname = (-1 == n0 && -1 == fname.indexOf("face") && -1 == fname.indexOf("prog"));
		if (nofname && !dlg.useSsl.equals("1"))
		{
			if (true == viewer.bookData.isAtLeast(4, 3))
			{
				ir = 0;
			}
			else
			{
				ir = 1;
			}
		}
		else
		{
			//FASTBOOT, face, prog またはSSL指定ならhttps
			http = "https://";
			ir = 0;
		}
		// Header values from the downloader overwrite the connection's codes and stay there for
		// later calls.
		if (state.getVuHeader() != null)
		{	//ダウンローダーの値で上書き
			dlg.vuCode = state.getVuHeader();
		}
		if (state.getKeyHeader() != null)
		{
			dlg.keyCode = state.getKeyHeader();
		}
		final String urlbase1;
		urlbase1 = http + host + "?name=" + dlg.contentName
			+ "&cpid=" + dlg.cpId
			+ "&vu=" + dlg.vuCode
			+ "&key=" + dlg.keyCode
			+ "&aid=" + dlg.appId
			+ "&xid=" + dlg.xId
			+ "&renc=" + String.valueOf(ir)
			+ "&" + url_tmpl.toString();
		// The result ends with "&pos=" so the caller can append the position. For example, fname
		// "a.bin" with a null pack gives "...&renc=1&file=a.bin&rev=<flag>&pos=".
		final String urlbase_api = urlbase1 + "&pos=";
		return urlbase_api;
	}

	/**
	 * ダウンロードを実行し、完了まで待つ.
	 * @param page_index ダウンロードページ
	 * @param pos URL
	 * @param flags モード
	 * @return true if success
	 */
	boolean run(final int page_index, final String pos, final int flags)
	{
		// Process 13 is pushed here and popped on every return path below.
		viewer.pushProcess(13);

		final boolean result = tryLoad(page_index, pos, flags);
		if (!result)
		{
			viewer.popProcess();
			return false;
		}

		viewer.setUpdate(true);
		viewer.invalidateView();

		// show process
		try
		{
			// The loop runs while the top process stays marked done. If that mark is cleared
			// elsewhere, the loop ends and completed stays false.
			viewer.setProcessDone(viewer.getProcSP() - 1, true);
			while (viewer.isProcessDone(viewer.getProcSP() - 1))
			{
				if (!state.busy)
				{	//完了
					final int fb = state.status;
					// Status 1 means success. Any other value is an error code negated.
					if (fb == 1)
					{
						viewer.waitUntilUpdated();
						completed = true;
					}
					else
					{
						final int flag = -fb; //エラーコード
						if (flag == ErrorCode.ERRCODE_LOADCONNECT.getCode())
						{
							// With bit 8 set the user is asked to retry. The state is reset, but
							// the loop still exits below, so this call returns false.
							if ((flags & 8) != 0)
							{
								//再試行の確認
								if (viewer.errorDialogController.prepare())
								{
									//REDO
									viewer.setUpdate(true);
									state.reset();
									PageLoader.resetState();
								}
							}
							else
							{
								// Bit 0x10 shows the connect error, but only when retry (bit 8) is
								// not requested.
								if ((flags & 0x10) != 0)
								{
									//error
									viewer.errorDialogController.showToast();
								}
							}
						}
						else if (flag == ErrorCode.ERRCODE_FILENOTHING.getCode()
							&& (flags & 0x100) != 0)
						{
							//ファイルなしを成功として扱う
							completed = true;
						}
						else
						{
							final String msg = errorMessage(flag);
							viewer.errorDialogController.handleError(
									new StoryException(flag, msg));
						}
					}
					// Any finished download, whether it succeeded or failed, ends the loop.
					break;
				}
				else if (viewer.isUpdating())
				{	//ダウンロード中の更新
					viewer.invalidateView();
				}

				// An interrupt ends the wait, and the result is whatever completed holds at that
				// point.
				Thread.sleep(40);
			} //ループ終了
		}
		catch (final InterruptedException ignored)
		{
			//中断された
		}

		this.reset();
		viewer.popProcess();

		return completed;
	}

	/**
	 * エラーメッセージを返す.
	 * @param errCode エラーコード
	 * @return メッセージ
	 */
	private String errorMessage(final int errCode)
	{
		String msg;
		msg = ErrorMessages.getMessageForCode(errCode);
		// The downloader's own server text replaces the table message only for SERVERERRMSG, and
		// only when that text is not null.
		if (errCode == ErrorCode.ERRCODE_SERVERERRMSG.getCode())
		{
			if (state.errorMessage != null)
			{
				msg = state.errorMessage;
			}
		}
		return msg;
	}

	/**
	 * 読み込み後の処理(何もしない).
	 *
	 */
	private void reset()
	{
	}
}
