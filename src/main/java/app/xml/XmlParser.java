package app.xml;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML전문 파싱기능 제공.
 *
 *
 */
public class XmlParser {

	/**
	 * XmlPullParser 생성. 사용한 후 저장 하지 않고 즉시 파싱을 수행해야 함.
	 *
	 * @param in
	 * @param charset
	 * @return
	 */
	public static XmlPullParser createParser(InputStream in, String charset) {

		// Returns null for a null stream or when setInput rejects the input.
		XmlPullParser parser = null;
		if (in != null) {
			parser = Xml.newPullParser();
			try {
				parser.setInput(in, charset);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				parser = null;
			}
		}
		return parser;
	}

	/**
	 * parser하나 전용으로 사용함.
	 * 한 tag의 영역이 모두 식별될 때까지 반복적으로 호출 수행함.
	 */
	public static XmlTag readTag(XmlPullParser parser) {

		// Expects the parser on START_TAG, or on START_DOCUMENT, which is skipped once. Returns
		// with the parser on this tag's END_TAG so callers can continue after it.
		if (parser != null) {

			try {
				int event = parser.getEventType();
				if(event == XmlPullParser.START_DOCUMENT) {
					event = parser.next();
				}
				if (event != XmlPullParser.START_TAG)
					return null;
				else {
					XmlTag tag = new XmlTag(parser.getName());

					// 속성 값 읽기
					int attrCnt = parser.getAttributeCount();
					for (int i = 0; i < attrCnt; i++) {
						tag.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
					}

					while (true) {
						event = parser.next();
						if (event == XmlPullParser.END_TAG) {
							// tag에 해당하는 종료 처리.
							break;
						} else if (event == XmlPullParser.START_TAG) {
							// 하위 tag 처리
							XmlTag child = readTag(parser);
							// A failed child read adds null.
							tag.addChild(child);
						} else if (event == XmlPullParser.TEXT) {
							// tag value 처리
							tag.setValue(parser.getText());
						}
					}

					return tag;
				}
			}catch (XmlPullParserException e){
				// Parse and read errors are printed and yield null.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return null;
	}

	/**
	 * 주의 : offset, length는 byte[] 안의 문자 개수와 무관함.
	 * @param data
	 * @param offset
	 * @param length
	 * @param charset
	 * @return
	 */
	public static List<XmlTag> parseTagRange(byte[] data, int offset, int length, String charset) {

		// A null array or charset returns null.
		if (data == null || charset == null)
			return null;

		List<XmlTag> tags = null;
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(data, offset, length);
			XmlPullParser parser = XmlParser.createParser(in, charset);
			List<XmlTag> parsed = new ArrayList<XmlTag>();
			int event = XmlPullParser.END_DOCUMENT;
			do {
				// One failed tag read makes the whole result null, even after earlier tags were
				// parsed.
				XmlTag tag = readTag(parser);
				// tag를 읽지 못하면 결과 없음으로 처리한다.
				if (tag == null)
					return null;
				else
					parsed.add(tag);

				try {
					// Moves past the END_TAG left by readTag; the next event must be another
					// START_TAG or END_DOCUMENT, or readTag returns null.
					event = parser.next();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			} while (event != XmlPullParser.END_DOCUMENT);

			tags = parsed;

		}catch (Throwable t){
			// Any other error is printed and null is returned; the stream is closed in every case.
			t.printStackTrace();
		}finally {
			try{
				if(in != null) in.close();
			}catch (IOException e){
				e.printStackTrace();
			}
		}

		return tags;
	}

	/**
	 * Xml stream data 를 tag 단위로 파싱하여 반환
	 *
	 * @param data
	 * @param charset
	 * @return root tag list
	 */
	public static List<XmlTag> parseTags(byte[] data, String charset) {

		// Null data returns null; otherwise the whole array is parsed.
		if (data == null)
			return null;
		else
			return parseTagRange(data, 0, data.length, charset);
	}
}
