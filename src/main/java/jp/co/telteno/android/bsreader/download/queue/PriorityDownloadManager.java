/*
 * Extends the page download manager with a boost mode, switched on by a "boost" parameter of "1".
 * In boost mode, a page, readability or retry request is held in a priority queue while another
 * download is still active. Queued entries are started one at a time from onComplete, in
 * comparator order. The request parameters live in one stored map that setOption, getOption and
 * parseResult edit, and parseResult re-issues the request with the KEY and VU values from each
 * response header. Without boost mode, prefetchPage, isReadable and retry delegate straight to the
 * base class.
 */
package jp.co.telteno.android.bsreader.download.queue;

import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

import app.log.LogUtil;
import app.log.LogUtil.LogLevel;
import jp.co.telteno.android.bsreader.download.Downloader;
import jp.co.telteno.android.bsreader.pagecache.PageDownloadManager;
import jp.co.telteno.android.bsreader.download.error.DownloadError;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.exception.ResourceException;

/**
 * ダウンロードリクエストのキューイング機能を追加したクラス
 */
public final class PriorityDownloadManager extends PageDownloadManager {
	private static final String TAG = "a";

	/** リクエストパラメータ */
	private Map<String, Object> params = null;

	/** PendingRequestを格納するQueue */
	private Queue<PendingRequest> pendingQueue = null;

	/**
	 * Set only by request() when the "boost" parameter is the String "1"; nothing in this class
	 * sets it back to false, so queueing stays on for the rest of this instance's life.
	 */
	private boolean boostEnabled = false;

	public PriorityDownloadManager() {
		super();
		// PriorityComparator orders the queue, so poll() in onComplete takes entries whose
		// priority preempts the others first; 11 is only the initial capacity.
		this.pendingQueue = new PriorityQueue<PendingRequest>(11, new PriorityComparator());
	}

	@Override
	protected int getIdleSleepMillis() {
		return 30;
	}

	@Override
	protected int getPausedSleepMillis() {
		return 100;
	}

	/**
	 * このクラスで利用しているヘッダ情報を読み飛ばす
	 */
	@Override
	protected int getHeaderLength(byte[] buf) {
		int headerEndIndex = -1;
        try {
            // The result is the offset just past the first three-CRLF run, where the body starts:
            // a run found at index 19 gives 25. It stays -1 when no run is found or when the
            // search throws, the exception only being logged.
            headerEndIndex = findBlockEnd(buf, 0);
            if (headerEndIndex >= 0) {
            	headerEndIndex += BLOCK_END.length;
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, e);
        }

        return headerEndIndex;
	}

	/**
	 * In boost mode a complete page returns true and a page with its own live request goes to the
	 * base class. When no live request exists at all, the base class also takes the page, so
	 * nothing waits on a queue that no completing download would drain. Otherwise the page is
	 * queued and false is returned.
	 */
	@Override
	protected synchronized boolean prefetchPage(Integer index, Downloader.Priority priority) throws CodedException {
		// 高速化モードの場合は、予め事前ダウンロード可能かどうか判断する
		if (this.boostEnabled) {
		    boolean leadActive = false;
			// 完了しているか？
			leadActive = this.isComplete(index);
			if (leadActive == true) {
				return true;
			} else {
				// ダウンロード完了していない場合
				for (Object key : this.requests.keySet()) {
					// leadActive turns true on any other live request, but the scan continues
					// because a later key may be this page's own request, which takes precedence.
					PageDownloadManager.RequestState state = this.requests.get(key);
					if ((state != null) && (state.cancelled == false)) {
						if (key.equals(index)) {
							// 呼び出しスレッドに委譲
							leadActive = super.prefetchPage(index, priority);
							return leadActive;
						} else {
							// 別のダウンロードが既に走っている
							leadActive = true;
						}
					}
				}

				// 1件もダウンロードリクエストがない場合(デッドロック防止策)
				if (leadActive == false) {
					// 呼び出しスレッドに委譲
					return super.prefetchPage(index, priority);
				}

				// リクエストキューを作成
				this.getPageFileName(index);
				PendingRequest req = new PendingRequest();
				req.id = index;
				req.priority = priority;

				// 過去にリクエストのダウンロードが存在する場合は、更新状況によってキューを消す
				boolean input = true;
				// Each add path first removes or keeps a matching entry, so at most one entry
				// exists per id. If the queued priority preempts the new one, the old entry stays
				// and nothing is added; otherwise it is replaced with the new priority.
				for (PendingRequest r : this.pendingQueue) {
					if (r == null) continue;
					if (r.id != null && r.id.equals(req.id)) {
						if (r.priority.preempts(req.priority) == false) {
							// The break right after remove() is required: continuing a for-each
							// over the PriorityQueue after modifying it would throw
							// ConcurrentModificationException.
							this.pendingQueue.remove(r);
						} else {
							input = false;
						}
						break;
					}
				}
				// 初めてエントリーする場合と優先度が変更する場合
				if (input == true) {
					// キューに追加
					this.pendingQueue.add(req);
				}
			}
			return false;
		} else {
			// 呼び出しスレッドに委譲
			return super.prefetchPage(index, priority);
		}
	}

