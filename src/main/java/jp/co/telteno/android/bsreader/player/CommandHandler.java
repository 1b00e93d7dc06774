/*
 * Plays sound segments chosen by a tag and a value byte, either at once or deferred. arm records
 * whether a non-zero tag is waiting, and runIfPending runs it once and clears the flag.
 */
package jp.co.telteno.android.bsreader.player;

import jp.co.telteno.android.bsreader.dialog.SoundPlayer;

/**
 * コマンド実行
 * 
 *
 */
public class CommandHandler
{
	private PageViewer owner = null;
	private boolean pending;
	private SoundPlayer player = null;
	
	/**
	 * コンストラクタ
	 * 
	 * @param dialog
	 */
	public CommandHandler(PageViewer dialog)
	{
		owner = dialog;
		player = owner.soundPlayer;
	}

	/**
	 * 予約されていればコマンドを実行
	 */
	protected boolean runIfPending(int segmentTag, int value)
	{
		if(pending)
		{
			processCommand(segmentTag, value);
			pending = false;
			return true;
		}
		return false;
	}
	
	/**
	 * 状態↑
	 * @param segmentTag
	 */
	protected boolean arm(int segmentTag)
	{
		pending = false;
		if(segmentTag != 0)
		{
			pending = true;
		}
		else
		{
			pending = false;
		}
		return pending;
	}

	/**
	 * コマンド処理
	 */
	protected boolean processCommand(int segmentTag, int value)
	{
		boolean success = false;
		//効果音
		if(segmentTag != 0)
		{
			//セグメント
			int play = owner.getSegmentCount() + owner.getPageCount();
			// The segment number is the segment count plus the page count plus tag - 1, so tag 1
			// selects the first segment after those.
			if(owner.loadSegment(play + segmentTag - 1))
			{
				int loops = 0;
				// Bit 0x10 asks for endless looping (0xff); otherwise the low nibble plus one
				// gives 1 to 16 plays, e.g. 0x03 gives 4.
				if((value & 0x10) != 0)
				{
					loops = 0xff;//無限
				}
				else
				{
					loops = (value & 0xf) + 1; //1～16
				}
				if(player.play(owner.getBuffer(), loops, false))
				{
					if(player.isSoundEnabled())
					{
						player.start();
						success = true;
					}
				}
				// The loaded buffer is cleared after each play attempt, whether or not playback
				// started.
				owner.clearBuffer();
			}
		}
		else if((value & 0x80) != 0x0)
		{
			//全OFF
			player.reset();
		}
		return success;
	}
}
