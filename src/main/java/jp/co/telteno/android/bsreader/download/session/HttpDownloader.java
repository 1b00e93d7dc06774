/*
 * Runs HTTP downloads for a server-side CGI on worker threads, with at most three tasks held at
 * once in a fixed slot array. startWith stores the session values and the boost flag, load splits
 * a base URL into host and path, and setOption adds extra request parameters. enqueue or
 * enqueueAsync then merges all of these with a file path in buildParams and starts a DownloadTask
 * on its own thread. That thread steps a state machine from IDLE through connecting and reading to
 * FINISH, reports partial data through onChunk and the final body through onComplete, then frees
 * its slot.
 */
package jp.co.telteno.android.bsreader.download.session;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.LogUtil;
import app.log.LogUtil.LogLevel;
import jp.co.telteno.android.bsreader.download.DownloadCallback;
import jp.co.telteno.android.bsreader.download.Downloader;
import jp.co.telteno.android.bsreader.download.error2.DownloaderError;
import jp.co.telteno.android.bsreader.core.error.code.ErrorCode;

/**
 * ダウンローダ本体
 */
public class HttpDownloader implements Downloader {

	/** TAG */
	private final String TAG = HttpDownloader.class.getSimpleName();

	/** 同時に処理可能なダウンロードスレッド数 */
	private final static int CONCURRENT_COUNT = 3;

	/** URLパースの正規表現 */
	private final static Pattern URL_PATTERN = Pattern.compile("^([-_.!~*\\'()a-zA-Z0-9;\\:\\@&=+\\$,%#]+)([-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$");

	/** ダウンロードを行うURLパス */
	private String url = null;
	/** HTTPリクエスト時に指定するHOSTパス */
	private String host = null;
	/** HTTPリクエスト時に指定するPATHパス */
	private String path = null;
	/** CGIを指示するURLパス */
	private String cgi = null;
	/** 名前 */
	private String name = null;
	/** キー */
	private String key = null;
	/**
	 * Set from the "vu" entry in startWith and sent under the same key by buildParams.
	 */
	private String vu = null;
	/** CPID */
	private String cpid = null;
	/**
	 * Optional values from startWith; buildParams sends each of these three as an empty string
	 * while it is null.
	 */
	private String xid = null;
	private String yid = null;
	private String aid = null;
	/**
	 * Sent as the "ssl" parameter; enqueue reads it back and uses HTTPS only when it equals "1".
	 */
	private String ssl = null;
	/** 追加のリクエストパラメータ */
	private Map<String, Object> params = new HashMap<String, Object>();
	/** boostモード（接続を逐次化する） */
	private boolean boost = false;
	/** 最終接続時のシステムタイム */
	private long lastRequestTime = -1;
	/** 接続セマフォ */
	private final Semaphore requestSemaphore = new Semaphore(1);

	/** ダウンロードタスクマネージャ */
	private DownloadTask[] tasks = new DownloadTask[CONCURRENT_COUNT];

	/**
	 * ダウンロードを1件処理するタスク
	 */
	private class DownloadTask implements Runnable {

		/** TAG */
		private final String TAG = DownloadTask.class.getSimpleName();

		/** 処理状況 */
		private TaskState state = TaskState.IDLE;

		/** 入力ストリーム */
		private InputStream inputStream = null;
		/** 応答ボディ */
		private byte[] responseBody = null;
		/** 応答ステータスコード */
		private int responseCode = HttpURLConnection.HTTP_OK;

		/** コネクションコンテキスト */
		private HttpURLConnection connection = null;
		/** 取得した応答データを書きだすストリーム */
		private ByteArrayOutputStream outputBuffer = null;
		/** 取得した応答データを書きだすストリームの弱参照 */
		private WeakReference<ByteArrayOutputStream> outputBufferRef = null;
		/** 接続タイムアウト(ms) */
		private int connectTimeout = 60 * 1000;
		/** データダウンロードタイムアウト(ms) */
		private int readTimeout = 60 * 1000;
		/** 通信プロトコル */
		private Protocol protocol = Protocol.HTTP;
		/** 接続ホスト */
		private String host = null;
		/** 接続パス */
		private String path = null;
		/** 通信メソッド */
		private HttpMethod method = HttpMethod.POST;
		/** リクエストパラメータ群 */
		private Map<String, String> params = null;
		/** データダウンロードバッファサイズ */
		private int bufferSize = 1024 * 1024;
		/** コールバック */
		private DownloadCallback listener = null;
		/** 識別子 */
		private Object id = null;
		/** ダウンロード結果コード */
		private jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;
		/** エラーオブジェクト */
		private Object error = null;
		/** キャンセルフラグ */
		private volatile boolean cancelled = false;
		/** バッファ */
		private byte[] readBuffer = null;
		/** 開始フラグ */
		private volatile boolean started = false;
		/** スレッド */
		private volatile Thread thread = null;
		/** ダウンロード優先度 */
		private volatile Priority priority = Priority.MID;