	@Override
	public ErrorCode request(Map<String, Object> params) {
		// A new map is stored when none is stored yet or its hashCode differs, so a map with the
		// same entries as the stored one is not stored. parseResult passes the stored map itself,
		// which therefore stays in place.
		if (this.params == null || (params != null && this.params.hashCode() != params.hashCode())) {
			this.params = params;
		}
		// A null params makes containsKey throw NullPointerException, which the catch only logs;
		// startWith is still called.
		try {
			// 高速化のブーストをかける
			if (params.containsKey("boost")) {
				Object boost = params.get("boost");
				if (boost != null && (boost instanceof String) == true) {
					// Only a String equal to "1" turns boost on; an Integer 1 or any other value
					// leaves the flag as it was.
					if (boost.toString().equalsIgnoreCase("1")) {
						this.boostEnabled = true;
					}
				}
			}
		} catch (Exception e) {
            LogUtil.logException(TAG, e);
		}
		return this.downloader.startWith(params);
	}

    @Override
    public ErrorCode setOption (String optionKey, Object optionValue) {

        // 保存中のパラメータにも反映する
        Map<String, Object> params = this.params;
        // The option is copied into the stored parameters only when both key and value are
        // non-null, so a request re-issued by parseResult carries it; the downloader receives it
        // either way.
        if (params != null && optionKey != null && optionValue != null) {
            params.put(optionKey, optionValue);
        }

        return this.downloader.setOption(optionKey, optionValue);
    }


    @Override
    public ErrorCode getOption (String optionKey) {

        // 保存中のパラメータから該当キーを削除
        Map<String, Object> params = this.params;
        // Reading an option removes that key from the stored parameters, so requests re-issued
        // from them afterwards no longer include it.
        if (params != null && optionKey != null && params.containsKey(optionKey)) {
        	this.params.remove(optionKey);
        }

        return this.downloader.getOption(optionKey);
    }

	/**
	 * Uses chunks only to learn the file size of a request whose size is unknown. Returns false
	 * for an unknown or cancelled id, or while the chunk holds no complete DATA: line. Returns
	 * true once the size is stored, when the size fails to parse (only logged), or when the size
	 * was already known.
	 */
	@Override
	public synchronized boolean onChunk(Object id, byte[] data, ErrorCode error, Object result) {
		LogUtil.logMessage(LogLevel.Debug, TAG, "CALL onLoading");
		// 対象リクエストが存在しない、またはキャンセル済みの場合は false
		if (id == null || this.requests == null || this.requests.containsKey(id) != true ||
			this.requests.get(id).cancelled == true) {
			return false;
		}

		PageDownloadManager.RequestState state = this.requests.get(id);
		int fileSize = -1;
		if (state != null && state.fileSize < 0) {
			try {
				// For example a chunk starting "DATA:1234\r\n" yields 1234, while a chunk of more
				// than five bytes not starting with "DATA:" throws instead.
				fileSize = this.parseDataSize(data);
			} catch (CodedException e) {
	            LogUtil.logException(TAG, e);
	            return true;
			}
			// ヘッダー判定閾値を超えていない場合は早期return false
			if (fileSize < 0) {
				return false;
			}

			// ファイルサイズが取得できた場合
			LogUtil.logMessage(LogLevel.Debug, TAG, "fileSize detect : " + fileSize + ", id : " + id.toString());
			state.fileSize = fileSize;

			// ファイルサイズ取得時のリクエストデータ
			LogUtil.logMessage(LogLevel.Debug, TAG, "requestedID now");
		    for(Object key : this.requests.keySet()) {
		    	LogUtil.logMessage(LogLevel.Debug, TAG, "id : " + key + ", fileSize : " + this.requests.get(key).fileSize + ", isForce : " + this.requests.get(key).isForce);
		    }
		} else {
			LogUtil.logMessage(LogLevel.Debug, TAG, "illegal State id : " + id);
		}
		return true;
	}

