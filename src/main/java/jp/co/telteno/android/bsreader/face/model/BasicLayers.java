/*
 * Implements Layers with a version, a mode byte and a list of handles. Each BasicHandle is an
 * inner class bound to its enclosing BasicLayers, and when its coordinates are read it adds that
 * object's offsetX and offsetY to its own short values.
 */
package jp.co.telteno.android.bsreader.face.model;

import java.util.List;
import jp.co.telteno.android.bsreader.face.data.Layers;

/**
 * 抽象情報のクラス。
 */
public class BasicLayers implements Layers
{
	/**
	 * バージョン
	 */
	private int version;
	public int getVersion()
	{
		return version;
	}
	public void setVersion( int version )
	{
		this.version = version;
	}

	/**
	 * モード。
	 */
	private byte mode;
	public byte getMode()
	{
		return mode;
	}
	public void setMode( byte mode )
	{
		this.mode = mode;
	}
	public void ignoreShort( short x )
	{
	}




	/**
	 * ハンドルリスト。
	 */
	private List<Handle> handles;
	public List<Handle> getItems()
	{
		return handles;
	}
	public void setItems( List<Handle> handles )
	{
		this.handles = handles;
	}


	/**
	 * Both offsets start at 0, so while they are unchanged a handle whose x was set to 12 reports
	 * getX() as 12.0f.
	 */
	private float offsetX = 0;
	private float offsetY = 0;

	public class BasicHandle implements Handle
	{
		/**
		 * ハンドルのx座標。
		 */
		private short x;
		/**
		 * ハンドルのy座標。
		 */
		private short y;


		@Override
		public float getX() { return this.x + BasicLayers.this.offsetX; };
		@Override
		public float getY() { return this.y + BasicLayers.this.offsetY; };

		/**
		 * ハンドルのx座標を設定する。
		 */
		@Override
		public void setX( short tmpX ) { this.x = tmpX; };

		/**
		 * ハンドルのy座標を設定する。
		 */
		@Override
		public void setY( short tmpY ) { this.y = tmpY; };

	}
}
