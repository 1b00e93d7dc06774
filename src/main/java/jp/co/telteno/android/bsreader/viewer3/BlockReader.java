/*
 * Reads block metadata from a raw byte buffer into fields and helpers inherited from BitHashState.
 * Fixed offsets from a base position locate a header count and index byte, and 32-bit
 * little-endian relative offsets. Those offsets are turned into absolute positions before the
 * inherited readRange or readFlags is called. Read errors are reported as a false return rather
 * than thrown.
 */
package jp.co.telteno.android.bsreader.viewer3;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.flag.BitHashState;
import jp.co.telteno.android.bsreader.flag.IntHolder;

public class BlockReader extends BitHashState {
	public static boolean hasFlagBits( int a, int b )
	{
		// Bit 28 and bit 8 of b must both be set, and only when a is at least 5; for example, b =
		// 0x10000100 gives true and b = 0x10000000 gives false.
		if( a < 5 ) return false;
		return (0x10000000 & b) != 0 && (b & 0x100) != 0;
	}
	
	public void readHeader( int pos, byte buffer[] ){
		// Both fields are cleared first, so they hold zero if a read below throws.
		blockCount = 0;
		blockIndex = 0;
		
		blockCount = ByteReader.readUnsignedByte( buffer, pos + 0x0c );
		blockIndex = ByteReader.readUnsignedByte( buffer, pos + 0x0d );
	}

	public boolean hasData(){
		return blockCount != 0;
	}
	
	public boolean readBlock( IntHolder a, IntHolder b, byte buffer[], int base ){
		int pos;
		if( base < 0 ){
			return false;
		}
			
		pos = base + 0x1c;

	    try
	    {
	    	// The value stored at base+0x1c is relative to base: base 100 with a stored 40 gives
	    	// baseOffset 140, and a stored zero means the block is absent.
	    	pos = ByteReader.readIntLE( buffer, pos );
	    	if( pos == 0 ) return false;
	    	baseOffset = base + pos;
	    	readRange( a, b, buffer );
	    	 
	    }catch( Exception e ){
	       	 return false;
	    }
	    return true;
	}
	
	public boolean readOffsetBlock( int a, byte buffer[], int base ){
		int pos;
		if( base < 0 ){
			return false;
		}

		pos = base + 0x18;
    	try
    	{
    		// Unlike readBlock, a stored zero is not rejected here; it simply makes tableOffset
    		// equal to base.
    		tableOffset = ByteReader.readIntLE( buffer, pos ) + base;
    		readFlags( a, buffer );
    	}catch( Exception e ){
    		return false;
    	}
    	
    	return true;
	}


}
