package app.http;

import android.os.Build;

import app.log.LogUtil;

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
import java.util.Locale;
import java.util.Map;

/**
 * HTTP(HTTPS) 연결, 송/수신을 수행한다.
 * 수신된 데이터를 byte[] 형식으로 반환한다.
 *
 */
public class HttpRequest implements Runnable {

	/** 허용되는 HTTP 프로토콜 종류 */
	public enum Protocol {
		HTTP("http://"),
		HTTPS("https://");

		private String prefix = null;

		private Protocol(String prefix){
			this.prefix = prefix;
		}

		public String getPrefix(){
			return this.prefix;
		}
	}

	/** 허용되는 HTTP 메소드 종류 */
	public enum HttpMethod {
		POST,
		GET,
		;
	}

	/**
	 * HTTP 요청에 대한 결과 값.
	 */
	public enum Result {
		// Request success
		SUCCESS,

		// Task cancelled
		CANCEL,

		// Connection error occurred
		CONNECTION_TIMEOUT,
		CONNECTION_ERROR,

		// Reading error occurred
		READING_TIMEOUT,
		READING_ERROR,

		// Server returned http status other than 200
		HTTPSTATUS_ERROR,
		SERVER_ERROR,

		// So criticall parameter error
		PARAMETER_ERROR,

		// unpredicted exception occurred
		FATAL_ERROR,
		;
	}

	/**
	 * HTTP 통신 결과 값에 대한 Callback interface
	 */
	public interface Callback {
		/**
		 * HTTP 성공/실패 시 호출됨. 동기 용도로 사용하는 non-ui 쓰레드에서 발생됨.
		 * @param result
		 * @param responseBytes
		 */
		public void onComplete(Result result, byte[] responseBytes);
	}

	/**
	 * 처리 중인 HTTP 요청의 현재 상태 값.
	 */
	private enum State {
		IDLE,
		CONNECTING,
		CONNECTED,
		READING,
		READED,
		FINISH,
		;

		@Override
		public String toString(){
			return name();
		}
	}

	/// 로그 태그
	private final String tag = HttpRequest.class.getSimpleName();

	/// 요청 처리 상태 값
	private State state = State.IDLE;

	/// 응답 수신 데이터 스트림
	private InputStream inputStream = null;

	/// 응답 데이터 raw bytes
	private byte[] responseBytes = null;

	/// http status code
	private int responseCode = HttpURLConnection.HTTP_OK;

	/// 연결 컨테이너
	private HttpURLConnection connection = null;

	/// 바이트 송수신 버퍼
	private ByteArrayOutputStream outputBuffer = null;
	private WeakReference<ByteArrayOutputStream> outputBufferRef = null;

	/// 연결 타임아웃(밀리초). Default 값 : 2000(2) 초
	private int connectTimeout = 2000;

	/// 읽기 타임아웃(밀리초). Default 값 : 60000(60) 초
	private int readTimeout = 60000;

	/// 요청 설정 값들
	private Protocol protocol = Protocol.HTTP;

	private String host = null;
	private String path = null;

	private HttpMethod method = HttpMethod.POST;
	private Map<String, String> params = null;

	private Callback callback = null;

	/// HTTP 요청 결과
	private Result result = Result.SUCCESS;

	/// 현재 요청 취소 상태
	private volatile boolean cancelled = false;

	/// 수신 읽어 들이기 버퍼
	private byte[] readBuffer = null;

	/// Dispatch 되어 처리여부
	private volatile boolean started = false;

	/// Dispatch 되어 처리되는 전용 스레드
	private volatile Thread thread = null;

	/// 재시도 횟수와 최대 재시도 횟수
	private int retriesLeft = 3;
	private int maxRetries = 3;

	/**
	 * Default 생성자
	 */
	public HttpRequest() {
		this(2000, 60000, 3);
	}

	/**
	 * HTTP Request 생성자 with parameters
	 * @param connectionTimout
	 * @param readingTimeout
	 * @param maxRetries
	 */
	public HttpRequest(int connectionTimout, int readingTimeout, int maxRetries){

		// Non-positive arguments fall back to the defaults, so (0, -1, 0) gives 2000 ms, 60000 ms
		// and 3 retries.
		this.maxRetries = (0 >= maxRetries ? 3 : maxRetries);
		this.connectTimeout = (connectionTimout <= 0 ? 2000 : connectionTimout);
		this.readTimeout = (readingTimeout <= 0 ? 60000 : readingTimeout);
	}

	/**
	 * 재시도 요청을 위해서 수행되는 리셋
	 */
	synchronized private void resetForRetry() {
		// 응답 수신 스트림을 닫는다.
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (Exception e) {
			}
			this.inputStream = null;
		}

