/*
 * Downloads, caches and prefetches page data for a viewer callback, using a Downloader from
 * TransportFactory. Requests come from three places: isReadable (high priority, forced), retry
 * (the face file), and a background PreloadWorker. Whenever the viewer's current page equals its
 * jump target, the worker trims the cache to a small window around that page and prefetches
 * neighbours at MID or LOW priority. Each request is recorded in the requests map, and the
 * downloader reports back through onComplete, which parses the data, notifies the callback for
 * forced requests and stores accepted pages in pages. submit must register a callback before reset
 * starts the worker, since the worker ends at once without face data.
 */
package jp.co.telteno.android.bsreader.pagecache;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import app.log.LogUtil;
import jp.co.telteno.android.bsreader.bookinfo.FaceInfo;
import jp.co.telteno.android.bsreader.viewer.control.ViewerCallback;
import jp.co.telteno.android.bsreader.download.DownloadCallback;
import jp.co.telteno.android.bsreader.download.DownloadSession;
import jp.co.telteno.android.bsreader.download.Downloader;
import jp.co.telteno.android.bsreader.download.TransportFactory;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ResourceException;
import jp.co.telteno.android.bsreader.core.error.code.ErrorCode;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.face.data.Page;
import jp.co.telteno.android.bsreader.core.util.BinaryParser;
import jp.co.telteno.android.bsreader.cipher.CipherProvider;

/**
 * ページのダウンロードとキャッシュを管理するクラス。
 */
public abstract class PageDownloadManager implements DownloadSession, DownloadCallback {

	/**
	 * プリローダのスレッド
	 */
	protected class PreloadWorker implements Runnable {
		private final String tag = PreloadWorker.class.getSimpleName();
		/**
		 * Read at the top of each loop pass; once set, the worker finishes its current pass and
		 * sleep, clears its face data and ends.
		 */
		private volatile boolean stopped = false;
		/**
		 * Guarded by lock together with jumpPending; while set, run only sleeps for
		 * getPausedSleepMillis and prefetches nothing.
		 */
		private volatile boolean paused = false;
		/**
		 * While set, run skips trimming and prefetching even when the viewer sits on its jump
		 * target; it is cleared when the worker sees arrival at a new page and after each
		 * successful download in onComplete.
		 */
		private volatile boolean jumpPending = false;
		private Object lock = new Object();
		/**
		 * Taken once from the callback when run starts, so the worker uses that document for index
		 * mapping and range checks until it stops.
		 */
		private Document faceData = null;

		private void loadFaceData() {
			// Without a callback faceData stays null and run returns immediately.
			faceData = (null == callback) ? null : callback.getFaceData();
		}

		/**
		 * フェイスデータとの関連を外す
		 */
		private void clearFaceData() {
			faceData = null;
		}

		/**
		 * 再開
		 */
		public jp.co.telteno.android.bsreader.exception.ErrorCode resume() {
			// Only clears the paused flag; the loop notices on its next pass, after its current
			// paused sleep.
			ErrorCode result = ErrorCode.SUCCESS;
			synchronized (lock) {
				paused = false;
			}
			return result;
		}

		/**
		 * フラグをクリアする
		 */
		public jp.co.telteno.android.bsreader.exception.ErrorCode clearJumpFlag() {
			// Lets the next loop pass trim and prefetch again; onComplete calls this after every
			// successful download.
			ErrorCode result = ErrorCode.SUCCESS;
			synchronized (lock) {
				jumpPending = false;
			}
			return result;
		}

		/**
		 * 一時停止
		 */
		public jp.co.telteno.android.bsreader.exception.ErrorCode pause() {
			// Takes effect on the next loop pass; a prefetch already under way completes first.
			ErrorCode result = ErrorCode.SUCCESS;
			synchronized (lock) {
				paused = true;
			}
			return result;
		}

		/**
		 * 停止
		 */
		public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode stop() {
			// Only raises the flag and does not interrupt the thread, so run ends after its
			// current sleep.
			ErrorCode result = ErrorCode.SUCCESS;
			stopped = true;
			return result;
		}

