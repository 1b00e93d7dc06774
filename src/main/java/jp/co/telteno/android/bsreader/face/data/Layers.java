/*
 * Lists handles, each a point whose coordinates are set as shorts and read back as floats.
 */
package jp.co.telteno.android.bsreader.face.data;

import java.util.List;

public interface Layers
{
	public List<Handle> getItems();
	public interface Handle
	{
		public float getX();
		public float getY();

		public void setX( short tmpX );
		public void setY( short tmpY );
	}
}