		// 데이터 수신 버퍼를 해제 한다.
		if(this.outputBufferRef != null && this.outputBufferRef.get() != null){
			try{
				this.outputBuffer = null;
				this.outputBufferRef.get().close();
			}catch (Exception e){}

			this.outputBufferRef.clear();
			this.outputBufferRef = null;
		}

		// Host, path, method, params, callback and retriesLeft are kept so the same request can be
		// sent again from IDLE.
		this.state = State.IDLE;
		this.responseBytes = null;
		this.responseCode = HttpURLConnection.HTTP_OK;
		this.connection = null;
		this.outputBuffer = null;
		this.result = Result.SUCCESS;
		this.readBuffer = null;
	}

	/**
	 * 주어진 Http Result 값으로 부터 재시도 여부 판별
	 * @param result
	 * @return
	 */
	public static boolean isRecoverableError(Result result){
		boolean possibleRecoverable = false;
		// Only connection, reading and HTTP status failures count as recoverable; CANCEL,
		// PARAMETER_ERROR, FATAL_ERROR, SERVER_ERROR and SUCCESS do not. A null result throws from
		// the switch.
		switch (result){
			// Recoverable scenarios
			case CONNECTION_ERROR:
			case CONNECTION_TIMEOUT:
			case READING_ERROR:
			case READING_TIMEOUT:
			case HTTPSTATUS_ERROR:
				possibleRecoverable = true;
				break;

			default:
				break;
		}

		return possibleRecoverable;
	}

	/**
	 * 쓰레드 루프에서 주기적으로 조회되면서 상태에 해당하는 처리를 수행한다.
	 */
	private void step(){
		// Each call advances at most one state: IDLE, CONNECTING, CONNECTED, READING (repeated per
		// chunk), READED, FINISH. A state advances only while result is still SUCCESS.
		switch (this.state){
			case IDLE:
				// 서버와 연결을 시도한다.
				openConnection();
				break;

			case CONNECTING:
				// 서버와 연결하고 파라미터를 전송한다.
				sendRequest();
				break;

			case CONNECTED:
				// Check response from server
				checkResponse();
				break;

			case READING:
				// 서버 응답으로 응답 전문을 조립.
				readChunk();
				break;

			case READED:
				// 서버 응답 수신 완료.
				finishReading();
				break;

			default:
				break;
		}
	}

	/**
	 * 서버 응답 코드를 확인하고 응답 수신 스트림을 연다.
	 */
	private void checkResponse(){

		if(this.connection != null) {
			try {
				this.responseCode = this.connection.getResponseCode();
			} catch (IOException e) {
				LogUtil.logException(this.tag, e);
				this.responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			}

			// Only 200 counts as success; other 2xx codes such as 204 end as HTTPSTATUS_ERROR. A
			// failed status read is treated as 500.
			if(this.responseCode != HttpURLConnection.HTTP_OK){
				this.result = Result.HTTPSTATUS_ERROR;
			}
			else {
				try {
					this.inputStream = this.connection.getInputStream();
					this.outputBufferRef = new WeakReference<ByteArrayOutputStream>(new ByteArrayOutputStream());
					// The weak reference alone does not keep the buffer alive, so the strong field
					// is taken at once and held while reading.
					this.outputBuffer = this.outputBufferRef.get();
				} catch (IllegalStateException e) {
					this.result = Result.READING_ERROR;
				} catch (SocketTimeoutException te) {
					this.result = Result.READING_TIMEOUT;
				} catch (IOException e) {
					this.result = Result.READING_ERROR;
				}
			}
		}
		else {
			this.result = Result.READING_ERROR;
		}

		if(Result.SUCCESS == this.result){
			this.state = State.READING;
		}
	}

	/**
	 * 서버와 연결하고 파라미터를 전송한다.
	 */
	private void sendRequest() {
		if(this.connection != null) {
			// 전송
			try {
				// GET connects explicitly; for POST, getOutputStream opens the connection itself.
				if(this.method == HttpMethod.GET){
					// 서버와 연결을 시도 한다.
					this.connection.connect();
				}
				else {
					StringBuffer paramBuffer = new StringBuffer(1024*4);
					if (this.params != null && 0 < this.params.size()) {

						for (String key : this.params.keySet()) {
							paramBuffer.append(key);
							paramBuffer.append('=');
							paramBuffer.append(URLEncoder.encode(this.params.get(key), "UTF-8"));
							paramBuffer.append('&');
						}

						// Drops the trailing separator, so {a=1, b=2} becomes "a=1&b=2", in the
						// map's key order. A null or empty map sends an empty body.
						if (paramBuffer.charAt(paramBuffer.length() - 1) == '&') {
							paramBuffer.deleteCharAt(paramBuffer.length() - 1);
						}
					}

					OutputStreamWriter osw = new OutputStreamWriter(this.connection.getOutputStream());
					osw.write(paramBuffer.toString());
					osw.close();
				}
			} catch (SocketTimeoutException te) {
				this.result = Result.CONNECTION_TIMEOUT;
			} catch (IOException e) {
				this.result = Result.CONNECTION_ERROR;
			}
		}
		else {
			// 연결이 없으면 연결 오류
			this.result = Result.CONNECTION_ERROR;
		}

		if(Result.SUCCESS == this.result){
			// 연결 성공, 응답 읽어들이기 시도
			this.state = State.CONNECTED;
		}
		else if(Result.CONNECTION_TIMEOUT == this.result) {
			// Retry if possible
			if(this.retriesLeft > 0){

				this.resetForRetry();
				this.retriesLeft--;
			}
		}
	}

	/**
	 * 주어진 URL로 부터 HTTP 연결을 시도 한다.
	 */
	private void openConnection(){
		this.readBuffer = new byte[1024];

		String baseUrl = this.protocol.getPrefix();

		StringBuffer url = new StringBuffer(128);
		url.append(baseUrl)
				.append(this.host)
				.append(this.path);

		/// 사용자 에이전트 설정( 서버에서 구분 용으로 사용 )
		try {
			// This is a process-wide property, so it applies to every later HttpURLConnection in
			// the app, e.g. "Android BS Hybrid(MODEL; ko-KR)".
			System.setProperty( "http.agent", String.format("Android BS Hybrid(%s; %s-%s)",
					Build.MODEL,
					Locale.getDefault().getLanguage(),
					Locale.getDefault().getCountry()));
		} catch (Exception e) {
			LogUtil.logException(this.tag, e);
		}

		try {

			if(this.method == HttpMethod.GET){
				StringBuffer paramBuffer = new StringBuffer(1024);
				if(this.params != null && 0 < params.size()){

					paramBuffer.append('?');
					for(String key : this.params.keySet()){
						paramBuffer.append(key);
						paramBuffer.append('=');
						paramBuffer.append(URLEncoder.encode(this.params.get(key), "UTF-8"));
						paramBuffer.append('&');
					}

					if(paramBuffer.charAt(paramBuffer.length()-1) == '&'){
						paramBuffer.deleteCharAt(paramBuffer.length()-1);
					}
				}

				url.append(paramBuffer);

				this.connection = (HttpURLConnection) new URL(url.toString()).openConnection();
				this.connection.setRequestMethod("GET");
			}
			else {
				this.connection = (HttpURLConnection) new URL(url.toString()).openConnection();
				this.connection.setDoOutput(true);
				this.connection.setRequestMethod("POST");

				this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8;");
			}

			// (중요)연결 설정 값 적용
			this.connection.setConnectTimeout(this.connectTimeout);
			this.connection.setReadTimeout(this.readTimeout);
		} catch (MalformedURLException e) {
			// Failures here are only logged and result stays SUCCESS, so state still moves to
			// CONNECTING; sendRequest then reports a null connection as CONNECTION_ERROR.
			LogUtil.logException(this.tag, e);
		} catch (IOException e) {
			LogUtil.logException(this.tag, e);
		}

		if(Result.SUCCESS == this.result){

			// 연결 성공, 파라미터 전송 시도
			this.state = State.CONNECTING;
		}
	}

	/**
	 * 수신 받은 전체 응답 버퍼를 바이트 배열로 만든다.
	 */
	private void finishReading(){
		if(this.outputBuffer != null) {
			this.responseBytes = this.outputBuffer.toByteArray();

			try {
				this.outputBuffer.close();
			} catch (IOException e) {
			}
			this.outputBufferRef.clear();
			this.outputBufferRef = null;
			this.outputBuffer = null;
		}
		else {
			// 응답 전문 수신 중 치명적 오류 발생.
			this.result = Result.READING_ERROR;
		}

		if(Result.SUCCESS == this.result){
			this.state = State.FINISH;
		}
	}

	/**
	 * 수신된 데이터를 버퍼 단위로 저장함.
	 */
	private void readChunk() {

		/// 잘못된 상태인 경우 READING ERROR.
		if (this.inputStream == null
				|| this.outputBuffer == null
				|| this.readBuffer == null) {
			this.result = Result.READING_ERROR;
			return;
		}

		// 서버로부터 데이터 수신
		try {
			// Reads at most 1024 bytes, the size allocated in openConnection. A zero count leaves
			// the state unchanged so the loop reads again.
			int n = this.inputStream.read(this.readBuffer, 0, 1024);
			if (n == 0) {
				// 데이터가 없는 경우, 무시함.
			} else if (n < 0) {
				// 응답 전문의 끝에 도달 함, 정상 종료
				this.state = State.READED;
				// The stream is closed and nulled at end of data so reset() does not close it
				// again.
				this.inputStream.close();
				this.inputStream = null;
			} else {
				// 응답 전문을 응답 버퍼에 추가한다.
				this.outputBuffer.write(this.readBuffer, 0, n);
			}
		} catch (SocketTimeoutException te) {
			this.result = Result.READING_TIMEOUT;
		} catch (IOException e) {
			this.result = Result.READING_ERROR;
		}
	}

	/**
	 * HTTP 요청 관련 모든 변수 초기화
	 */
	synchronized private void reset(){
		// 응답 수신 스트림을 닫는다.
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (Exception e) {
			}
			this.inputStream = null;
		}

		// 데이터 수신 버퍼를 해제 한다.
		if(this.outputBufferRef != null && this.outputBufferRef.get() != null){
			try{
				this.outputBuffer = null;
				this.outputBufferRef.get().close();
			}catch (Exception e){}

			this.outputBufferRef.clear();
			this.outputBufferRef = null;
		}

		// 요청 처리 상태 값
		this.state = State.IDLE;

		// 응답 데이터 raw bytes
		this.responseBytes = null;

		// http status code
		this.responseCode = HttpURLConnection.HTTP_OK;

		// 연결 컨테이너
		if(this.connection != null){
			this.connection.disconnect();
			this.connection = null;
		}

		// 바이트 송수신 버퍼
		this.outputBuffer = null;

		// 요청 설정 값들
		this.protocol = Protocol.HTTP;
		this.host = null;
		this.path = null;
		this.method = HttpMethod.POST;
		this.params = null;
		this.callback = null;

		// HTTP 요청 결과
		this.result = Result.SUCCESS;

		// 현재 요청 취소 상태
		this.cancelled = false;

		// 수신 읽어 들이기 버퍼
		this.readBuffer = null;

		// 요청 처리 여부
		this.started = false;

		// 전용 스레드
		this.thread = null;
	}

	/** HTTP 처리 취소 */
	public void cancel(){
		this.cancelled = true;
	}

	// ================================================================================================================
	// Public methods
	// ================================================================================================================

	/**
	 * HTTP Request 비동기 실행
	 * @param protocol
	 * @param host
	 * @param path
	 * @param params
	 * @param callback
	 */
	public synchronized boolean execute(Protocol protocol, String host, String path, HttpMethod method, Map<String, String> params, Callback callback, int threadPriority){

		// A cancel() issued before execute is discarded here. Settings are taken only when no
		// request is started; reset() clears started when run ends.
		if(started) {
			return false;
		}

		this.cancelled = false;
		this.retriesLeft = this.maxRetries;

		if(!started) {
			this.protocol = protocol;
			this.host = host;
			this.path = path;
			this.method = method;
			this.params = params;
			this.callback = callback;
		}

		this.started = true;
		this.thread = new Thread(this);

		// 쓰레드 실행 우선순위를 전달된 값으로 적용한다. (범위 : 1~10, default : 5)
		if(Thread.MAX_PRIORITY < threadPriority){
			threadPriority = Thread.MAX_PRIORITY;
		}
		else if(Thread.MIN_PRIORITY > threadPriority){
			threadPriority = Thread.MIN_PRIORITY;
		}
		this.thread.setPriority(threadPriority);
		this.thread.start();
		return false;
	}

	/**
	 * 쓰레드 루프
	 */
	@Override
	public void run() {

		// reset() in the finally block clears settings, callback and started even after a fatal
		// error, so the object can be executed again.
		try {
			try {
				// 설정된 설정값을 적용하여 쓰레드를 시작 한다.
				if (this.started){
					boolean done = false;
					while (!done) {
						// 현재 처리상태에 따른 스텝
						this.step();

						// 처리가 종료되면 완료 처리.
						if (this.state.equals(State.FINISH) || Result.SUCCESS != this.result) {
							done = true;
						} else if (this.cancelled) {
							this.result = Result.CANCEL;
							done = true;
						}
					}
				}
				else {
					this.result = Result.PARAMETER_ERROR;
				}
			}catch (Exception e){
				this.result = Result.FATAL_ERROR;
			}

			// 설정된 콜백 호출
			if(this.callback != null){
				try {
					this.callback.onComplete(this.result, this.responseBytes);
				}catch (Exception e){}
			}
		} finally {
			// 요청 종료에 따라서 관련 변수 설정을 초기화 한다.
			this.reset();
		}
	}
}
