/*
 * Drives page loading for a BookView as a polled state machine over PageDownloader and its
 * DownloadTask. getValue, seek and verify set the shared static state and pageIndex. Each advance
 * call then takes one step: pause the downloader (1), wait until it is idle and flush it (2),
 * request the page URL (3), wait for the result (4), and check the block cache (5/6), which leads
 * either to a retry or back to idle (0). Failures go through abortLoad to state 99. state,
 * pageIndex and session are static, so all instances share one load.
 */
package jp.co.telteno.android.bsreaderfors.download;

import jp.co.telteno.android.bsreader.cache.StreamController;
import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.error.ErrorCode;
import jp.co.telteno.android.bsreader.error.ErrorDialogController;
import jp.co.telteno.android.bsreader.view.BookView;

public class PageLoader extends StreamController implements HeaderTables
{
	private BookView viewer = null;
	private PageDownloader downloader = null;
	private DownloadTask pageSource = null;
	private ErrorDialogController errorDialogController = null;

	private boolean cancelled;
	private boolean finished;
	private static volatile int state;
	private int pageCount;
	private static int pageIndex;
	private boolean forceReload = false;
	private String sizeLabel = "100K";

	private boolean waiting;
	private static int session;

	public PageLoader(BookView view, PageDownloader pageDownloader)
	{
		viewer = view;
		downloader = pageDownloader;
		errorDialogController = view.errorDialogController;
		pageSource = new DownloadTask(view, pageDownloader);
		source = new FastBootData(pageSource, pageDownloader);
	}

	/**
	 * Returns false only when state 99 ends the load. Waiting steps return true without changing
	 * state, so callers keep polling.
	 */
	private boolean advance()
	{
		String requestUrl;
		int status = state;
		switch (status)
		{
			case 1:
				downloader.pauseDownload();
				status++;
				state = status;
				break;
			case 2:
				if (!downloader.busy)
				{
					downloader.flush();
					// +1で飛ばす
					status++;
					state = status;
				}
				else
				{
					return true;
				}
				break;
			case 3:
				requestUrl = ByteReader.buildFileName(session, pageIndex, viewer.pageNavigator);
				String dlUrl = pageSource.buildUrl(requestUrl, sizeLabel, forceReload);
				forceReload = false;
				// A refused request with downloader status 1 returns to state 2, which flushes and
				// retries. Status 3 ends the load as finished, and anything else aborts.
				if (pageSource.download(pageIndex, dlUrl) == false)
				{
					if (downloader.status == 1)
					{
						status = 2;
						state = status;
					}
					else if (downloader.status == 3)
					{
						downloader.flush();
						finished = true;
						state = 0;
						return true;
					}
					else
					{
						// ダウンロード要求ができない時
						abortLoad();
						return true;
					}
				}
				else
				{
					status++;
					state = status;
				}
				break;
			case 4:
				if (!downloader.busy)
				{
					// Status 1 moves on to the cache check in state 5. Status 3 means the page was
					// downloaded but not stored, so the load ends.
					if (downloader.status == 1)
					{
						waiting = false;
						state = ++status;
					}
					else if (downloader.status == 3)
					{
						downloader.flush();
						waiting = false;
						finished = true;
						state = 0;
						return true;
					}
					else
					{
						// ダウンロード状況が不正な時
						abortLoad();
						return true;
					}
				}
				else
				{
					return true;
				}
				break;
			case 5:
			case 6:
				if (!downloader.isPageCached(pageIndex))
				{
					// ページファイルが無い時は、ダウンロードが必要
					state = 3;
				}
				else
				{
					// ページファイルがあるので、終了し、ページ表示へ
					state = 0;
				}
				downloader.flush();
				return true;
			// Entered via abortLoad, which clears waiting. With waiting false the load finishes
			// and false is returned; otherwise the downloader is reset and state 4 waits again.
			case 99:
				if (!waiting)
				{
					finished = true;
					state = 0;
					return false;
				}
				downloader.reset();
				state = 4;
				break;
			default:
				break;
		}
		return true;
	}

