package jp.co.telteno.android.bsreader.decoder;

/**
 * Each method forwards its arguments unchanged to the matching util2 method and returns its
 * result.
 */
public final class NativeUtil
{
	public static void setValue( int index, int value )
		{ util2.a( index, value ); }

	public static int fillRange( int[] ary, int st, int len, int value )
		{ return util2.b( ary, st, len, value ); }

	public static void reset()
		{ util2.c(); }

	public static int getCount()
		{ return util2.d(); }

	public static int getState()
		{ return util2.e(); }

	public static int readByte( byte[] src, int st )
		{ return util2.f( src, st ); }
}