		/** 接続タイムアウト時の残り再試行回数 */
		private int retry_conect = 2;

		/** 途中経過の通知を打ち切るフラグ */
		private boolean chunkCompleted = false;

		/** 読み取り済みバイト数 */
		private volatile int bytesRead = 0;

		/**
		 * 内部のデータをリセット
		 */
		private synchronized void reset() {
			// Closes the streams and clears the per-attempt results but keeps the request settings
			// (host, path, params, listener, id), so the next dispatchState starts again from IDLE
			// with the same request; onConnecting uses this to retry after a connection timeout.
			if (inputStream != null) {

				// 入力ストリームの解放
				try {
					inputStream.close();
				} catch (Exception e) {
					LogUtil.logMessage(LogLevel.Warning, TAG, "Exception occur@InputStream#Close()");
				}
				inputStream = null;
			}

			// The buffer is reached through the weak reference; when that reference is already
			// empty there is nothing to close.
			if (outputBufferRef != null && outputBufferRef.get() != null) {

				// 出力ストリームの解放
				try {
					outputBuffer = null;
					outputBufferRef.get().close();
				} catch (Exception e) {
					LogUtil.logMessage(LogLevel.Warning, TAG, "Exception occur@OutputStream#Close()");
				}

				outputBufferRef.clear();
				outputBufferRef = null;
			}

			// Going back to IDLE makes the next dispatchState call openConnection again, and
			// setting result to SUCCESS keeps run's loop going.
			state = TaskState.IDLE;
			responseBody = null;
			responseCode = HttpURLConnection.HTTP_OK;
			connection = null;
			outputBuffer = null;
			result = ErrorCode.SUCCESS;
			error = null;
			readBuffer = null;
		}

		/**
		 * 現在の状態に応じて処理の振り分けを行う
		 */
		private void dispatchState() {

			// Each call performs one step for the current state. The handlers move state forward
			// only while result is still SUCCESS, so run keeps calling this until FINISH, an error
			// or a cancel. id must be non-null here because it is used as the log tag.
			switch (state) {
				case IDLE:
					LogUtil.logMessage(LogLevel.Debug, id.toString(), "State idle@0x" + Integer.toHexString(this.hashCode()));
					openConnection();
					break;
				case CONNECTING:
					LogUtil.logMessage(LogLevel.Debug, id.toString(), "State connecting@0x" + Integer.toHexString(this.hashCode()));
					onConnecting();
					break;
				case CONNECTED:
					LogUtil.logMessage(LogLevel.Debug, id.toString(), "State connected@0x" + Integer.toHexString(this.hashCode()));
					onConnected();
					break;
				case READING:
					LogUtil.logMessage(LogLevel.Debug, id.toString(), "State reading@0x" + Integer.toHexString(this.hashCode()));
					onReading();
					break;
				case READED:
					LogUtil.logMessage(LogLevel.Debug, id.toString(), "State readed@0x" + Integer.toHexString(this.hashCode()));
					onReaded();
					break;
				case FINISH:
					LogUtil.logMessage(LogLevel.Debug, id.toString(), "State finish@0x" + Integer.toHexString(this.hashCode()));
					break;
			}
		}

		/**
		 * 接続作業完了時
		 */
		private void onConnected() {

			// Any status other than 200 sets HTTP_STATUS_DOWNLOADER and an error text for
			// onComplete. An IOException sets the code to 500 first, so it also ends up reported
			// as HTTP_STATUS_DOWNLOADER.
			if (connection != null) {
				try {
					responseCode = connection.getResponseCode();
				}
				catch (IOException e) {
					LogUtil.logException(TAG, e);
					responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
					result = DownloaderError.CONNECTED_IO_DOWNLOADER;
				}

				if (responseCode != HttpURLConnection.HTTP_OK) {
					result = DownloaderError.HTTP_STATUS_DOWNLOADER;
					error = new String("HTTP Status Code : " + responseCode);
				} else {
					try {
						inputStream = connection.getInputStream();
						// While reading, outputBuffer holds the buffer strongly; the weak
						// reference is the handle that reset and cleanup use to close it.
						outputBufferRef = new WeakReference<ByteArrayOutputStream>(new ByteArrayOutputStream());
						outputBuffer = outputBufferRef.get();
					}
					catch (IllegalStateException e) {
						LogUtil.logException(TAG, e);
						result = DownloaderError.ILLEGAL_STATE_DOWNLOADER;
					}
					catch (IOException e) {
						LogUtil.logException(TAG, e);
						result = DownloaderError.CONNECTED_IO_DOWNLOADER;
					}
				}
			} else {
				result = DownloaderError.CONNECTED_NULL_DOWNLOADER;
			}

			// Only a fully successful step moves on to READING, and the byte counter restarts at 0
			// for getProgress.
			if (result.equals(ErrorCode.SUCCESS)) {
				state = TaskState.READING;
				bytesRead = 0;
			}
		}