		/**
		 * プリロードを行うスレッド
		 */
		@Override
		public void run() {
			LogUtil.logMessage(LogUtil.LogLevel.Debug, tag, "Cacher Start");

			loadFaceData();
			if (null == faceData) {
				return;
			}

			// beforeJump marks that the viewer has moved since the last trim, so trimming and
			// onPageChanged happen once per arrival; previousPage is the last page the worker saw
			// itself arrive on.
			boolean beforeJump = false;
			int previousPage = -1;

			// An InterruptedException is logged and the loop goes on, so only stop ends it.
			while (!stopped) {
				boolean blocked;
				boolean jumpFlag;
				// Both flags are copied under lock so one pass works with a consistent pair.
				synchronized (lock) {
					blocked = paused;
					jumpFlag = jumpPending;
				}

				try {
					if (blocked) {
						// 一時停止状態の場合
						Thread.sleep(getPausedSleepMillis());
					} else {

						// アプリ側のコンテキスト変化（画面遷移等）をチェック
						int currentPage;
						int jumpPage;
						// The callback is read under the manager's lock because getStatus, which
						// holds the same lock, sets it to null.
						synchronized (PageDownloadManager.this) {
							if (null != callback) {
								currentPage = callback.getCurrentPage();
								jumpPage = callback.getWillJumpPage();
							} else {
								currentPage = -1;
								jumpPage = -1;
							}
						}

						// A negative value, including the no-callback case, leaves the pass doing
						// nothing but sleeping.
						if (currentPage >= 0 && jumpPage >= 0) {
							// The worker treats equal values as arrival on a page and different
							// values as a move still in progress.
							if (currentPage == jumpPage) {
								// 状態遷移検知
								if (previousPage != currentPage) {
									// On arriving at a page other than the last one seen, the
									// pending flag is dropped and beforeJump is set so the cache
									// is trimmed below.
									synchronized (lock) {
										jumpPending = false;
										previousPage = currentPage;
										beforeJump = true;
										jumpFlag = false;
									}
								}

								if (!jumpFlag) {
									// Trimming, picking and enqueueing run under the manager lock,
									// so onComplete cannot change pages or requests between the
									// checks and the enqueue.
									synchronized (PageDownloadManager.this) {
										if (null != callback) {
											// 移動後・・移動前の不要キャッシュを削除する
											if (beforeJump) {
												StringBuffer sb = new StringBuffer();
												sb.append("before normalize : ");
												if (null != pages) {
													Iterator<Integer> i = pages.keySet().iterator();
													while (i.hasNext()) {
														sb.append(i.next()).append(" ,");
													}
												}
												LogUtil.logMessage(LogUtil.LogLevel.Debug, tag, sb.toString());
												// Drops every cached page whose index falls outside
												// the window around currentPage; the key lists
												// logged before and after show what was removed.
												trimCache(currentPage);
												sb = new StringBuffer();
												sb.append("after normalize : ");
												Iterator<Integer> i = pages.keySet().iterator();
												while (i.hasNext()) {
													sb.append(i.next()).append(" ,");
												}
												LogUtil.logMessage(LogUtil.LogLevel.Debug, tag, sb.toString());
												// Fired after the trim so listeners see the trimmed
												// cache; beforeJump is then cleared so this runs
												// once per arrival.
												onPageChanged();
												beforeJump = false;
											}

											// 次に取得すべきページをプリロードする
											PageTarget next = null;

											// Called on every idle pass; it returns null or a
											// target with pageNo -1 when nothing needs fetching.
											next = pickTarget(currentPage);

											if (null != next && next.pageNo >= 0) {
												LogUtil.logMessage(LogUtil.LogLevel.Debug, tag, "page No : " + next.pageNo);
												LogUtil.logMessage(LogUtil.LogLevel.Debug, tag, "current page No : " + currentPage);
												LogUtil.logMessage(LogUtil.LogLevel.Debug, tag, "priority : " + next.priority);
												jp.co.telteno.android.bsreader.exception.ErrorCode code = ErrorCode.SUCCESS;
												try {
													// A thrown CodedException carries the enqueue or
													// parameter error. NOMORE_SESSION_DOWNLOADER is
													// ignored, so the unrecorded page is picked again on
													// a later pass; any other code goes to errorStack.
													prefetchPage(next.pageNo, next.priority);
												} catch (CodedException ex) {
													code = ex.getErrorCode();
												}
												if (code == ErrorCode.SUCCESS) {
													// 成功
												} else if (code == ErrorCode.NOMORE_SESSION_DOWNLOADER) {
													// ダウンロード可能なセッションがない場合
													// 何もしない。
												} else {
													// その他の場合
													errorStack.push(code);
												}
											}
										}
									}
								}
							} else {
								// 移動中はページ移動イベントを一度だけ通知する
								if (!beforeJump) {
									// While moving, onPageChanged fires on the first pass only;
									// beforeJump then stays set until the arrival trim clears it.
									onPageChanged();
								}
								beforeJump = true;
							}
						}

						// Sleeps after every active pass, whether or not anything was prefetched.
						Thread.sleep(getIdleSleepMillis());
					}
				} catch (InterruptedException e) {
					LogUtil.logException(tag, e);
				}
			}
			clearFaceData();
		}

		/**
		 * 周囲のページの優先順位やキャッシュの取得状況を確認し、次取得すべきページとその優先順位を決める。
		 * 
		 * @param index 注目しているページ(表示されているページ)
		 */
		private PageTarget pickTarget(int index) {
			// Returns null when the manager has been released or canReadPage throws; otherwise the
			// result's pageNo stays -1 unless some candidate qualifies.
			if (null == requests) {
				return null;
			}
			PageTarget result = new PageTarget();
			// With a readable page forwardOffsets is walked, otherwise backwardOffsets. For
			// readable page 10, indices 11, 9, 12, 13, 8 are tried with MID, MID, LOW, LOW, LOW
			// before mapIndex converts them.
			int[] offsets = forwardOffsets;

			// 読み込み可否を基準に読み込み順序を変える。
			boolean readable;
			try {
				readable = callback.canReadPage(index);
			} catch (CodedException e) {
				return null;
			}
			if (!readable) {
				offsets = backwardOffsets;
			}

			// Bounded by both arrays so each offset pairs with the priority at the same position.
			for (int i = 0; i < offsets.length && i < priorities.length; ++i) {
				// Converted to a face ID, the key under which pages and the worker's own requests
				// are stored.
				int next = mapIndex(index + offsets[i], faceData);
				Downloader.Priority priority = null;

				boolean b = true;
				try {
					// If the cache check throws, this candidate is skipped and the next offset is
					// tried.
					b = isComplete(next);
				} catch (CodedException e) {
					LogUtil.logException(tag, e);
					continue;
				}

				// A candidate must lie from faceData.getMode() up to but excluding getSize() and
				// must not be cached yet.
				if (next >= faceData.getMode() && next < faceData.getSize() && !b) {
					// A pending request at another priority, such as a HI one from isReadable,
					// disqualifies the candidate. One at the same priority is returned again;
					// prefetchPage then enqueues nothing, so later offsets wait until it
					// completes.
					if (!PageDownloadManager.this.requests.containsKey(next) || PageDownloadManager.this.requests.get(next).cancelled) {
						// 未リクエストの場合
						priority = priorities[i];
					} else if (priorities[i].equals(PageDownloadManager.this.requests.get(next).priority)) {
						// リクエストされていて、かつ対象の優先順位である
						priority = priorities[i];
					}

					// 対象が決まったら返す
					if (priority != null) {
						result.pageNo = next;
						result.priority = priority;
						break;
					}

				}
			}
			return result;
		}
	}

