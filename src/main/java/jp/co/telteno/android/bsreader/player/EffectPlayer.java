/*
 * Runs timed screen effects and actions for command codes, driven by repeated update() calls and
 * painted by draw(). startCommand resets state, sets pending and, for timed codes, sets running
 * and a duration; the other codes act right away and stay not running. Codes 1-4, 8, 10 and 11 go
 * to updateScroll and code 9 to updateAnimation; each flips the shake direction and advances a
 * timer until the duration passes. draw reads direction and alternate to shift the base bitmap by
 * two pixels or to show the side bitmap. Code 12 opens a page on the next update.
 */
package jp.co.telteno.android.bsreader.player;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

public class EffectPlayer implements HeaderTables
{
	private BookView host = null;
	private DisplayLayout view = null;
	private PageViewer owner = null;
	private SoundPlayer soundPlayer = null;
	/**
	 * Filled by copyRects in the constructor and passed together to every draw helper.
	 */
	private int[] startValues = new int[4];
	private int[] endValues = new int[4];
	private int scale = 100;
	
	private boolean running;
	/**
	 * True until the first update tick after a start, which does one-time setup such as vibration.
	 */
	private boolean pending;
	private int command;
	private int timer;
	private int duration;
	private int frame;
	
	/**
	 * Shake sign, 1 or -1 while shaking and 0 when idle; draw multiplies it by 2 to get the pixel
	 * offset.
	 */
	private int direction;
	private int mode;
	private int count;
	private boolean looping;
	/**
	 * When true, draw uses the side bitmap instead of the base bitmap, so toggling it makes the
	 * screen flash.
	 */
	private boolean alternate;
	
	/**
	 * コンストラクタ
	 * @param parent
	 * @param dialog
	 */
	public EffectPlayer(BookView parent, PageViewer dialog)
	{
		//参照を保持
		host = parent;
		view = host.screenState;
		soundPlayer  = host.soundPlayer;
		owner = dialog;
		view.copyRects(endValues, startValues, new int[4]);
		scale = host.screenState.getScalePercent();
		//コピー描画領域作成
		view.sideBitmap = BitmapImage.createBlank(endValues[2], endValues[3]);
		view.sideCanvas = view.sideBitmap.getPainter();
	}

	/**
	 * 変更
	 * 
	 */
	private void updateAnimation()
	{
		//開始
		if(pending)
		{
			// The frame length comes from sizeTable[mode], and the vibration runs for frame length
			// * count * 2 ms plus 1000 ms.
			pending = false;
			//アニメーション時間
			duration = sizeTable[mode];
			//フレーム数
			//枚数*往復*ms
			int ms = (sizeTable[mode] * count * 2);
			if(soundPlayer.isBacklightEnabled())
			{
				alternate = false;
				// Prepares the side bitmap from the base bitmap before alternate starts toggling.
				ByteReader.drawLayer(view.baseBitmap, view.sideCanvas, endValues, startValues);
			}
			if(soundPlayer.isVibrationEnabled())
			{
				if(looping)//バイブする場合はアニメーション時間
					soundPlayer.vibrate(ms + 1000);
			}
			//方向
			if(looping)
			{
				direction = 1;
			}
			frame = 0;
		}
		else
		{
			if(looping)
			{
				direction *= -1;
			}
		}
		
		
		// Each call adds 50 ms; when a frame ends, alternate toggles until count * 2 frames have
		// passed, so count 3 stops after 6 frames.
		if((timer += 50) >= duration)
		{
			frame++;
			timer = 0;
			if(frame < count * 2)
			{
				if(soundPlayer.isBacklightEnabled())
				{
					alternate = !alternate;
				}
			}
			else
			{
				if(soundPlayer.isVibrationEnabled())
				{
					if(looping)
					{
						soundPlayer.cancelVibration();
					}
				}
				if(soundPlayer.isBacklightEnabled())
				{
					//nop
				}
				running = false;
				direction = 0;
			}
		}
		host.setUpdate(true);
	}
	
	/**
	 * メール起動確認
	 * @param index
	 */
	private void showTitle(int index)
	{
		String title = host.pageStore.readString(index);
		if(title != null)
		{
			host.dialogHandler.startMailCheck(title);
		}
	}

	/**
	 * 電話起動確認
	 * @param index
	 */
	private void showCaption(int index)
	{
		String caption = host.pageStore.readString(index);
		if(caption != null)
		{
			host.dialogHandler.startPhoneCheck(caption);
		}
	}

	/**
	 * ブラウザ起動確認
	 * @param index
	 */
	private void showTranslated(int index)
	{
		String description = host.pageStore.readString(index);
		if(description != null)
		{
			if(owner.overlay != null && host.bookData.isAtLeast(5, 0))
			{
				description = owner.overlay.replaceFlag(description);
			}
			host.dialogHandler.startBrowserCheck(description);
		}
	}
	
	/**
	 * 変更
	 */
	private void updateScroll()
	{
		//開始
		if(pending)
		{
			pending = false;
			//振動モード
			if(soundPlayer.isVibrationEnabled())
			{
				if(command != 10)
				{
					soundPlayer.vibrate(duration);
				}
			}
			// Code 11 never sets direction, so it only vibrates, and code 10 only shakes without
			// vibrating.
			if(command != 11)
			{
				direction = 1;
			}
		}
		else
		{
			if(command != 11)
			{
				direction *= -1;
			}
		}
		
		
		// Each call adds 100 ms, so code 1 (500 ms) stops after 5 calls, and code 8 with param 5
		// stops after 5 calls.
		if((timer += 100) >= duration)
		{
			if(soundPlayer.isVibrationEnabled())
			{
				if(command != 10)
				{
					soundPlayer.cancelVibration();
				}
			}
			running = false;
			direction = 0;
		}
		host.setUpdate(true);
	}
	
