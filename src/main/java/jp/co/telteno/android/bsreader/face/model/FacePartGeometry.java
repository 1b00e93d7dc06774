/*
 * Holds a face part's corner values, its layers and a kind byte behind the Element interface.
 * getX, getY, getWidth and getHeight return the stored shorts as floats. toBrush maps the kind
 * byte together with a binding to a ReadingDirection.
 */
package jp.co.telteno.android.bsreader.face.model;

import jp.co.telteno.android.bsreader.face.data.Element;
import jp.co.telteno.android.bsreader.face.data.Layers;
import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.core.constant.ReadingDirection;

public class FacePartGeometry implements Element {
	private short minX;

	private short minY;

	private short maxX;

	private short maxY;

	private Layers placement;

	/**
	 * toBrushで使う種別の値
	 */
	public byte kind;

	@Override
	public float getX() {
		return minX;
	}

	@Override
	public float getY() {
		return minY;
	}

	/**
	 * Returns maxX exactly as stored; no width is computed from minX.
	 */
	@Override
	public float getWidth() {
		return maxX;
	}

	@Override
	public float getHeight() {
		// Returns maxY exactly as stored, without subtracting minY.
		return maxY;
	}

	@Override
	public void setLayers(Layers rawFlags) {
		placement = rawFlags;
	}

	@Override
	public Layers getLayers() {
		return placement;
	}

	@Override
	public void setOrder(short reserved) {

	}

	@Override
	public void setKind(byte kind) {
		this.kind = kind;
	}

	@Override
	public void setFlags(byte reserved) {

	}

	@Override
	public ReadingDirection toBrush(Binding stroke) {
		// The same kind maps to different directions depending on the binding passed in.
		return ReadingDirection.fromCode(kind, stroke);
	}

	public void setReservedA(byte mode) {

	}

	public void setMinY(short y) {
		minY = y;
	}

	public void setMinX(short x) {
		minX = x;
	}

	public void setMaxX(short width) {
		maxX = width;
	}

	public void setMaxY(short height) {
		maxY = height;
	}

	public void setReservedB(byte reserved) {

	}

	public void setReservedC(byte reserved) {

	}
}
