package app.log;

import android.util.Log;

/**
 * 로그 처리를 위한 유틸리티
 *
 *
 */

public class LogUtil {
	
	/**
	 * 로그 레벨
	 */
	public enum LogLevel {
		Error,
		Warning, 
		Debug,
		Info,
		Verbose,
	}
	
	/**
	 * 스택 Trace 로깅
	 * @param tag
	 * @param throwable
	 */
	private static void logStackTrace(String tag, Throwable throwable) {
		
		// Each cause gets its own header line and full frame list, so frames shared with the outer
		// trace appear again.
		Log.e(tag, "detail message : " + ((throwable.getMessage() != null) ? throwable.getMessage() : "message is null"));
		Log.e(tag, "Stack Trace :");
		
		StackTraceElement[] elements = throwable.getStackTrace();
		for(StackTraceElement element : elements) {
			Log.e(tag, element.toString());
		}
		if(throwable.getCause() != null) {
			Log.e(tag, "Cause exception : " + throwable.getCause().getClass().getName());
			logStackTrace(tag, throwable.getCause());
		}
	}
	
	/**
	 * 예외 로깅.
	 * @param tag
	 * @param throwable
	 */
	public static void logException(String tag, Throwable throwable) {
		// A null tag is logged as "unknown"; a null throwable logs nothing.
		if (tag == null) tag = "unknown";			
		if (throwable == null) return;
		
		Log.e(tag, "Exception occur : " + throwable.getClass().getName());
		logStackTrace(tag, throwable);
	}

	/**
	 * 특별한 포멧없이 메시지 로깅.
	 * Error 레벨만 출력된다.
	 * @param logLevel
	 * @param tag
	 * @param message
	 */
	public static void logMessage(LogLevel logLevel, String tag, Object message) {
		
		if(tag == null) tag = "unknown";
		if(message == null) return;
		
		// Only Error reaches the log; the other levels are accepted and dropped. A null level
		// throws from the switch.
		switch (logLevel) {
		case Error:
			Log.e(tag, message.toString());
			break;
			
		case Warning:
			break;
			
		case Debug:
			break;
			
		case Info:
			break;
			
		case Verbose:
			break;
			
		default:
			break;
		}
		
	}
}