	private final String logTag = getClass().getSimpleName();

	/**
	 * 現在保持・参照すべきキャッシュを示すMap
	 */
	protected Map<Integer, Page> pages = null;

	/**
	 * データのダウンロードを指揮するダウンローダー
	 */
	protected Downloader downloader = null;

	/**
	 * 取得したデータを受け取るコールバック
	 */
	protected ViewerCallback callback = null;

	/**
	 * リアルタイムプリローダ
	 */
	protected volatile PreloadWorker worker = null;

	/**
	 * リアルタイムプリローダのスレッド
	 */
	protected volatile Thread workerThread = null;

	/**
	 * リクエスト済みのデータを管理するMap
	 */
	protected volatile Map<Object, RequestState> requests = null;

	/**
	 * エラーコードを入れるスタック
	 */
	protected volatile Stack<jp.co.telteno.android.bsreader.exception.ErrorCode> errorStack = new Stack<jp.co.telteno.android.bsreader.exception.ErrorCode>();

	/**
	 * 結果呼び出し時のエラーコードを入れるスタック
	 */
	protected volatile Stack<jp.co.telteno.android.bsreader.exception.ErrorCode> resultStack = new Stack<jp.co.telteno.android.bsreader.exception.ErrorCode>();

	/**
	 * 各ページの容量を取得するためのマップ
	 */
	protected Map<Integer, Integer> pageSizes = new HashMap<Integer, Integer>();

	/**
	 * 順方向のオフセット
	 */
	protected final int[] forwardOffsets = new int[] { +1, -1, +2, +3, -2 };

	/**
	 * 逆方向のオフセット
	 */
	protected final int[] backwardOffsets = new int[] { -1, +1, -2, +2, -3 };

	/**
	 * 各オフセットに対応する優先順位。
	 */
	protected final Downloader.Priority[] priorities = new Downloader.Priority[] { Downloader.Priority.MID, Downloader.Priority.MID, Downloader.Priority.LOW, Downloader.Priority.LOW, Downloader.Priority.LOW };

	/**
	 * コンストラクタ
	 */
	public PageDownloadManager() {

		// Created first because its getCount() sizes the requests map.
		downloader = TransportFactory.create();

		// Both maps are wrapped with Collections.synchronizedMap since the worker thread uses them
		// alongside the callers of this manager.
		requests = Collections.synchronizedMap(new HashMap<Object, RequestState>(downloader.getCount()));
		pages = Collections.synchronizedMap(new HashMap<Integer, Page>());
	}

	/**
	 * インデックスからフェイスIDへ変換
	 */
	public static int mapIndex(int pageNo, Document faceData) {
		// Looks pageNo up as a position in the document's offsets; a null document, a missing
		// position or any other exception returns pageNo unchanged, so without face data indices
		// and face IDs coincide.
		int idx = pageNo;
		try {
			idx = faceData.getOffsets().get(pageNo);
		} catch (Exception e) {
		}
		return idx;
	}

	/**
	 * フェイスIDからインデックスへ変換
	 */
	public static int unmapIndex(int pageNo, Document faceData) {
		// Reverse of mapIndex: finds the position of a face ID in the offsets, returning the input
		// unchanged on any exception.
		int idx = pageNo;
		try {
			idx = faceData.getOffsets().indexOf(pageNo);
		} catch (Exception e) {
		}
		return idx;
	}

	/**
	 * ページを取得するためのパスを取得する。
	 * 
	 * @param pageNo ページ番号
	 */
	protected final String getPageFileName(int pageNo) throws CodedException {
		// Negative numbers are rejected with ILLEGAL_PAGENO_DOWNLOADMANAGER, so a returned name is
		// never null.
		String pageFileName = null;
		if (pageNo < 0) {
			throw new CodedException(ErrorCode.ILLEGAL_PAGENO_DOWNLOADMANAGER);
		} else {
			// Zero-padded to at least three digits in the English locale: page 7 gives
			// page007.bin, page 1234 gives page1234.bin.
			pageFileName = String.format(Locale.ENGLISH, "page%03d.bin", pageNo);
		}
		return pageFileName;
	}

	/**
	 * 要求IDからページ番号を算出する
	 */
	protected final int asPageNo(Object rid) {
		// Page requests use Integer IDs while the face request uses a String, so the face ID maps
		// to -1 here.
		if (rid == null || !(rid instanceof Integer)) {
			return -1;
		} else {
			return (Integer)rid;
		}
	}

	/**
	 * リアルタイムプリロード・スレッドの待機時間
	 */
	protected abstract int getIdleSleepMillis();

	/**
	 * プリロード一時停止中の待機時間
	 */
	protected abstract int getPausedSleepMillis();

