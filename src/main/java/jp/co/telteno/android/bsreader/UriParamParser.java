/*
 * Turns the query of a hierarchical launch URI into a name-to-value map; a missing or opaque URI
 * gives null.
 */
package jp.co.telteno.android.bsreader;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

/**
 * 起動URIのクエリをパラメータのマップにする
 */
public class UriParamParser {

	private final Uri uri;

	public UriParamParser(Uri uri, Context context) {
		this.uri = uri;
	}

	/**
	 * @return パラメータ名と値のマップ。URIがない場合はnull
	 */
	public HashMap<String, String> getParamMap() {
		if (uri == null || uri.isOpaque()) {
			return null;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		for (String key : uri.getQueryParameterNames()) {
			// For a repeated name, getQueryParameter gives its first value.
			params.put(key, uri.getQueryParameter(key));
		}
		return params;
	}
}