		/**
		 * 接続作業時
		 */
		private void onConnecting() {
			// Sends the request. GET only connects, and POST writes the parameters as a form body.
			// Without boost this happens at once. With boost the task must win the shared
			// semaphore and more than 500 ms must have passed since lastRequestTime; otherwise it
			// returns with state still CONNECTING, and run calls it again.
			if (connection != null) {

				// boostモードで接続セマフォを取得済みかどうか
				boolean acquired = false;
				try {
					if (!boost) {
						if (method == HttpMethod.GET) {
							connection.connect();
						} else {
							// Builds the form body, e.g. {a=1, b=x y} gives "a=1&b=x+y" because
							// URLEncoder turns a space into '+'. Pair order follows the HashMap.
							StringBuffer param = new StringBuffer(4 * 1024);
							if (params != null && params.size() > 0) {
								for (String key : params.keySet()) {
									param.append(key);
									param.append('=');
									param.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
									param.append('&');
								}
								// Drops the '&' left after the last pair. The check sits inside
								// the non-empty branch, so an empty map writes an empty body.
								if (param.charAt(param.length() - 1) == '&') {
									param.deleteCharAt(param.length() - 1);
								}
							}
							// getOutputStream opens the connection itself, so POST needs no
							// connect() call.
							OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
							outputStream.write(param.toString());
							outputStream.close();
						}
					} else {
						// tryAcquire does not block. A task that loses returns with its state
						// unchanged and tries again on its next loop turn.
						if (!requestSemaphore.tryAcquire()) {
							LogUtil.logMessage(LogLevel.Debug, id.toString(), "wait request");
							return;
						}

						LogUtil.logMessage(LogLevel.Debug, id.toString(), "aquire ok");
						acquired = true;
						// With lastRequestTime at 1000 ms, a task arriving at 1400 ms waits and
						// one at 1501 ms proceeds. The initial value of -1 lets the first request
						// through.
						if (System.currentTimeMillis() - lastRequestTime > 500) {
							try {
								LogUtil.logMessage(LogLevel.Debug, id.toString(), "execute request");

								if (method == HttpMethod.GET) {
									connection.connect();
								} else {
									StringBuffer param = new StringBuffer(4 * 1024);
									if (params != null && params.size() > 0) {
										for (String key : params.keySet()) {
											param.append(key);
											param.append('=');
											param.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
											param.append('&');
										}
										if (param.charAt(param.length() - 1) == '&') {
											param.deleteCharAt(param.length() - 1);
										}
									}
									OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
									outputStream.write(param.toString());
									outputStream.close();
								}

							} finally {
								// The time is stamped in finally, so a request that throws still
								// delays the next one by 500 ms.
								lastRequestTime = System.currentTimeMillis();
							}
						} else {
							LogUtil.logMessage(LogLevel.Debug, id.toString(), "wait request");
							return;
						}
					}
				}
				catch (SocketTimeoutException e) {
					LogUtil.logException(TAG, e);
					result = DownloaderError.CONNECTION_TIMEOUT_DOWNLOADER;
				}
				catch (IOException e) {
					LogUtil.logException(TAG, e);
					result = DownloaderError.CONNECTING_IO_DOWNLOADER;
				}
				finally {
					// Only the task that took the semaphore releases it, and that includes the
					// early return on the spacing check inside try.
					if (acquired) {
						LogUtil.logMessage(LogLevel.Debug, id.toString(), "aquire release");
						requestSemaphore.release();
					}
				}
			} else {
				result = DownloaderError.CONNECTING_NULL_DOWNLOADER;
			}

			// A connection timeout with retries left calls reset, which returns to IDLE and sets
			// result back to SUCCESS, so run reconnects. retry_conect starts at 2, giving three
			// attempts in all. After that, CONNECTION_TIMEOUT_DOWNLOADER stays and the task ends.
			if (result.equals(ErrorCode.SUCCESS)) {
				state = TaskState.CONNECTED;
			} else if (result.equals(DownloaderError.CONNECTION_TIMEOUT_DOWNLOADER)) {
				LogUtil.logMessage(LogLevel.Debug, TAG, "retry connecting count : " + retry_conect);
				if (retry_conect > 0) {
					this.reset();
					retry_conect--;
				}
			}
		}