	/**
	 * 受け取ったデータから結果コードの解析
	 */
	protected abstract jp.co.telteno.android.bsreader.exception.ErrorCode parseResult(byte[] result) throws ResourceException;

	/**
	 * ページ移動時のイベント
	 */
	public abstract void onPageChanged();

	/**
	 * バイナリの解析に必要なヘッダの長さを算出する
	 */
	protected abstract int getHeaderLength(byte[] result);

	/**
	 * IDがフェイスファイルの要求かを判定。
	 */
	protected final boolean isFaceKey(Object requestID)
	{
		boolean result = false;

		if( requestID == null )
		{
			result = false;
		}
		else
		{
			// Compared by reference, so only the FACE_KEY instance itself, as retry stores it,
			// counts as the face request.
			if( requestID == PageDownloadManager.FACE_KEY )
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * 現在のページから離れたキャッシュを削除する。
	 */
	protected synchronized jp.co.telteno.android.bsreader.exception.ErrorCode trimCache(int currentIdx) {
		// Returns SUCCESS in every case; a missing cache is left alone.
		ErrorCode result = ErrorCode.SUCCESS;

		// キャッシュがない場合は何もしない
		if (null == pages) {
			return result;
		}

		// Keys are copied first so entries can be removed from pages while iterating.
		Set<Integer> excludes = new HashSet<Integer>(pages.keySet());
		Iterator<Integer> itr = excludes.iterator();
		while (itr.hasNext()) {
			int pageNo = itr.hasNext() ? itr.next() : -1;
			// Cache keys are face IDs, so each is turned back into a page index before the window
			// test; pageSizes drops the same key.
			if (!isWithinWindow(currentIdx, unmapIndex(pageNo, callback.getFaceData()))) {
				LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "DELETE CACHE PAGE : " + pageNo);
				pages.remove(pageNo);
				pageSizes.remove(pageNo);
			} else {
				LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "REMAIN CACHE PAGE : " + pageNo);
			}
		}
		return result;
	}

	/**
	 * キャッシュに取得済みデータを登録
	 */
	protected synchronized jp.co.telteno.android.bsreader.exception.ErrorCode putCache(int pageNo, Page pageData, boolean isForce) {
		boolean isReserve = false;
		ErrorCode result = ErrorCode.SUCCESS;

		// A page is kept if forced or if it falls in the window of the current page or the jump
		// target.
		isReserve = isNearCurrentPage(pageNo);

		if (pageData != null) {
			if (isForce || isReserve) {
				// The key is the face ID of pageNo; onComplete passes the unmapped index so this
				// maps it back.
				if (!pages.containsKey(mapIndex(pageNo, callback.getFaceData()))) {
					pages.put(mapIndex(pageNo, callback.getFaceData()), pageData);
				} else {
					// A page already cached is not replaced; onComplete pushes this code to
					// errorStack.
					result = ErrorCode.ALREADY_PUT_CACHE_DOWNLOADMANAGER;
				}
			} else {
				// A non-forced page outside both windows is not stored; null pageData returns
				// SUCCESS without storing anything.
				result = ErrorCode.CAN_NOT_PUT_CACHE_DOWNLOADMANAGER;
			}
		}
		return result;
	}

	/**
	 * フェイスファイルの要求ID
	 */
	private final static String FACE_KEY = "face.bin";

	/**
	 * 未要求のページに対してデータ要求をする。
	 * 
	 * @param pageNo 要求を行いたいページ
	 * @param priority 優先順位
	 * @return 既にキャッシュに乗っているかの判定。
	 */
	protected synchronized boolean prefetchPage(Integer pageNo, Downloader.Priority priority) throws CodedException {
		// Returns true only when the page is already cached; false means it was just enqueued or
		// is already pending.
		boolean isReserve = false;
		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;

		// After getStatus has released the manager, nothing is requested.
		if (null == requests || null == downloader) {
			return isReserve;
		}

		String pageFileName = null;
		if (null == priority) {
			result = ErrorCode.PARAM_PRIORITY_DOWNLOADMANAGER;
		} else {
			pageFileName = getPageFileName(pageNo);
			if (null != pageFileName) {
				// Cached pages are not requested again.
				if (isComplete(pageNo)) {
					isReserve = true;
				} else if (!requests.containsKey(pageNo) || requests.get(pageNo).cancelled) {
					// 未リクエストまたはキャンセル済みの場合
					Integer requestKey = new Integer(pageNo.intValue());
					// A fresh Integer object becomes the request ID so onComplete can tell this
					// request from an older one for the same page by reference.
					result = downloader.enqueue(pageFileName, priority, this, requestKey);
					if (result == ErrorCode.SUCCESS) {
						RequestState state = new RequestState();
						state.requestKey = requestKey;
						// Only HI prefetches count as forced, which makes onComplete report them
						// to the callback and cache them regardless of the window.
						state.isForce = Downloader.Priority.HI.equals(priority) ? true : false;
						state.priority = priority;
						requests.put(pageNo, state);
					}
				}
			}
		}
		// Any failure, including a null priority, is thrown as CodedException for the worker to
		// sort.
		if (null != result && !ErrorCode.SUCCESS.equals(result)) {
			throw new CodedException(result);
		}
		return isReserve;
	}

