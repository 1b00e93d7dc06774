/*
 * Builds a plain text list view from the saved cpinfo file, with one row for each line of its
 * text, or returns null when there is nothing to show.
 */
package jp.co.telteno.android.bsreader;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.InputStream;

import app.log.LogUtil;

/**
 * 書庫一覧画面。リーダーが保存したコンテンツ提供元の情報（cpinfo）を一覧にする。
 */
public class CpListView {

	private final Context context;

	public CpListView(Context context) {
		this.context = context;
	}

	/**
	 * @return 一覧のビュー。保存された情報がなければnull
	 */
	public ListView load() {
		String text;
		try (InputStream in = context.openFileInput("cpinfo")) {
			byte[] header = new byte[4];
			DataInputStream data = new DataInputStream(in);
			data.readFully(header);
			// The 4-byte length is little-endian, so bytes 0x10, 0, 0, 0 give 16. A set top bit
			// makes it negative, the array allocation throws, and the catch returns null.
			int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16 | (header[3] & 0xFF) << 24;
			byte[] body = new byte[length];
			data.readFully(body);
			text = new String(body).trim();
		} catch (Exception e) {
			LogUtil.logException("CpListView", e);
			return null;
		}
		if (text.isEmpty()) {
			return null;
		}
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, text.split("\r?\n")));
		return list;
	}
}