		/**
		 * 接続作業を開始する
		 */
		private void openConnection() {

			readBuffer = new byte[bufferSize];
			String scheme = (protocol == Protocol.HTTPS) ? "https://" : "http://";
			StringBuffer url = new StringBuffer(128);
			url.append(scheme);
			url.append(host);
			url.append(path);

			try {
				// Sets the process-wide http.agent system property from the device model and the
				// default locale before each connection; a failure here is only logged.
				System.setProperty("http.agent", String.format("Android BS Hybrid(%s; %s-%s)",
																Build.MODEL,
																Locale.getDefault().getLanguage(),
																Locale.getDefault().getCountry()));
			} catch (Exception e) {
				LogUtil.logException(TAG, e);
			}

			// For GET the parameters go into the query string as key=value pairs joined by '&', so
			// {a=1, b=2} gives "?a=1&b=2" in HashMap order. Values are URL-encoded as UTF-8. For POST
			// the same form is written as the request body in onConnecting.
			if (method == HttpMethod.GET) {
				if (params != null && params.size() > 0) {
					url.append('?');
					for (String key : params.keySet()) {
						url.append(key);
						url.append('=');
						try {
							// URLEncoder throws UnsupportedEncodingException, which is an
							// IOException; it is only logged, and the key is left with an empty
							// value.
							url.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
						}
						catch (IOException e) {
							LogUtil.logException(TAG, e);
						}
						url.append('&');
					}
					if (url.charAt(url.length() - 1) == '&') {
						url.deleteCharAt(url.length() - 1);
					}
				}

				LogUtil.logMessage(LogLevel.Info, TAG, "GET Request url : " + url.toString());

				try {
					// openConnection does not contact the server yet; the request goes out in
					// onConnecting.
					connection = (HttpURLConnection)(new URL(url.toString())).openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(connectTimeout);
			    	connection.setReadTimeout(readTimeout);
				}
				catch (MalformedURLException e) {
					// A malformed URL is only logged. connection stays null and result stays
					// SUCCESS, so onConnecting then reports CONNECTING_NULL_DOWNLOADER.
					LogUtil.logException(TAG, e);
				}
				catch (IOException e) {
					LogUtil.logException(TAG, e);
				}
			} else {

				LogUtil.logMessage(LogLevel.Info, TAG, "POST Request url : " + url.toString());

				try {
					connection = (HttpURLConnection)(new URL(url.toString())).openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8;");
					connection.setConnectTimeout(connectTimeout);
			    	connection.setReadTimeout(readTimeout);
				}
				catch (MalformedURLException e) {
					LogUtil.logException(TAG, e);
				}
				catch (IOException e) {
					LogUtil.logException(TAG, e);
				}
			}

			// Nothing in this method changes result, so the state advances whenever result was
			// SUCCESS on entry.
			if (result.equals(ErrorCode.SUCCESS)) {
				state = TaskState.CONNECTING;
			}
		}

		/**
		 * 読み取り作業完了時
		 */
		private void onReaded() {

			// Copies the collected bytes into responseBody, which run passes to onComplete, then
			// closes and drops the buffer.
			if (outputBuffer != null) {
				responseBody = outputBuffer.toByteArray();

				// 出力ストリームの開放
				try {
					outputBuffer.close();
				} catch (IOException e) {
					LogUtil.logException(TAG, e);
				}
				outputBufferRef.clear();
				outputBufferRef = null;
				outputBuffer = null;
			} else {
				result = DownloaderError.READED_NULL_DOWNLOADER;
			}

			if (result.equals(ErrorCode.SUCCESS)) {
				state = TaskState.FINISH;
			}
		}

		/**
		 * 読み取り作業
		 */
		private void onReading() {

			// Each call reads one chunk of at most bufferSize bytes, and run loops back here until
			// read returns -1.
			if (inputStream != null && outputBuffer != null && readBuffer != null) {
				try {

					int actual = inputStream.read(readBuffer, 0, bufferSize);

					LogUtil.logMessage(LogLevel.Debug, id.toString(), "actual : " + actual);

					// A zero-length read changes nothing, and run simply calls this again.
					if (actual == 0) {
						return;
					}
					
					// -1 marks the end of the stream. Moving to READED lets onReaded collect the
					// bytes.
					if (actual < 0) {

						// すべて読み取り完了
						state = TaskState.READED;

						// 入力ストリームの解放
						inputStream.close();
						inputStream = null;
						
						return;
					}

					// 読み取ったデータを蓄積
					outputBuffer.write(readBuffer, 0, actual);

					// bytesRead is volatile because getProgress reads it from other threads.
					bytesRead += actual;

					// 途中経過をコールバックに通知
					DownloadCallback l = null;
					// listener is copied under the task's lock because cancel clears it from
					// another thread.
					synchronized (this) {
						l = listener;
					}

					// onChunk receives everything read so far, not just this chunk; after reads of
					// 1000 and 500 bytes the second call gets 1500 bytes. Once the callback
					// returns true, no more chunks are reported.
					if (!chunkCompleted && l != null) {
						chunkCompleted = l.onChunk(id, outputBuffer.toByteArray(), result, null);
					}
					
				}
				catch (IOException e) {
					LogUtil.logException(TAG, e);
					result = DownloaderError.READING_IO_DOWNLOADER;
				}
			} else {
				result = DownloaderError.READING_NULL_DOWNLOADER;
			}
		}