	/**
	 * After the base class handles the finished download, at most one queued entry is started, the
	 * first in comparator order. Integer ids are pages; any other id, such as the "face.bin" entry
	 * from retry(), goes through the base retry. The super calls bypass this class's queueing
	 * checks, and exceptions are logged so they do not leave the callback.
	 */
	@Override
	public synchronized void onComplete(Object id, byte[] result,
			ErrorCode error, Object config) {
		super.onComplete(id, result, error, config);
        if (this.boostEnabled) {
			// キューから次のリクエストを実行
			PendingRequest nextRequest = this.pendingQueue.poll();
			if (nextRequest != null) {
				try {
					Integer next = nextRequest.id instanceof Integer ? (Integer) nextRequest.id : null;
					if (next != null) {
						super.prefetchPage(next, nextRequest.priority);
					} else {
						super.retry();
					}
				} catch (Exception e) {
					LogUtil.logException(TAG, e);
				}
			}
		}
	}

	@Override
	public synchronized ErrorCode resume(Integer goHeadPageNo) {
		// In boost mode the page's queued entry, if any, is dropped before the base resume, so
		// onComplete will not start it later.
		if (this.boostEnabled) {
			PendingRequest targetRequest = null;
			if (goHeadPageNo != null) {
				// 既にキューにある場合はキャンセル
				for (PendingRequest r : this.pendingQueue) {
					if (goHeadPageNo.equals(r.id)) {
						targetRequest = r;
						break;
					}
				}
				if (targetRequest != null) {
					this.pendingQueue.remove(targetRequest);
				}
			}
		}
		return super.resume(goHeadPageNo);
	}

	@Override
	public synchronized ErrorCode finish() {
		// With the queue cleared, onComplete finds nothing left to start after finishing.
		if (this.boostEnabled) {
			this.pendingQueue.clear();
		}
		return super.finish();
	}

	@Override
	public synchronized Map<String, Object> getParams() {
		if (this.params != null) {
			// A copy is returned so caller changes do not reach the stored parameters; null when
			// none are stored.
			return new HashMap<String, Object>(this.params);
		}
		return null;
	}

	/**
	 * In boost mode a complete page is readable at once, and a page with its own live request is
	 * answered by the base class. While another HI download runs, the page is queued at HI and
	 * false is returned. The first live non-HI request met is instead passed to the base resume
	 * and the page goes to the base class, as it does when no request is live.
	 */
	@Override
	public synchronized boolean isReadable(Integer index) throws CodedException {
		if (this.boostEnabled) {
			boolean dept = false;
			// 完了しているか？
			if (this.isComplete(index)) {
				return true;
			} else {
				// ダウンロード完了していない場合
				for (Object key : this.requests.keySet()) {
					PageDownloadManager.RequestState state = this.requests.get(key);
					if (state == null || state.cancelled) continue;

					// 自分自身のリクエストなら呼び出しスレッドに委譲
					if (key.equals(index)) {
						dept = super.isReadable(index);
						return dept;
					} else {
						// Example: asking for page 5 while page 3 downloads at HI queues page 5 as
						// HI; if page 3 ran at another priority, resume(3) is called and page 5
						// goes to the base isReadable.
						if (Downloader.Priority.HI.equals(state.priority)) {
							dept = true;
						} else {
							// 先行はキャンセルする
							super.resume(Integer.parseInt(key.toString()));
							dept = false;
							break;
						}
					}
				}

				// リクエストキューを作成
				this.getPageFileName(index);

				if (dept == false) {
					// 呼び出しスレッドに委譲
					return super.isReadable(index);
				} else {
					PendingRequest req = new PendingRequest();
					req.id = index;
					req.priority = Downloader.Priority.HI;

					// 古いキューのファイルはclean
					for (PendingRequest r : this.pendingQueue) {
						// Unlike prefetchPage, an existing entry is always replaced, so the page
						// ends up queued at HI whatever its earlier priority.
						if (r == null) continue;
						if (r.id != null && r.id.equals(req.id)) {
							// 既存のリクエストを削除
							this.pendingQueue.remove(r);
							break;
						}
					}
					// キューに追加
					this.pendingQueue.add(req);
				}
			}
			return false;
		} else {
			return super.isReadable(index);
		}
	}

