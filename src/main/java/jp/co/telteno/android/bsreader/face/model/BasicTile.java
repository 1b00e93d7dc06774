/*
 * Stores one displayable image: its bounds, depth, byte data and a two-part code. The bounds are
 * copied both in and out, so neither the RectF passed to setBounds nor one returned by getBounds
 * stays linked to the stored rectangle.
 */
package jp.co.telteno.android.bsreader.face.model;

import android.graphics.RectF;
import jp.co.telteno.android.bsreader.face.data.Frame;

/**
 * 表示する画像のデータと位置情報。
 */
public class BasicTile implements Frame
{
	/**
	 * 位置情報。
	 */
	private RectF bounds = new RectF();

	/**
	 * 深度。
	 */
	private int depth;

	/**
	 * コード値の上位・下位。
	 */
	private int[] dims = new int[2];

	/**
	 * 画像バイナリデータ。
	 */
	private byte[] data = null;

	@Override
	public int getCode()
	{
		// Takes the low byte of each part and joins them, high byte first. For example, dims
		// {0x12, 0x34} give 0x1234, and dims {0x112, 0x34} also give 0x1234 because bits above the
		// low byte are dropped.
		return ( ( (dims[0] & 0xff) << 8) & 0xff00) | ( dims[1] & 0xff);
	}


	@Override
	public byte[] getData()
	{
		return data;
	}

	@Override
	public int getDepth()
	{
		return depth;
	}

	@Override
	public int getDim1()
	{
		return dims[1];
	}

	@Override
	public RectF getBounds()
	{
		return new RectF( bounds );
	}

	public void ignoreInt( int x )
	{
	}

	@Override
	public void setData( byte[] data )
	{
		this.data = data;
	}

	public void setDepth( int depth )
	{
		this.depth = depth;
	}

	public void setDim0( int dim0 )
	{
		dims[0] = dim0;
	}

	public void setDim1( int dim1 )
	{
		dims[1] = dim1;
	}

	public void setBounds( RectF bounds )
	{
		this.bounds.set( bounds );
	}
}