		/** ダウンローダを解放 */
		private void cleanup(boolean is_cancel) {

			// A cancelled task skips releaseTask, because createTask, start and find, which
			// cancel, already replace or clear the slot themselves.
			if (!is_cancel) {
				releaseTask(id);
			}

			// Under the task's lock, restores the fields to their starting values and disconnects
			// the connection. priority becomes LOW, while retry_conect, chunkCompleted and
			// bytesRead keep their values.
			synchronized (this) {
				if (inputStream != null) {

					// 入力ストリームの解放
					try {
						inputStream.close();
					} catch (Exception e) {
						LogUtil.logMessage(LogLevel.Warning, TAG, "Exception occur@InputStream#Close()");
					}
					inputStream = null;
				}
	
				if (outputBufferRef != null && outputBufferRef.get() != null) {
	
					// 出力ストリームの解放
					try {
						outputBuffer = null;
						outputBufferRef.get().close();
					} catch (Exception e) {
						LogUtil.logMessage(LogLevel.Warning, TAG, "Exception occur@OutputStream#Close()");
					}
	
					outputBufferRef.clear();
					outputBufferRef = null;
				}
	
				state = TaskState.IDLE;
				responseBody = null;
				responseCode = HttpURLConnection.HTTP_OK;
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
				outputBuffer = null;
				connectTimeout = 60 * 1000;
				readTimeout = 60 * 1000;
				protocol = Protocol.HTTP;
				host = null;
				path = null;
				method = HttpMethod.POST;
				params = null;
				bufferSize = 1024 * 1024;
				listener = null;
				id = null;
				result = ErrorCode.SUCCESS;
				error = null;
				cancelled = false;
				readBuffer = null;
				started = false;
				thread = null;
				priority = Priority.LOW;
			}
		}

		/** キャンセル */
		public synchronized void cancel() {
			// Only sets the flag. The worker thread sees it at its next loop turn, and a connect
			// or read that is already blocking is not interrupted. Clearing listener means neither
			// onChunk nor onComplete is called after this.
			cancelled = true;
			listener = null;
		}

		/**
		 * ダウンロードの開始
		 * @param protocol 通信プロトコル
		 * @param host 接続ホスト
		 * @param path 接続パス
		 * @param method HTTPメソッド (POST or GET)
		 * @param params リクエストパラメータ群
		 * @param listener コールバック
		 * @param id 識別子
		 * @param priority ダウンロード優先度
		 */
		public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode start(Protocol protocol, String host, String path, HttpMethod method, Map<String, String> params,
									DownloadCallback listener, Object id, Priority priority) {

			// The settings are taken only on the first call. Each call creates and starts a new
			// thread running this task, with HI, MID and LOW mapped to thread priorities 10, 5 and
			// 1.
			jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;

			if (!started) {
				this.protocol = protocol;
				this.host = host;
				this.path = path;
				this.method = method;
				this.params = params;
				this.listener = listener;
				this.id = id;
				this.priority = priority;
			}

			started = true;
			thread = new Thread(this);
			switch (this.priority) {
			case HI:
				thread.setPriority(Thread.MAX_PRIORITY);
				break;
			case MID:
				thread.setPriority(Thread.NORM_PRIORITY);
				break;
			case LOW:
				thread.setPriority(Thread.MIN_PRIORITY);
				break;
			default:
				thread.setPriority(Thread.NORM_PRIORITY);
				break;

			}
			thread.start();

			return result;
		}

		/** 識別子取得 */
		public Object getId() {
			return id;
		}

		/** ダウンロード優先度取得 */
		public synchronized Priority getPriority() {
			return this.priority;
		}
	
		/** ダウンロード済み容量取得 */
		public int getProgress() {
			// Returns the bytes read so far; this is reset to 0 when reading begins.
			return (bytesRead != -1) ? bytesRead : -1;
		}