	/**
	 * リアルタイムプリローダを停止する
	 */
	public jp.co.telteno.android.bsreader.exception.ErrorCode stopWorker() {
		ErrorCode result = ErrorCode.SUCCESS;
		// Only flags the worker; the thread is not joined, so it may still be running when this
		// returns.
		if (worker != null && workerThread != null && workerThread.isAlive()) {
			worker.stop();
		}
		return result;
	}

	/**
	 * ロードが完了したかを判定する。
	 */
	@Override
	public synchronized boolean isComplete(Integer pageNo) throws CodedException {
		// A page counts as complete only once it sits in pages; a null page number or a released
		// cache gives false.
		return (pages != null && null != pageNo) ? pages.containsKey(pageNo) : false;
	}

	/**
	 * プリロードしたデータを全削除し停止する
	 */
	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode getStatus() {
		// Tears the manager down: stops the worker, cancels every request through finish, then
		// drops the downloader, callback, worker, maps and stacks, after which methods that check
		// for null requests or pages do nothing.
		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;

		// finish runs before the fields are cleared because it uses the downloader, callback and
		// requests.
		stopWorker();
		result = finish();

		// このマネージャで確保しているリソースを開放
		downloader = null;
		callback = null;
		worker = null;
		workerThread = null;
		if (null != requests) {
			try {
				requests.clear();
			} catch (Exception e) {
			}
		}
		requests = null;

		if (null != pages) {
			try {
				pages.clear();
			} catch (Exception e) {
			}
		}
		pages = null;

		if (null != errorStack) {
			try {
				errorStack.clear();
			} catch (Exception e) {
			}
		}
		errorStack = null;

		if (null != resultStack) {
			try {
				resultStack.clear();
			} catch (Exception e) {
			}
		}
		resultStack = null;
		return result;
	}

	/**
	 * ベースパスをダウンローダーに渡す
	 */
	@Override
	public jp.co.telteno.android.bsreader.exception.ErrorCode fetch(String aPath) {
		// Without a downloader this returns SUCCESS and does nothing; a null path gives
		// PARAM_BASEPATH_DOWNLOADMANAGER.
		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;
		if (downloader != null) {
			if (null != aPath) {
				result = downloader.load(aPath);
			} else {
				result = ErrorCode.PARAM_BASEPATH_DOWNLOADMANAGER;
			}
		}
		return result;
	}

	/**
	 * リアルタイムプリローダを再開する
	 */
	@Override
	public jp.co.telteno.android.bsreader.exception.ErrorCode cancel() {
		// Clears the worker's paused flag when its thread is alive.
		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;
		if (worker != null && workerThread.isAlive()) {
			result = worker.resume();
		}
		return result;

	}

	/**
	 * キャッシュ済みのページデータを取得する。
	 */
	@Override
	public synchronized Page getContents(Integer pageNo) {
		// Looked up by the cache's key, the face ID; null when absent or released.
		if (pages != null) {
			return pages.get(pageNo);
		} else {
			return null;
		}

	}

	/**
	 * 予測読み込みを開始する
	 */
	@Override
	public jp.co.telteno.android.bsreader.exception.ErrorCode reset() {
		ErrorCode result = ErrorCode.SUCCESS;

		// A new worker and thread are made only if none is alive, so a stopped worker is replaced
		// rather than restarted.
		if (worker != null && workerThread != null && workerThread.isAlive()) {
			result = ErrorCode.CACHER_ALREADY_START_DOWNLOADMANAGER;
		} else {
			worker = new PreloadWorker();
			workerThread = new Thread(worker);
			workerThread.start();
		}

		return result;
	}

	/**
	 * リアルタイムプリローダの休止を行う。
	 */
	@Override
	public jp.co.telteno.android.bsreader.exception.ErrorCode pause() {
		// Sets the worker's paused flag when its thread is alive.
		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;
		if (worker != null && workerThread.isAlive()) {
			result = worker.pause();
		}
		return result;
	}

	/**
	 * 所定のリソースのダウンロードが完了し、データの割り振りが完了したことを通知する。
	 * 
	 * @param requestID 要求時に指定したリソースID
	 * @param data 受信データ。失敗した場合、nullが入る。
	 * @param result ダウンロードの結果コード
	 */
	@Override
	public synchronized void onComplete(Object requestID, byte[] data, jp.co.telteno.android.bsreader.exception.ErrorCode result, Object error) {

		LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "CALL onLoadFinish");

		// Without a callback the result is dropped entirely and the request stays in requests.
		if (null == callback) {
			return;
		}

		Page pageData = null;
		Document faceData = null;
		String resourceError = null;
		boolean isNotifyDone = false;
		int pageNo = -1;
		// The face request is recognised by its key instance; other IDs are read as page numbers.
		boolean isFaceFileReq = isFaceKey(requestID);
		int headerPos = -1;
		// Set below when a newer request for the same page has replaced the one this result
		// answers.
		boolean isStale = false;