	private int findUnreadPage(int page)
	{
		for (int i = page; i < pageCount; i++)
		{
			if (!downloader.isPageCached(i))
			{
				return i;
			}
		}
		// 無い時
		return -1;
	}

	public static void resetPageIndex()
	{
		pageIndex = 0;
	}

	public static void resetState()
	{
		state = 0;
	}

	/**
	 * Runs only when idle and not finished, cancelled or waiting. It picks the first uncached page
	 * from page onward and jumps straight to state 3, and forceReload is set when that page lies
	 * before pageIndex (for example pageIndex 5 with the first gap at 2).
	 */
	private void requestPage(int page)
	{
		if (state != 0 || finished || cancelled || waiting)
		{
			return;
		}

		int index = findUnreadPage(page);
		if (index != -1)
		{
			forceReload = index >= pageIndex ? false : true;
			state = 3;
			pageIndex = index;
		}
		else
		{
			// 全ブロックキャッシュ済。loadできない
			finished = true;
		}
	}

	@Override
	public int getValue(int page, boolean reload)
	{
		downloader.setPageIndex(page);
		if (state != 0)
		{
			if (state == 99)
			{
				return 0;
			}
			if (pageIndex == page && cancelled == reload)
			{
				if (state < 6)
				{
					return 0;
				}
				advance();
				if (state != 0)
				{
					return ErrorCode.ERRCODE_DBFAILED.getCode();
				}
				cancelled = reload;
			}
			if (downloader.isPageCached(page))
			{
				return 1;
			}
		}
		else if (downloader.isPageCached(page))
		{
			finished = false;
			downloader.setPageIndex(page);
			cancelled = reload;
			return 1;
		}
		state = 1;
		pageIndex = page;
		cancelled = reload;
		finished = false;
		forceReload = reload;
		return 0;
	}

	/**
	 * ページ表示をしていて、キャッシュに存在か判定。読み込み失敗なら復帰します
	 */
	@Override
	public boolean check(int page, boolean reload)
	{
		return verify(page, reload, true);
	}

	@Override
	public synchronized boolean verify(int page, boolean reload, boolean allowImage)
	{
		BookView view = viewer;
		view.setOptionMenuVisible(false);
		view.setUpdate(true);
		view.invalidateView();
		boolean hit = false;
		try
		{
			while (true)
			{
				if (!view.isUpdating())
				{
					if (state == 0 && downloader.isPageCached(page))
					{
						hit = true;
						break;
					}
					if (state == 0)
					{
						state = 1;
					}
					if (!advance())
					{
						break;
					}
					if (view.isUpdating())
					{
						view.invalidateView();
					}
				}
				Thread.sleep(40L);
			}
		}
		catch (InterruptedException e)
		{
		}
		view.setOptionMenuVisible(true);
		return hit;
	}

	@Override
	public void reset()
	{
		pageSource.abort();
	}

	@Override
	public boolean tryWrite(int index, String url, int flags)
	{

		String imageSize = null;
		// Flag bit 0x200 asks for image size "1"; nextsearch and cpinfo URLs are sent as given,
		// and all other URLs go through buildUrl.
		if ((flags & 0x200) != 0)
		{
			imageSize = "1";
		}
		String fixedUrl = url;
		if (url.indexOf("r0004/nextsearch.php") == -1 && url.indexOf("cpinfo.php") == -1)
		{
			fixedUrl = pageSource.buildUrl(url, imageSize, false);
		}
		return pageSource.execute(index, fixedUrl, flags);
	}

	@Override
	public void skip(int contentsType, int page)
	{
		session = contentsType;
		pageCount = page;
	}

	private boolean abortLoad()
	{
		state = 99;
		waiting = false;
		// The toast is shown only when pageIndex equals the downloader's getSize value.
		int total = downloader != null ? downloader.getSize() : -1;
		if (pageIndex == total)
		{
			errorDialogController.showToast();
		}
		waiting = false;
		return false;
	}

	@Override
	public void seek(int page)
	{
		advance();
		requestPage(page);
	}
}
