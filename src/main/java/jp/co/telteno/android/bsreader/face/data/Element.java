/*
 * Describes a positioned element with float bounds, a writable order, flags and kind, an attached
 * Layers set, and a conversion from a Binding to a ReadingDirection.
 */
package jp.co.telteno.android.bsreader.face.data;

import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.core.constant.ReadingDirection;

public interface Element
{
	public float getX();
	public float getY();

	public float getWidth();
	public float getHeight();

	public void setOrder( short value );

	public void setLayers( Layers kind );
	public Layers getLayers();

	public void setFlags( byte value );
	public void setKind( byte value );

	public ReadingDirection toBrush( Binding s );
}
