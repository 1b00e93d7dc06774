/*
 * Groups a short index with a list of captions. The list is stored and returned by reference, and
 * both ignore methods discard their argument.
 */
package jp.co.telteno.android.bsreader.face.data;

import java.util.ArrayList;

public class Layer
{
	private short index;
	private ArrayList<Caption> captions;

	public ArrayList<Caption> getCaptions()
	{
		return captions;
	}

	public short getIndex()
	{
		return index;
	}

	public void ignoreIntArray( int[] padding )
	{
	}

	public void setCaptions( ArrayList<Caption> captions )
	{
		this.captions = captions;
	}

	public void setIndex( short index )
	{
		this.index = index;
	}

	public void ignoreInt( int padding )
	{
	}
}