	@Override
	public synchronized ErrorCode retry() {
		// In boost mode the base retry runs at once when "face.bin" already has a live request or
		// when nothing is live. Otherwise one "face.bin" entry is queued at HI and SUCCESS is
		// returned; onComplete later sends it to the base retry because its id is not an Integer.
		if (this.boostEnabled) {
			boolean dept = false;
			// ダウンロード完了していない場合
			for (Object key : this.requests.keySet()) {
				PageDownloadManager.RequestState state = this.requests.get(key);
				if ((state != null) && (state.cancelled == false)) {
					dept = true;
					if (key.equals("face.bin")) {
						return super.retry();
					}
				}
			}

			if (dept == false) {
				return super.retry();
			}

			// リクエストキューを作成
			String indexName = "face.bin";
			PendingRequest req = new PendingRequest();
			req.id = indexName;
			req.priority = Downloader.Priority.HI;

			// 過去にリクエストのダウンロードが存在する場合は、削除する
			for (PendingRequest r : this.pendingQueue) {
				if (r == null) continue;
				if (r.id != null && r.id.equals(req.id)) {
					this.pendingQueue.remove(r);
					break;
				}
			}

			// キューに追加
			this.pendingQueue.add(req);
			return jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
		} else {
			return super.retry();
		}
	}