		/** キャンセル状態の取得 */
		public synchronized boolean isCancelled() {
			return cancelled;
		}

		/** ダウンロード優先度変更 */
		public synchronized void setPriority(Priority priority) {
			// Does nothing until start has created the thread, and calls setPriority on the thread
			// only when the mapped value differs from the current one.
			if (thread != null) {
				this.priority = priority;

				int current = thread.getPriority();
				int now;
				switch (this.priority) {
				case HI:
					now = Thread.MAX_PRIORITY;
					break;
				case MID:
					now = Thread.NORM_PRIORITY;
					break;
				case LOW:
					now = Thread.MIN_PRIORITY;
					break;
				default:
					now = Thread.NORM_PRIORITY;
					break;

				}
	
				if (current != now) {
					thread.setPriority(now);
				}
			}
		}

		@Override
		public void run() {

			try {

				try {

					// started is set by start before the thread is created, so only a task that
					// has not been started reports PARAM_DOWNLOADER.
					if (started) {

						boolean loop = false;
						do {
							dispatchState();
							// Keeps stepping while the state is not FINISH and result is SUCCESS,
							// checking the cancel flag once per step. Reaching FINISH or any error
							// sets loop and leaves.
							if (!state.equals(TaskState.FINISH)) {
								if (result.equals(ErrorCode.SUCCESS)) {
									if (isCancelled()) {
										// キャンセルを行う
										LogUtil.logMessage(LogLevel.Debug, TAG, "CANSEL DOWNLOAD ID:" + id + ", STATE:" + state);
										// Cancelling overwrites result, so the task stops at
										// whatever state it had reached.
										result = ErrorCode.CANCEL_DOWNLOADER;
										break;
									}
									continue;
								}
							}
	
							loop = true;
						} while (!loop);
	
					} else {

						result = ErrorCode.PARAM_DOWNLOADER;
					}
				}
				catch (Exception e) {
					// Any unexpected exception from a step ends the task with FATAL_DOWNLOADER
					// instead of escaping the thread.
					result = ErrorCode.FATAL_DOWNLOADER;
					LogUtil.logException(TAG, e);
				}

				DownloadCallback l = null;
				synchronized (this) {
					l = listener;
				}
				// Called with the body (null unless reading finished), the result and the error
				// text. It is skipped after cancel because cancel clears listener, and an
				// exception it throws is only logged.
				if (l != null) {
					try {
						l.onComplete(id, responseBody, result, error);
					}
					catch (Exception e) {
						LogUtil.logException(TAG, e);
					}
				}
			} finally {
				// Runs in finally, so the streams, the connection and the slot are released on
				// every exit path.
				cleanup(isCancelled());
			}
		}
	}

	/** 通信プロトコル */
	private enum Protocol {
		/** HTTP */
		HTTP,
		/** HTTPS */
		HTTPS;

	}

	/** HTTPメソッド */
	private enum HttpMethod {
		/** POST */
		POST,
		/** GET */
		GET,
	}

	/** 処理状況 （変更する場合はdispatchState関数もあわせて見直すこと） */
	private enum TaskState {
		/** 待機状態 */
		IDLE,
		/** 接続中 */
		CONNECTING,
		/** 接続完了 */
		CONNECTED,
		/** 読み取り中 */
		READING,
		/** 読み取り完了 */
		READED,
		/** タスク完了 */
		FINISH;

		@Override
		public String toString() {
			return this.name();
		}
	}

	/**
	 * 同期したタスク開放処理
	 * @param id 識別子
	 */
	private synchronized void releaseTask(Object id) {

		// Matches ids by hashCode, so two ids with equal hash codes count as the same; only the
		// first matching slot is cleared.
		if (id != null) {
			for (int index = 0 ; index < tasks.length ; index++) {
				if (tasks[index] != null && tasks[index].getId() != null) {
					if (id.hashCode() == tasks[index].getId().hashCode()) {
						tasks[index] = null;
						break;
					}
				}
			}
		}
	}

