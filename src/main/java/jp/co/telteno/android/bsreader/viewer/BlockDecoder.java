/*
 * Picks sound clips out of two tables and hands copies to the shared sound player. In both tables
 * each entry is a 4-byte size followed by that many payload bytes. Background clips come from the
 * byte array given to setData and are tracked by a 1-based current index. Voice clips come from
 * the engine's page data at a given offset. Starting a voice clip parks any playing background
 * index as pending, and flushPending later replays it.
 */
package jp.co.telteno.android.bsreader.viewer;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;

public class BlockDecoder
{
	private SoundPlayer soundPlayer = null;
	private ReaderEngine readerEngine = null;
	private byte[] data = null;
	private int dataOffset;
	private int dataLength;
	private int pendingIndex;
	private int entryOffset;
	private int entrySize;
	private int currentIndex;

	public BlockDecoder( ReaderEngine viewer ) {
		readerEngine = viewer;
		soundPlayer = viewer.soundPlayer;
	}

	/**
	 * Walks the data table entry by entry, always little-endian, and stores the offset and length
	 * of entry targetIdx. A size that is negative or runs past the array, a read error, or a
	 * target at or beyond blockCount gives false.
	 */
	private boolean findEntry( int targetIdx, int blockCount )
	{
		try
		{
			if( data == null )
				return false;

			int pos = 0;
			for( int i = 0; i < blockCount; i++ )
			{
				int entrySize = ByteReader.readIntLE( data, pos );
				pos += 4;
				if( entrySize < 0 || entrySize > data.length - pos )
					return false;

				if( i == targetIdx )
				{
					dataOffset = pos;
					dataLength = entrySize;
					return true;
				}
				pos += entrySize;
			}
		}
		catch( Exception e ) {
		}

		return false;
	}

	/**
	 * Same walk over the engine's page data, starting at volumeDataOffset, with byte order chosen
	 * by isWideFormat; offset 0 means there is no table.
	 */
	private boolean findBlock( int volumeDataOffset, int blockCount, int targetIdx )
	{
		if( volumeDataOffset == 0 )
			return false;

		int pos = volumeDataOffset;
		for( int i = 0; i < blockCount; i++ )
		{
			try
			{
				byte[] pageData = readerEngine.getPageData();
				int entrySize;
				if( readerEngine.isWideFormat() )
					entrySize = ByteReader.readIntLE( pageData, pos );
				else
					entrySize = ByteReader.readIntBE( pageData, pos );

				pos += 4;
				if( entrySize < 0 || entrySize > pageData.length - pos )
					break;
				if( i == targetIdx )
				{
					entryOffset = pos;
					this.entrySize = entrySize;
					return true;
				}
				pos += entrySize;
			}
			catch( Exception e ) {
				break;
			}
		}

		return false;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Pending values 0 and 255 are skipped; the parked index is replayed only when the player is
	 * not looping or is idle, and is cleared whether or not the replay succeeds.
	 */
	protected void flushPending( int eventType )
	{
		if( pendingIndex != 0 && pendingIndex != 255 ) {
			if( soundPlayer.getLoopCount() <= 0 || soundPlayer.isIdle() ) {
				applyIndex( pendingIndex, eventType );
				pendingIndex = 0;
			}
		}
	}

	public void setData( byte[] bookData ) {
		data = bookData;
	}

	/**
	 * 0 does nothing, and 255 stops the player and forgets both indexes; any other value is a
	 * 1-based entry number, played only if it differs from the current one. The second argument is
	 * passed on as the table's entry count. True is returned whenever play accepts the copy, even
	 * when sound is off and start is skipped.
	 */
	protected boolean applyIndex( int fxIndex, int streamPos )
	{
		if( fxIndex == 0 )
			return false;

		if( fxIndex == 255 ) {
			soundPlayer.reset();
			currentIndex = 0;
			pendingIndex = 0;
		}
		else
		{
			if( fxIndex != currentIndex ) {
				if( findEntry( fxIndex-1, streamPos ) )
				{
					if( data == null )
						return false;

					byte[] out = new byte[dataLength];
					System.arraycopy( data, dataOffset, out, 0, dataLength );

					if( soundPlayer.play( out, 255, false ) )
					{
						if( soundPlayer.isSoundEnabled() )
							soundPlayer.start();
						currentIndex = fxIndex;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The voice byte packs three fields: for 0xA3, bits 4-6 give block 2, the low nibble plus one
	 * gives focus mode 4, and bit 7 asks to interrupt. A zero byte plays nothing.
	 */
	protected boolean decodeBlock( int voiceMapOffset, int voiceCount, byte[] entryData, int voiceIndex )
	{
		if( voiceIndex != 0 )
			return decodeEntry( voiceMapOffset, voiceCount, (voiceIndex&0x70)>>4, (voiceIndex&0xF)+1, (voiceIndex&0x80)!=0 );
		return false;
	}

	protected boolean decodeEntry( int volumeDataOffset, int blockCount, int voiceClusterIdx, int focusMode, boolean shouldInterruptVoice )
	{
		if( !findBlock( volumeDataOffset, blockCount, voiceClusterIdx-1 ) )
			return false;

		byte[] out = new byte[entrySize];
		System.arraycopy( readerEngine.getPageData(), entryOffset, out, 0, entrySize );

		// Moving the index to pending and zeroing current also lets the later replay pass
		// applyIndex's differs-from-current check.
		if( currentIndex != 0 ) {
			pendingIndex = currentIndex;
			currentIndex = 0;
		}

		if( soundPlayer.isSoundEnabled() && soundPlayer.play( out, focusMode, shouldInterruptVoice ) ) {
			soundPlayer.start();
			return true;
		}
		return false;
	}
}