	/**
	 * Returns SUCCESS for null data, or for a valid header when no parameters are stored. With
	 * stored parameters, a valid header's KEY and VU overwrite "key" and "vu", and the result of
	 * re-issuing request() is returned. Header faults become their DownloadError code, other
	 * exceptions FATAL_ERROR, and a ResourceException reaching the outer catch is rethrown.
	 */
	@Override
	protected ErrorCode parseResult(byte[] data) throws ResourceException {
		ErrorCode result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
		if (data == null) {
			return result;
		}

        try {
            String[] headerData = new String[HEADER_PREFIXES.length];

            int headerEndIdx = -1;
            try {
                headerEndIdx = parseHeader(data, headerData);
            } catch (Exception e) {
                CodedException convertException = new CodedException(e, DownloadError.READ_SESSION_HEADER_DOWNLOADMANAGER);
                throw convertException;
            }
            // parseHeader gives 0 unless the data is a run of known header lines ending in a block
            // end with body bytes after it, so the data is then read as an ERROR: reply such as
            // "ERROR:5\r\nMESSAGE:text".
            if (headerEndIdx <= 0) {
                String header = null;
                try {
                    // Fewer than six bytes makes this String constructor throw, which the catch
                    // below turns into ERROR_PARSE_DOWNLOADMANAGER.
                    header = new String(data, 0, 6, "UTF-8");
                    if(header.startsWith("ERROR:")) {
                        // エラーメッセージのパース
                        String errMsgStr = null;
                        int delimiterPos = findLineEnd(data, 0);
                        LogUtil.logMessage(LogLevel.Debug, TAG, "delimiterPos : " + delimiterPos);
                        if (delimiterPos < 0) {
                            errMsgStr = new String( data, 6, data.length - 6, "UTF-8" );
                        } else {
                            // The code text runs from byte 6 up to the CRLF: for "ERROR:5\r\n..."
                            // delimiterPos is 7 and the text is "5". With no CRLF the rest of the
                            // data is used.
                            errMsgStr = new String( data, 6, delimiterPos - 6, "UTF-8" );
                        }

                        int errCode;
                        try {
                            errCode = Integer.parseInt( errMsgStr );
                            LogUtil.logMessage(LogLevel.Debug, TAG, "ErrorCode : " + errCode);
                        } catch (Exception e) {
                            LogUtil.logException(TAG, e);
                            throw e;
                        }
                        // Numbers absent from ERROR_CODES, for example 12, are reported as an
                        // interface mismatch.
                        ErrorCode errorCode = ERROR_CODES.get(errCode);
                        if (errorCode == null) {
                            // 未定義のエラーコード
                            throw new CodedException(DownloadError.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);
                        }
                        String errdMsg = null;
                        ResourceException errResourceException;
                        if(delimiterPos < 0) {
                            errResourceException = new ResourceException(errorCode, null);
                        } else {
                            try {
                                // The message line runs from just after the CRLF to the end of the
                                // data; its first eight characters must be "MESSAGE:", which
                                // substring(8) strips.
                                String errMsgRec = new String( data, delimiterPos + CRLF.length, data.length - delimiterPos - CRLF.length, "UTF-8" );
                                LogUtil.logMessage(LogLevel.Debug, TAG, errMsgRec);
                                if (!errMsgRec.startsWith("MESSAGE:")) {
                                    throw new CodedException(DownloadError.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);
                                }
                                errdMsg = errMsgRec.substring(8);
                                errResourceException = new ResourceException(errorCode, errdMsg);
                            } catch (Exception e) {
                                LogUtil.logException(TAG, e);
                                throw e;
                            }
                        }
                        LogUtil.logMessage(LogLevel.Debug, TAG, errdMsg);
                        throw errResourceException;
                    } else {
                        // 知らないエラーパターン
                        throw new CodedException(DownloadError.ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER);
                    }
                } catch (CodedException e) {
                    // Coded exceptions pass through unchanged; any other exception here, such as a
                    // NumberFormatException from the code text, becomes
                    // ERROR_PARSE_DOWNLOADMANAGER.
                    throw e;
                } catch (Exception e) {
                    throw new CodedException(e, DownloadError.ERROR_PARSE_DOWNLOADMANAGER);
                }
            }
            // headerData slots follow HEADER_PREFIXES, so 0 is DATA, 1 is KEY and 2 is VU.
            if (headerData[0] == null) {
            	throw new CodedException(DownloadError.DATASIZE_NOT_EXIST_DOWNLOADMANAGER);
			} else if (headerData[1] == null) {
	        	throw new CodedException(DownloadError.KEY_NOT_EXIST_DOWNLOADMANAGER);
			} else if (headerData[2] == null) {
	        	throw new CodedException(DownloadError.VU_NOT_EXIST_DOWNLOADMANAGER);
			}

            int dataSize = 0;
            try {
            	dataSize = Integer.parseInt(headerData[0]);
            } catch (Exception e) {
            	throw new CodedException(e, DownloadError.DATASIZE_NOT_INTEGER_DOWNLOADMANAGER);
			}
            // DATA must fit in the bytes after the header: with a 25-byte header in 28 bytes of
            // data, sizes 0 to 3 pass and 4 fails.
            if (dataSize < 0 || dataSize > data.length - headerEndIdx) {
            	throw new CodedException(DownloadError.DATASIZE_INVALID_DOWNLOADMANAGER);
            }

            // KEY情報を更新(Page切り替え時)
            Map<String, Object> params = this.params;
            if (params != null) {
			    // The stored map is edited under its own lock and then passed to request(), which
			    // keeps the same reference and re-reads the boost flag.
			    synchronized (params) {
			        this.params.put("key", headerData[1]);
			        this.params.put("vu", headerData[2]);

			        LogUtil.logMessage(LogLevel.Debug, TAG, "KEY UPDATE");
			        LogUtil.logMessage(LogLevel.Debug, TAG, "VU UPDATE : " + headerData[2]);
			        return this.request(this.params);
    		   }
            }
        } catch(ResourceException e) {
    		throw e;
        } catch (CodedException e) {
            result = e.getErrorCode();
        } catch (Exception e) {
        	result = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.FATAL_ERROR;
        }
		return result;
	}

	@Override
	public synchronized void onPageChanged() {
		// In boost mode every queued entry whose priority is not HI is dropped, with the queue
		// logged before and after; HI entries, such as those from isReadable and retry, stay
		// queued.
		if (this.boostEnabled == true) {
			StringBuffer sb = new StringBuffer("CheckRequestData before : ");
			for(PendingRequest r : this.pendingQueue) {
				if (r != null) {
					sb.append(r.id.toString()).append(" Pri : ").append(r.priority.name()).append(", ");
				}
			}
			LogUtil.logMessage(LogLevel.Debug, TAG, sb.toString());

			// 優先度HI以外のリクエストを削除
			Iterator<PendingRequest> it = this.pendingQueue.iterator();
			while (it.hasNext()) {
				PendingRequest r = it.next();
				if (r != null && !Downloader.Priority.HI.equals(r.priority)) {
					it.remove();
				}
			}

			sb = new StringBuffer("CheckRequestData after : ");
			for(PendingRequest r : this.pendingQueue) {
				if (r != null) {
					sb.append(r.id.toString()).append(" Pri : ").append(r.priority.name()).append(", ");
				}
			}
			LogUtil.logMessage(LogLevel.Debug, TAG, sb.toString());
		}
	}

