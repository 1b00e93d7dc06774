/*
 * Serializable holder for a viewer session: source path and bytes, string-map entries, page
 * indices, paging and zoom settings, title and bookmark source. It holds no logic beyond getters
 * and setters. Setters store the references they are given, so arrays and lists stay shared with
 * the caller.
 */
package jp.co.telteno.android.bsreader.viewer4;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.telteno.android.bsreader.bookmark.BookmarkEntry;

public class ViewerState implements Serializable {

	private String path;
	/**
	 * data and indices remain null until they are set.
	 */
	private byte[] data;
	/**
	 * The constructor replaces this null with an empty list, so getEntries returns null only after
	 * setEntries(null).
	 */
	private List<Map<String, String>> entries = null;
	private int[] indices;
	private boolean ready, twoPage, spread, fitWidth;
	/**
	 * Numeric fields start at 0 and the boolean flags at false until they are set.
	 */
	private int totalPages, zoom, pageNo, offset;
	private String title;
	/**
	 * This field is not transient, so serializing the state also requires the BookmarkEntry to be
	 * serializable.
	 */
	private BookmarkEntry source;
	
	public ViewerState() {
		entries = new ArrayList<Map<String,String>>();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public List<Map<String, String>> getEntries() {
		return entries;
	}

	public void setEntries(List<Map<String, String>> entries) {
		this.entries = entries;
	}

	public int[] getIndices() {
		return indices;
	}

	public void setIndices(int[] indices) {
		this.indices = indices;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public boolean isTwoPage() {
		return twoPage;
	}

	public void setTwoPage(boolean twoPage) {
		this.twoPage = twoPage;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public boolean isFitWidth() {
		return fitWidth;
	}

	public void setFitWidth(boolean fitWidth) {
		this.fitWidth = fitWidth;
	}

	public boolean isSpread() {
		return spread;
	}

	public void setSpread(boolean spread) {
		this.spread = spread;
	}

	public BookmarkEntry getSource() {
		return source;
	}

	public void setSource(BookmarkEntry source) {
		this.source = source;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