		if (null != requestID) {

			if (!isFaceFileReq) {
				pageNo = asPageNo(requestID);
			}

			// A non-success code from the downloader skips parsing and is passed on unchanged to
			// the callbacks.
			if (null != result) {
				if (ErrorCode.SUCCESS == result) {
					// パケットの中身に不具合が無いかチェック
					if (null != data) {
						// 結果コードを解析し、リソースのエラーであればリソース名を拾う
						try {
							// parseResult can turn a delivered buffer into an error code; a
							// ResourceException also yields the failing resource's name for the
							// callbacks.
							result = parseResult(data);
						} catch (ResourceException e) {
							result = e.getErrorCode();
							if (null != e && null != e.getResourceName()) {
								resourceError = e.getResourceName();
							}
						}
						if (result == ErrorCode.SUCCESS) {
							// Parsing starts after the subclass-defined header, and the stream
							// covers the remaining data.length - headerPos bytes.
							headerPos = getHeaderLength(data);
							ByteArrayInputStream bis = new ByteArrayInputStream(data, headerPos, data.length - headerPos);

							if (isFaceFileReq) {
								// スケーラブルのファイルデータの場合
								FaceInfo faceInfo = FaceInfo.parse(data, headerPos, data.length - headerPos);
								if (faceInfo != null) {
									if (callback != null) {
										isNotifyDone = true;
										try {
											callback.onScalableReadEnd(result, faceInfo, resourceError);
										} catch (Exception e) {
											if (e instanceof CodedException) {
												result = ((CodedException) e).getErrorCode();
											}
											LogUtil.logException(logTag, e);
										}
									}
								} else {
									// フェイスファイルのパース
									try {
										// Otherwise the bytes are parsed as the face document with
										// the cipher from CipherProvider; a null result or any
										// exception becomes an error code.
										faceData = BinaryParser.parse(bis, CipherProvider.getCipher());
										if (null == faceData) {
											result = ErrorCode.AFTER_PARSE_FACE_NULL_DOWNLOADMANAGER;
										}
									} catch (CodedException ce) {
										LogUtil.logException(logTag, ce);
										result = ce.getErrorCode();
									} catch (Exception e) {
										// 何らかのパースエラーの場合
										LogUtil.logException(logTag, e);
										result = ErrorCode.PARSE_FACE_DOWNLOADMANAGER;
									}
								}
							} else {
								// A page request whose ID yielded no page number fails with
								// PAGENO_DOWNLOADMANAGER.
								if (pageNo < 0) {
									result = ErrorCode.PAGENO_DOWNLOADMANAGER;
								} else {
									faceData = callback.getFaceData();
									if (null != faceData) {
										try {
											// Page parsing needs the current face document for the
											// page's flag and revision; without it the result is
											// PARSE_PAGE_FACE_NON_DOWNLOADMANAGER.
											pageData = BinaryParser.parseHeader(bis, pageNo, faceData.hasFlag(pageNo), CipherProvider.getCipher(), faceData.getRevision());
											if (null == pageData) {
												result = ErrorCode.AFTER_PARSE_PAGE_NULL_DOWNLOADMANAGER;
											}
										} catch (CodedException ce) {
											LogUtil.logException(logTag, ce);
											result = ce.getErrorCode();
										} catch (Exception e) {
											// 何らかのパースエラーの場合
											LogUtil.logException(logTag, e);
											result = ErrorCode.PARSE_PAGE_DOWNLOADMANAGER;
										}
									} else {
										result = ErrorCode.PARSE_PAGE_FACE_NON_DOWNLOADMANAGER;
									}
								}
							}
						}
					} else {
						// A success code with no buffer becomes
						// RESULT_BUFFER_UNMATCH_DOWNLOADMANAGER.
						result = ErrorCode.RESULT_BUFFER_UNMATCH_DOWNLOADMANAGER;
					}
				}
			} else {
				// A null result code is reported as RESULT_NULL_DOWNLOADMANAGER.
				result = ErrorCode.RESULT_NULL_DOWNLOADMANAGER;
			}

			// Any successful download lets a worker held by jumpPending go back to trimming and
			// prefetching.
			if (ErrorCode.SUCCESS == result && worker != null) {
				worker.clearJumpFlag();
			}

			// コールバックが既に処理されていないのであれば、ここで未実行のコールバックを実行する。
			if (isFaceFileReq) {
				// onFaceReadEnd receives the final code, carrying any parse error, unless
				// onScalableReadEnd already ran.
				if (!isNotifyDone && callback != null) {
					try {
						callback.onFaceReadEnd(result, faceData, resourceError);
					} catch (Exception e) {
						if (e instanceof CodedException) {
							result = ((CodedException) e).getErrorCode();
						}
						LogUtil.logException(logTag, e);
					}
				}

			} else {

				// 強制読み込みの要求であれば結果を通知する
				boolean isForceRead = false;
				// requests is keyed by page number, so a newer request for the same page shares
				// the key but holds a different requestKey object, marking this result stale; the
				// face request has no requestKey and is never stale.
				RequestState current = requests.get(requestID);
				isStale = null != current && null != current.requestKey && current.requestKey != requestID;
				// Only a live, non-cancelled request's isForce is used, so cancelled or unknown
				// requests are neither reported nor forced into the cache.
				if (!isStale && requests.containsKey(requestID) && (!requests.get(requestID).cancelled)) {
					isForceRead = requests.get(requestID).isForce;
					if (isForceRead && callback != null) {
						try {
							// Callback exceptions are logged; a CodedException's code replaces
							// result and so keeps the page out of the cache.
							callback.onPageReadEnd(result, pageNo, pageData, resourceError);
						} catch (Exception e) {
							if (e instanceof CodedException) {
								result = ((CodedException) e).getErrorCode();
							}
							LogUtil.logException(logTag, e);
						}
					}
				}

				if (result == ErrorCode.SUCCESS) {
					// unmapIndex turns the page number back into an index for the window test, and
					// putCache maps it forward again for the key.
					jp.co.telteno.android.bsreader.exception.ErrorCode nuisance = putCache(unmapIndex(pageNo, callback.getFaceData()), pageData, isForceRead);
					if (nuisance != null && nuisance != ErrorCode.SUCCESS) {
						// Refusals such as out-of-window or already cached pages are kept on
						// errorStack rather than thrown.
						errorStack.push(nuisance);
					}
					if (nuisance != null && nuisance == ErrorCode.SUCCESS) {
						// 容量の記録
						try {
							// The recorded size is the payload without header, keyed by the
							// requested page number.
							pageSizes.put(pageNo, data.length - headerPos);
							LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "PUT CACHE PAGE : " + pageNo + ", SIZE : " + (data.length - headerPos));
						} catch (Exception e) {
							LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "put error");
						}
					}
				}
			}
			// 要求済みリストからの削除
			if (!isStale) {
				// A stale result leaves the newer request's state in place; otherwise the request
				// is forgotten whether it succeeded or failed.
				requests.remove(requestID);
			}
		} else {
			// 要求IDがない場合は結果スタックに積む
			resultStack.push(ErrorCode.ID_NULL_DOWNLOADMANAGER);
		}
	}

	/**
	 * 対象ページのダウンロード要求をキャンセルする。
	 */
	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode resume(Integer pageNo)
	{
		// The matching key goes to downloader.find, whose code is returned, and the state is
		// marked cancelled but kept in requests, so prefetchPage and isReadable may enqueue it
		// again. A null page number or no match returns SUCCESS unchanged.
		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;
		Object requestedID;

		// 要求済み情報から、一致するリクエストIDを取得
		requestedID = null;
		if (pageNo != null) {
			for (Object requestID : requests.keySet()) {
				if (requestID != null && pageNo.equals(requestID)) {
					requestedID = requestID;
					result = downloader.find(requestID);
					break;
				}
			}
		}

		// 要求IDを発見した場合
		if (null != requestedID) {
			// 要求済み情報にキャンセルを記録
			RequestState state = requests.get(requestedID);
			// A forced request's caller is told with CANCEL_DOWNLOADER here, since onComplete does
			// not report cancelled requests.
			if (state.isForce && callback != null) {
				callback.onPageReadEnd(ErrorCode.CANCEL_DOWNLOADER, pageNo, null, null);
			}
			state.cancelled = true;

		}
		return result;
	}

	/**
	 * 全要求をキャンセルする。
	 */
	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode finish() {
		// 関わっている接続を終了させる
		jp.co.telteno.android.bsreader.exception.ErrorCode result = downloader.start();

		// 強制読み込み中の要求にキャンセルを通知する
		if (callback != null) {
			// Returns the code from downloader.start(). With a callback set, forced requests get a
			// CANCEL_DOWNLOADER callback, the face request through onFaceReadEnd and pages through
			// onPageReadEnd with the key parsed back to an int; every state is marked cancelled.
			Set<Object> keys = requests.keySet();
			for (Object key : keys) {

				if (null != key) {
					RequestState state = requests.get(key);
					String strKey = key.toString();

					if (state.isForce) {
						if (isFaceKey(key)) {
							callback.onFaceReadEnd(ErrorCode.CANCEL_DOWNLOADER, null, null);
						} else {
							callback.onPageReadEnd(ErrorCode.CANCEL_DOWNLOADER, Integer.parseInt(strKey), null, null);
						}
					}
					state.cancelled = true;
				}
			}
		}
		return result;
	}

	/**
	 * 所定のページの読込開始を指示する。キャッシュに乗っている場合はtrueを返す。
	 */
	@Override
	public boolean isReadable(Integer pageNo) throws CodedException {
		// Returns true when the page is cached; otherwise it ensures a forced HI request exists,
		// so the result arrives through onPageReadEnd.
		boolean isReserve = false;
		synchronized (this) {
			LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "CALL requestPageFile page : " + pageNo);
			jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;
			Object requestedID = null;
			String pageFileName = null;
			boolean alreadyRequest = false;

			LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "requestedID list on requestPageFile");
			// Every pending request is logged with its size and forced flag before the page is
			// handled.
			Set<Object> rids = requests.keySet();
			for (Object rid : rids) {
				LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "requestedID : " + rid.toString() + ", filesize : " + requests.get(rid).fileSize + ", isForce : " + requests.get(rid).isForce);
			}
			LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "requestedID list end");

			// A negative page number throws here before any request is made.
			pageFileName = getPageFileName(pageNo);
			if (null != pageFileName) {

				if (isComplete(pageNo)) {
					isReserve = true;
				} else {
					// 要求済みでかつ未キャンセルのリクエストを検索
					if (requests.containsKey(pageNo) && (!requests.get(pageNo).cancelled)) {
						// The key equal to pageNo is taken from the key set and later given to
						// downloader.retrieve.
						alreadyRequest = true;
						for (Object requestID : rids) {
							if (requestID != null && requestID.equals(pageNo)) {
								requestedID = requestID;
								break;
							}
						}
					}
					LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "alreadyRequest : " + alreadyRequest + ", pageNo : " + pageNo);

					if (!alreadyRequest) {
						// A fresh Integer is the request ID, as in prefetchPage, so older results
						// for this page can be recognised as stale.
						Integer requestKey = new Integer(pageNo.intValue());
						result = downloader.enqueue(pageFileName, Downloader.Priority.HI, this, requestKey);
						if (result == ErrorCode.SUCCESS) {
							RequestState state = new RequestState();
							state.requestKey = requestKey;
							state.isForce = true;
							state.priority = Downloader.Priority.HI;
							state.cancelled = false;
							requests.put(pageNo, state);
						}
					} else {
						// 既存のリクエストの優先順位を上げる
						result = downloader.retrieve(requestedID, Downloader.Priority.HI);
						if (result == ErrorCode.SUCCESS) {
							RequestState state = requests.get(requestedID);
							state.isForce = true;
							state.priority = Downloader.Priority.HI;
						}
					}
				}
			}
			// Failures from enqueue or retrieve are thrown as CodedException.
			if (null != result && !ErrorCode.SUCCESS.equals(result)) {
				throw new CodedException(result);
			}
		}
		return isReserve;
	}

	/**
	 * フェイスファイルを要求する
	 */
	@Override
	public jp.co.telteno.android.bsreader.exception.ErrorCode retry() {

		// Requests the face file under FACE_KEY, used as both file name and request ID; a pending,
		// non-cancelled request is raised to HI instead of being enqueued twice.
		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;
		boolean alreadyRequest = false;
		Object requestedID = null;

		synchronized (this) {
			LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "CALL requestFaceFile");

			// 要求済み確認
			requestedID = null;

			if (requests.containsKey(FACE_KEY)) {
				alreadyRequest = !requests.get(FACE_KEY).cancelled;
			}

			if (alreadyRequest) {
				LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "already requested");
			}

			// ダウンロードかアップデートの処理を行う
			if (!alreadyRequest) {
				// No requestKey is set, so onComplete never treats a face result as stale.
				result = downloader.enqueueAsync(FACE_KEY, Downloader.Priority.HI, this, FACE_KEY);
				if (result == ErrorCode.SUCCESS) {
					RequestState state = new RequestState();
					state.isForce = true;
					state.priority = Downloader.Priority.HI;
					state.cancelled = false;
					requests.put(FACE_KEY, state);
				}
			} else {
				LogUtil.logMessage(LogUtil.LogLevel.Debug, logTag, "update priority");
				requestedID = FACE_KEY;
				result = downloader.retrieve(requestedID, Downloader.Priority.HI);
				if (result == ErrorCode.SUCCESS) {
					RequestState state = requests.get(requestedID);
					state.isForce = true;
					state.priority = Downloader.Priority.HI;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the fileSize stored in the request's state, or -1 when there is no such request or
	 * the map has been released.
	 */
	@Override
	public synchronized int getProgress(Integer pageNo) {

		int result = -1;

		try {
			result = requests.get(pageNo).fileSize;
		} catch (Exception e) {
		}
		return result;

	}

	/**
	 * Returns downloader.indexOf for the request whose key equals pageNo; -1 when none matches or
	 * any exception occurs.
	 */
	@Override
	public synchronized int getSize(Integer pageNo) {

		int result = -1;

		try {

			for (Object requestID : requests.keySet()) {
				if (requestID != null && requestID.equals(pageNo)) {
					result = downloader.indexOf(requestID);
					break;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * コールバックの登録。
	 */
	@Override
	public jp.co.telteno.android.bsreader.exception.ErrorCode submit(ViewerCallback callback) {
		// Must come before reset, because the worker takes its face data from this callback when
		// it starts.
		ErrorCode result = ErrorCode.SUCCESS;
		this.callback = callback;
		return result;
	}

	/**
	 * 現在表示のページの近い未来か判定
	 */
	protected synchronized boolean isNearCurrentPage(int pageNo) {

		// Checks the window around the current page and, while a move is under way, around the
		// jump target too; false without a callback.
		boolean isReserve = false;
		if (null != callback) {
			int currentPage = callback.getCurrentPage();
			int jumpPage = callback.getWillJumpPage();

			isReserve = isWithinWindow(currentPage, pageNo);
			if (!isReserve && currentPage != jumpPage) {
				isReserve = isWithinWindow(jumpPage, pageNo);
			}
		}
		return isReserve;
	}

	protected boolean isWithinWindow(int currentPage, int targetPage) {

		boolean result = true;
		boolean readable = true;

		try {
			readable = callback.canReadPage(currentPage);
		} catch (Exception e) {
			LogUtil.logException("Cacher", e);
		}

		// With a readable current page the window spans two back and three ahead, 8 to 13 for page
		// 10; otherwise three back and two ahead, 7 to 12. If canReadPage throws, the readable
		// window is used, and a negative target is never inside.
		int under = 3;
		int upper = 2;
		// 読み込み可否を基準に予測範囲を変える。
		if (readable) {
			under = 2;
			upper = 3;
		}
		if (targetPage >= 0) {
			result = currentPage <= targetPage && currentPage + upper >= targetPage;
			result |= (currentPage > targetPage) && (currentPage - under <= targetPage);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * pickTarget's answer; pageNo -1 means no page was chosen and the worker prefetches nothing.
	 */
	protected final class PageTarget {
		public int pageNo = -1;
		public Downloader.Priority priority = null;
	}
	
	/**
	 * Per-request bookkeeping kept in requests under the page number or FACE_KEY; cancelled states
	 * stay until a new request replaces them or a result removes them.
	 */
	public final class RequestState {
		/**
		 * Forced requests are reported to the callback on completion or cancellation and cached
		 * regardless of the window.
		 */
		public Boolean isForce;
		public Downloader.Priority priority;
		public int fileSize = -1;
		public boolean cancelled = false;
		/**
		 * The exact ID object given to the downloader, compared by reference in onComplete; null
		 * for the face request.
		 */
		public Object requestKey = null;
		protected RequestState() {}
	}
}
