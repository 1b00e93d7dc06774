/*
 * Chooses Japanese or English text for an ErrorCode from the default locale. Only a default
 * exactly equal to Locale.JAPAN (ja_JP) gets Japanese. Any other locale, including Japanese
 * without a country, gets the EnglishErrorCode constant of the same name, with a fallback to
 * Japanese when no such constant exists.
 */
package jp.co.telteno.android.bsreader.error;

import java.util.Locale;

public class ErrorMessages {
	private static String getJapaneseMessage(ErrorCode errCode) {
		return errCode.getMessage();
	}
	private static String getEnglishMessage(ErrorCode errCode) {
		String msg;
		try {
			// valueOf throws IllegalArgumentException for an unknown name, and the catch turns
			// that into the fallback.
			msg = EnglishErrorCode.valueOf(errCode.toString()).getMessage();
		} catch(Exception e) {
			msg = getJapaneseMessage(errCode);
		}
		return msg;
	}
	private static String getMessageJa(ErrorCode errCode) {
		return getJapaneseMessage(errCode);
	}
	private static String[] getJapaneseMessages(ErrorCode errCode) {
		return errCode.getMessages();
	}
	private static String[] getEnglishMessages(ErrorCode errCode) {
		String[] msgs;
		try {
			msgs = EnglishErrorCode.valueOf(errCode.toString()).getMessages();
		} catch(Exception e) {
			msgs = getJapaneseMessages(errCode);
		}
		return msgs;
	}
	private static String[] getMessagesJa(ErrorCode errCode) {
		return getJapaneseMessages(errCode);
	}
	public static String getMessageForCode(int errCode) {
		ErrorCode[] codes = ErrorCode.values();
		// Linear search in declaration order, so the first constant with a matching code wins.
		for(int i = 0; i < codes.length; ++i) {
			if(codes[i].getCode() == errCode) {
				return getMessage(codes[i]);
			}
		}
		// Returned in every locale for a code that no constant has.
		return "エラーメッセージがありません";
	}
	public static String getMessage(ErrorCode errCode) {
		String msg;
		if(Locale.JAPAN.equals(Locale.getDefault())) {
			msg = getMessageJa(errCode);
		} else {
			msg = getEnglishMessage(errCode);
		}
		return msg;
	}
	public static String[] getMessages(ErrorCode errCode) {
		String[] msg;
		if(Locale.JAPAN.equals(Locale.getDefault())) {
			msg = getMessagesJa(errCode);
		} else {
			msg = getEnglishMessages(errCode);
		}
		return msg;
	}
}