	/**
	 * 実行中かどうか
	 * @return
	 */
	public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * タイマー更新
	 * @return
	 */
	protected boolean update()
	{
		if(running)
		{
			switch (command)
			{
				default:
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 8:
				case 10:
				case 11:
					//キーガイド
					host.setOptionMenuVisible(false);
					updateScroll();
					break;
				case 9:
					//キーガイド
					host.setOptionMenuVisible(false);
					updateAnimation();
					break;
				case 12:
					running = false;
					//選択解除
					owner.resetCursor();
					owner.openPage(owner.getTouchY());
					host.setUpdate(true);
					break;
			}
			// While an effect runs, key input is reset every tick and the option menu stays
			// hidden.
			host.resetKeyCode();
			return true;
		}
		else
		{
			host.setOptionMenuVisible(true);
			return false;
		}
	}

	/**
	 * 描画
	 * 
	 * @param canvas
	 * @param portrait
	 * @return
	 */
	protected boolean draw(CanvasPainter canvas, boolean portrait)
	{
		if(running)
		{
			switch (command)
			{
				// Used when the command is 12: the base bitmap is drawn unshifted until the page
				// opens.
				default:
				{
					ByteReader.drawBitmapRegion(canvas, host.screenState.baseBitmap, null, endValues, startValues,scale, true);
				}
				return true;
				case 1:
				case 2:
				case 3:
				case 4:
				case 8:
				case 9:
				case 10:
				case 11:
				{
					//揺れの描画オフセット
					int[] offset = new int[2];
					// Spread layouts shake horizontally and others vertically.
					if(host.bookData.isSpread())
					{
						offset[0] = direction * 2;
					}
					else
					{
						offset[1] = direction * 2;
					}
					if(!alternate)
					{
						ByteReader.drawBitmapRegion(canvas, host.screenState.baseBitmap, offset, endValues, startValues, scale, true);
					}
					else if(view.sideCanvas != null)
					{
						ByteReader.drawBitmapRegion(canvas, view.sideBitmap, offset, endValues, startValues, scale, true);
					}
					else
					{
						// Used only when there is no side canvas: a grey rectangle is drawn in
						// place of the flash frame.
						ByteReader.drawFilledRect(null, canvas, 0x808080, endValues, startValues, portrait);
					}
					return true;
				}
			}
		}//if
		else
		{
			return false;
		}
	}
	
	/**
	 * スクロール中でなければコマンドを開始
	 * @param command
	 * @return
	 */
	protected boolean start(int command)
	{
		running = false;
		boolean running = false;
		// No command starts while the owner is scrolling, and false is returned then.
		if(!owner.isScrolling())
		{
			running = startCommand(command);
		}
		return running;
	}

	/**
	 * コマンドを開始
	 * @param command
	 * @return
	 */
	protected boolean startCommand(int command)
	{
		running = false;
		// All effect state is cleared first, so a code of 0 just stops the current effect.
		this.command = 0;
		duration = 0;
		timer = 0;
		direction = 0;
		mode = 0;
		count = 0;
		looping = false;
		alternate = false;
		
		if(command != 0)
		{
			this.command = command;
			pending = true;
			int param = owner.getTouchY();
			switch (this.command)
			{
				case 1:
					duration = 500;
					running = true;
					break;
				case 2:
					duration = 1000;
					running = true;
					break;
				case 3:
					running = true;
					duration = 100;
					break;
				case 4:
					running = true;
					duration = 300;
					break;
				case 15:
					if(owner.overlay != null)
					{
						owner.overlay.playEntry(param);
					}
					break;
				case 9:
					// param bits: bit 0 loop, bits 1-2 mode 0..3, bits 4-7 count minus one; e.g.
					// 0x23 gives loop on, mode 1, count 3.
					looping = ByteReader.isNonZero((param & 0x1));
					mode = (param & 0x6) >> 1;
					count = ((param & 0xf0) >> 4) + 1;
					running = true;
					break;
				case 8:
				case 10:
				case 11:
					running = true;
					duration = param * 100;
					break;
				case 12:
					running = true;
					break;
				case 13:
					// The low byte and the next byte of param go to the cursor as two separate
					// arguments.
					owner.cursor.processCommand(param & 0xff, (param >> 8)& 0xff);
					break;
					
				case 18:
					showTitle(param);
					host.setUpdate(true);
					break;
				case 17:
					showCaption(param);
					host.setUpdate(true);
					break;
				case 7:
					showTranslated(param);
					host.setUpdate(true);
					break;
			}
			//動作しない状態ならオフ
			if(this.command == 9)
			{
				// Code 9 is cancelled when it would neither vibrate nor flash, and code 11 when
				// vibration is off, because they would do nothing visible.
				if(!looping && !soundPlayer.isBacklightEnabled())
				{
					running = false;
				}
			}
			else if(this.command == 11)
			{
				if(!soundPlayer.isVibrationEnabled())
				{
					running = false;
				}
			}
		}
		return running;
	}
}
