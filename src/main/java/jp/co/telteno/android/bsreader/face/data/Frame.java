/*
 * Exposes one image frame: a code, its byte data, a depth, float bounds and one dimension value.
 */
package jp.co.telteno.android.bsreader.face.data;

import android.graphics.RectF;

/**
 * フレームインターフェース。
 *
 */
public interface Frame
{
	public int getCode();
	public byte[] getData();
	public int getDepth();
	public RectF getBounds();
	public int getDim1();

	public void setData( byte[] data );
}