	/**
	 * 空いているダウンロードタスクを生成して返す
	 */
	private synchronized DownloadTask createTask(Priority priority) {

		// priority must be non-null here because ordinal() is called on it.
		LogUtil.logMessage(LogLevel.Debug, TAG, "createDownloadProcedure priority : " + priority.ordinal());

		DownloadTask ret = null;
		int heavyIndex = -1;

		for (DownloadTask task : tasks) {
			if (task == null) {
				continue;
			}
		}

		// 空いている要素を探す
		for (int index = 0 ; index < tasks.length ; index++) {

			// Takes the first empty slot and stops looking.
			if (tasks[index] == null) {
				tasks[index] = new DownloadTask();
				ret = tasks[index];
				break;
			}

			// While no empty slot has turned up, remembers a running task that the requested
			// priority preempts and adopts that task's priority for the next comparisons. The slot
			// chosen is the last one that keeps passing preempts.
			Priority thisPriority = tasks[index].getPriority();
			if (priority.preempts(thisPriority)) {
				heavyIndex = index;
				priority = thisPriority;
			}
		}

		// 空きがない場合は置き換え可能なタスクをキャンセルして差し替える
		if (ret == null && heavyIndex >= 0) {
			tasks[heavyIndex].cancel();
			tasks[heavyIndex] = new DownloadTask();
			ret = tasks[heavyIndex];
		}

		return ret;
	}