	/**
	 * PriorityをもとにPendingRequestを処理するためのcomparator実装
	 */
	public class PriorityComparator implements Comparator<PendingRequest> {
		/**
		 * A negative result puts r1 first, so an entry whose priority preempts the other's is
		 * polled first; equal priorities give 0. A null request or priority throws
		 * NullPointerException.
		 */
		@Override
		public int compare(PendingRequest r1, PendingRequest r2) {
			if (r1 != null && r2 != null && r1.priority != null && r2.priority != null) {
				if (r1.priority.preempts(r2.priority)) return -1;
				if (r1.priority.equals(r2.priority)) return 0;
				return 1;
			}
			throw new NullPointerException("arguments null");
		}
	}

	/**
	 * PendingRequestを表すクラス
	 */
	private class PendingRequest
	{
		// リクエストID
		Object id = null;
		// 優先度
		Downloader.Priority priority = null;
	}

    private static final byte CRLF[] = { '\r', '\n' };
    /**
     * A header ends with three CRLFs, the first of which is also the terminator of the last header
     * line.
     */
    private static final byte BLOCK_END[] = { '\r', '\n', '\r', '\n', '\r', '\n' };
    /**
     * A prefix's index is the headerData slot that parseHeader fills for it.
     */
    private static final String HEADER_PREFIXES[] = { "DATA:", "KEY:", "VU:" };

    /**
     * Maps the number after "ERROR:" to a DownloadError code; get() returns null for any number
     * not put below.
     */
    private static final Map<Integer, ErrorCode> ERROR_CODES = new HashMap<Integer, ErrorCode>();

    static {
    	ERROR_CODES.put(1, DownloadError.PARAM_CPID_NON_DOWNLOADMANAGER);		//必須パラメータ「cpid」がない
        ERROR_CODES.put(2, DownloadError.PARAM_NAME_NON_DOWNLOADMANAGER);		//必須パラメータ「name」がない
        ERROR_CODES.put(3, DownloadError.PARAM_FILE_NON_DOWNLOADMANAGER);		//必須パラメータ「file」がない
        ERROR_CODES.put(1, DownloadError.PARAM_CPID_NON_DOWNLOADMANAGER);
        ERROR_CODES.put(4, DownloadError.CPID_PASS_NOT_CORRECT_DOWNLOADMANAGER);	// cpidパスワード認証エラー
        ERROR_CODES.put(5, DownloadError.KEY_TIMEOVER_DOWNLOADMANAGER);			// 認証キー有効時間の超過
        ERROR_CODES.put(6, DownloadError.KEY_AUTHORIZE_DOWNLOADMANAGER);			// 認証結果未取得
        ERROR_CODES.put(7, DownloadError.REDIRECT_ID_DOWNLOADMANAGER);				// redirect_id URL 不正
        ERROR_CODES.put(8, DownloadError.REDIRECT_TIMEOUT_DOWNLOADMANAGER);		// redirect_id URL 有効時間期限切れ
        ERROR_CODES.put(9, DownloadError.REDIRECT_LICENSE_DOWNLOADMANAGER);		// redirect_id URL ライセンス未取得
        ERROR_CODES.put(10, DownloadError.REDIRECT_BAD_NAME_DOWNLOADMANAGER);		// redirect_id URL name取得異常
        ERROR_CODES.put(11, DownloadError.FILE_NOT_EXIST_DOWNLOADMANAGER);			// ファイルが存在しない
        ERROR_CODES.put(9999, DownloadError.SERVER_FATAL_DOWNLOADMANAGER);      // サーバー側の致命的エラー
    }

    private static boolean isBlockEndAt(byte[] buf, int startIdx)
    {
        // Returns false instead of reading past the end when fewer than six bytes remain from
        // startIdx.
        if (buf == null || startIdx < 0 || buf.length < startIdx + BLOCK_END.length)
            return false;

        for (int i = 0; i < BLOCK_END.length; i++)
        {
            if (buf[startIdx + i] != BLOCK_END[i])
                return false;
        }
        return true;
    }

