/*
 * Each static method forwards its arguments unchanged to a static method on util2 with a different
 * name, returning that method's result where there is one; setValue maps to init, fillRange to
 * decode, reset to release, getCount to getHeight, getState to getWidth and readByte to
 * checkHeader.
 */
package jp.co.telteno.android.bsreader.decoder;

public final class NativeUtil
{
	public static void setValue( int index, int value )
		{ util2.init( index, value ); }

	public static int fillRange( int[] ary, int st, int len, int value )
		{ return util2.decode( ary, st, len, value ); }

	public static void reset()
		{ util2.release(); }

	public static int getCount()
		{ return util2.getHeight(); }

	public static int getState()
		{ return util2.getWidth(); }

	public static int readByte( byte[] src, int st )
		{ return util2.checkHeader( src, st ); }
}