	/**
	 * パラメータ構築
	 * @param basePath ファイルのベースパス
	 * @return パラメータ構築後のリクエストパラメータ群
	 */
	private synchronized Map<String, String> buildParams(String basePath) {

		// Starts from the setOption extras, skipping null values, then puts the fixed keys, which
		// overwrite any extra with the same name. name, cpid, key and vu go in as they are, even
		// when null.
		Map<String, String> ret = new HashMap<String, String>();

		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value != null) {
				ret.put(key, value.toString());
			}
		}

		ret.put("file", basePath);
		ret.put("name", name);
		ret.put("cpid", cpid);
		ret.put("key", key);
		ret.put("vu", vu);
		ret.put("xid", xid == null ? "" : xid);
		ret.put("yid", yid == null ? "" : yid);
		ret.put("aid", aid == null ? "" : aid);
		ret.put("ssl", ssl == null ? "" : ssl);
		return ret;
	}

	/** ダウンロードタスク検索 */
	private synchronized DownloadTask findTask(Object id) {

		// Uses the same hashCode matching as releaseTask and returns null for a null or unknown
		// id.
		DownloadTask ret = null;

		if (id != null) {
			for (DownloadTask task : tasks) {
				if (task != null && task.getId() != null) {
					if (id.hashCode() == task.getId().hashCode()) {
						ret = task;
						break;
					}
				}
			}
		}

		return ret;
	}

	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode start() {

		// すべてのタスクを解放
		for (int index = 0 ; index < tasks.length ; index++ ) {
			// Cancels and clears every slot; the session values from startWith and the extras from
			// setOption are kept.
			if (tasks[index] != null) {
				tasks[index].cancel();
			}
			tasks[index] = null;
		}

		return ErrorCode.SUCCESS;
	}

	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode startWith(Map<String, Object> params) {

		// Checks each required string (dl_cgi, cpid, name, key, vu). A missing or non-string value
		// leaves its field unchanged and sets result, and later checks overwrite it, so the last
		// failure is returned. Missing both cpid and vu returns PARAM_VU_DOWNLOADER.
		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;

		if (params != null) {
			Object obj = null;

			if (params.containsKey("dl_cgi") && (obj = params.get("dl_cgi")) != null && obj instanceof String) {
				cgi = (String) obj;
			} else {
				result = DownloaderError.PARAM_CGI_DOWNLOADER;
			}

			if (params.containsKey("cpid") && (obj = params.get("cpid")) != null && obj instanceof String) {
				cpid = (String) obj;
			} else {
				result = DownloaderError.PARAM_CPID_DOWNLOADER;
			}

			if (params.containsKey("name") && (obj = params.get("name")) != null && obj instanceof String) {
				name = (String) obj;
			} else {
				result = DownloaderError.PARAM_NAME_DOWNLOADER;
			}

			if (params.containsKey("key") && (obj = params.get("key")) != null && obj instanceof String) {
				key = (String) obj;
			} else {
				result = DownloaderError.PARAM_KEY_DOWNLOADER;
			}
			
			if (params.containsKey("vu")) {
				if ((obj = params.get("vu")) != null && obj instanceof String) {
					vu = (String) obj;
				} else {
					result = DownloaderError.PARAM_VU_DOWNLOADER;
				}
			} else {
				result = DownloaderError.PARAM_VU_DOWNLOADER;
			}

			// The optional values are replaced only when a string is given, so an earlier value
			// survives when the key is absent.
			if (params.containsKey("xid") && (obj = params.get("xid")) != null && obj instanceof String) {
				xid = (String) obj;
			}

			if (params.containsKey("yid") && (obj = params.get("yid")) != null && obj instanceof String) {
				yid = (String) obj;
			}

			if (params.containsKey("aid") && (obj = params.get("aid")) != null && obj instanceof String) {
				aid = (String) obj;
			}

			if (params.containsKey("ssl") && (obj = params.get("ssl")) != null && obj instanceof String) {
				ssl = (String) obj;
			}

			// boost is on only for the string "1". Any other value turns it off, and an absent key
			// keeps the current setting.
			if (params.containsKey("boost")) {
				if ((obj = params.get("boost")) != null && obj instanceof String && obj.toString().equalsIgnoreCase("1")) {
					this.boost = true;
				} else {
					this.boost = false;
				}
			}
		} else {
			result = ErrorCode.PARAM_DOWNLOADER;
		}

		return result;
	}

	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode setOption(String key, Object value) {

		// Stores an extra request parameter for later enqueues; a null key or value is ignored.
		if (key != null && value != null) {
			params.put(key, value);
		}

		return ErrorCode.SUCCESS;
	}

	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode getOption(String key) {

		// Removes the extra parameter under key and always returns SUCCESS.
		if (key != null) {
			params.remove(key);
		}
		return ErrorCode.SUCCESS;
	}

	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode load(String url) {

		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;

		if (url != null) {
			this.url = url;

			try {
				// The URL is given without a scheme, since openConnection prepends one. Group 1
				// cannot contain '/', so "h.test/app/" gives host "h.test" and path "/app/". The
				// result of find() is not checked; when nothing matches, group() throws, and that
				// is reported as PARAM_BASEPATH_DOWNLOADER.
				Matcher matcher = URL_PATTERN.matcher(url);
				matcher.find();
				matcher.group(0);
				host = matcher.group(1);
				path = matcher.group(2);

				LogUtil.logMessage(LogLevel.Debug, TAG, "host : " + host);
				LogUtil.logMessage(LogLevel.Debug, TAG, "path : " + path);
			} catch (Exception e) {
				result = ErrorCode.PARAM_BASEPATH_DOWNLOADER;
				LogUtil.logException(TAG, e);
			}

		} else {
			result = ErrorCode.PARAM_BASEPATH_DOWNLOADER;
		}

		return result;
	}


	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode enqueue(String basePath, Priority priority,
										DownloadCallback listener, Object id) {

		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;

		// load and startWith must have run first, so that host, path and cgi are set; the request
		// path is path followed by cgi.
		Map<String, String> params = buildParams(basePath);
		Protocol protocol = Protocol.HTTP;

		// HTTPS is chosen only when the ssl value from startWith is exactly "1".
		String ssl = params.get("ssl");
		if (ssl != null && ssl.equals("1")) {
			protocol = Protocol.HTTPS;
		}

		DownloadTask downloadTask = createTask(priority);
		if (downloadTask != null) {
			// Sends the parameters as a POST form body.
			result = downloadTask.start(protocol, host, path+cgi, HttpMethod.POST, params, listener, id, priority);
		} else {
			result = ErrorCode.NOMORE_SESSION_DOWNLOADER;
		}

		return result;
	}

	@Override
	public int getCount() {
		return CONCURRENT_COUNT;
	}

	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode find(Object id) {
		// Cancels the task with this id and frees its slot at once, so a new enqueue can reuse the
		// slot while the old thread winds down. Always returns SUCCESS.
		DownloadTask downloadTask = findTask(id);
		if (downloadTask != null) {
			downloadTask.cancel();
		}
		releaseTask(id);
		return ErrorCode.SUCCESS;
	}

	@Override
	public synchronized int indexOf(Object id) {
		// Returns the task's byte count, or -1 when no slot holds this id.
		DownloadTask downloadTask = findTask(id);
		return (downloadTask != null) ? downloadTask.getProgress() : -1;
	}


	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode enqueueAsync(String basePath, Priority priority, DownloadCallback listener, Object id) {
		jp.co.telteno.android.bsreader.exception.ErrorCode result = ErrorCode.SUCCESS;

		Map<String, String> params = buildParams(basePath);

		// 常にHTTPSを用いる
		Protocol protocol = Protocol.HTTPS;

		DownloadTask downloadTask = createTask(priority);
		if (downloadTask != null) {
			// Works like enqueue but sends GET with the parameters in the query string, always
			// over HTTPS whatever ssl holds.
			result = downloadTask.start(protocol, host, path+cgi, HttpMethod.GET, params, listener, id, priority);
		} else {
			result = ErrorCode.NOMORE_SESSION_DOWNLOADER;
		}

		return result;
	}


	@Override
	public synchronized jp.co.telteno.android.bsreader.exception.ErrorCode retrieve(Object id, Priority priority) {

		// Changes the priority of a running task's thread; an unknown id is ignored and SUCCESS is
		// still returned.
		DownloadTask downloadTask = findTask(id);
		if (downloadTask != null) {
			downloadTask.setPriority(priority);
		}

		return ErrorCode.SUCCESS;
	}


}