    /**
     * Returns -1 while no size can be read: null data, five bytes or fewer, or no CRLF after
     * "DATA:". Longer data not starting with "DATA:", or a size that is not an integer, throws
     * ERROR_PARSE_DOWNLOADMANAGER.
     */
    private static int parseDataSize(byte[] buf) throws CodedException {
        try {
            int dataSize = -1;
            if (buf != null) {
                if (buf.length > "DATA:".getBytes().length) {
                    try {
                        if ("DATA:".equals(new String(buf, 0, 5, "UTF-8"))) {
                            int end = findLineEnd(buf, 0);
                            if (end >= 0) {
                                // The size text lies between byte 5 and the CRLF; "DATA:\r\n"
                                // gives an empty string, which parseInt rejects.
                                dataSize = Integer.parseInt( new String(buf, 5, end - 5, "UTF-8") );
                            }
                        } else {
                            throw new CodedException(DownloadError.ERROR_PARSE_DOWNLOADMANAGER);
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new CodedException(e, DownloadError.ERROR_PARSE_DOWNLOADMANAGER);
                    }
                }
            }
            return dataSize;
        } catch (CodedException e) {
            throw e;

        } catch (Exception e) {
            throw new CodedException(e, DownloadError.ERROR_PARSE_DOWNLOADMANAGER);
        }
    }

    private static int findLineEnd(byte[] buf, int startIdx)
    {
        // Gives the index of the '\r' of the first CRLF at or after startIdx, or -1: for "AB\r\nC"
        // it is 2. The loop bound keeps idx + 1 inside the array.
        int retIndex = -1;
        if (buf != null) {
            for (int idx = startIdx; idx + CRLF.length - 1 < buf.length; idx++) {
                boolean found = true;
                for (int i = 0; i < CRLF.length; i++) {
                    if (buf[idx + i] != CRLF[i]) {
                        found = false;
                        break;
                    }
                    if (i == CRLF.length - 1 && found) {
                        retIndex = idx;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return retIndex;
    }

    private static int findBlockEnd(byte[] buf, int startIdx)
    {
        // Gives the index where the first three-CRLF run starts at or after startIdx, or -1. The
        // loop bound needs at least one byte after the run, so a run ending at the last byte of
        // buf is not found.
        int retIndex = -1;
        if (buf != null && startIdx >= 0 && buf.length >= startIdx + BLOCK_END.length) {
            for (int idx = startIdx; idx + BLOCK_END.length < buf.length; idx++) {
                boolean found = true;
                for (int i = 0; i < BLOCK_END.length; i++) {
                    if (buf[idx + i] != BLOCK_END[i]) {
                        found = false;
                        break;
                    }
                    if (i == BLOCK_END.length - 1 && found) {
                        retIndex = idx;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return retIndex;
    }

    /**
     * Fills headerData and returns the offset of the first body byte. It returns 0 when a line
     * lacks a CRLF or a known prefix, or when no body byte follows the block end.
     */
    private static int parseHeader(byte[] buf, String headerData[])
    {
        for (int i = 0; i < headerData.length; i++)
        {
            // Slots are reset first, so a missing header line leaves null, which parseResult
            // reports.
            headerData[i] = null;
        }

        int idx = 0;
        while (idx < buf.length)
        {
            int end = findLineEnd(buf, idx);
            if (end < 0)
            {
                return 0;
            }
            int headerLength = end - idx;
            if (headerLength > 0)
            {
                String header = null;
                try
                {
                    header = new String(buf, idx, headerLength, "UTF-8");
                }
                catch (Exception e)
                {
                }
                if (header == null)
                {
                    return 0;
                }
                boolean found = false;
                for (int i = 0; i < HEADER_PREFIXES.length; i++)
                {
                    if (header.startsWith(HEADER_PREFIXES[i]))
                    {
                        headerData[i] = header.substring(HEADER_PREFIXES[i].length());
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    return 0;
                }
                // idx stops on the line's CRLF, which the next pass sees as an empty line: a
                // three-CRLF run ends the header, a lone CRLF is skipped.
                // "DATA:3\r\nKEY:k\r\nVU:v\r\n\r\n\r\nabc" returns 25, the index of "a".
                idx = end;
            }
            else if (isBlockEndAt(buf, idx))
            {
                idx += BLOCK_END.length;
                break;
            }
            else
            {
                idx += CRLF.length;
            }
        }
        // A header ending exactly at the end of buf leaves no body and returns 0, the same value
        // as a malformed header.
        return idx >= buf.length ? 0 : idx;
    }
}
