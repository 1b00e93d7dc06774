/*
 * Runs timed screen effects, a delayed automatic page turn and a pair of ten-entry page history
 * stacks. It also turns numeric link commands into page jumps, sub-viewer pages, dialog checks,
 * sound resets and box hit tests. start arms an effect, and each updateActive call advances it.
 * Meanwhile draw paints the page shifted by direction, or the side bitmap prepared at the first
 * step when flip is set. startWait arms a delay that tickWait counts down before asking the engine
 * to turn the page. Each direct jump pushes the current page onto stack 1 and each step back onto
 * stack 0, so the two work as back and forward lists.
 */
package jp.co.telteno.android.bsreader.viewer;

import jp.co.telteno.android.bsreader.dialog.ByteReader;
import jp.co.telteno.android.bsreader.dialog.HeaderTables;
import jp.co.telteno.android.bsreader.dialog.SoundPlayer;
import jp.co.telteno.android.bsreader.graphics.BitmapImage;
import jp.co.telteno.android.bsreader.graphics.CanvasPainter;
import jp.co.telteno.android.bsreader.view.BookView;
import jp.co.telteno.android.bsreader.view.DisplayLayout;

public class EffectController implements HeaderTables {
    private BookView pageView = null;
    private ReaderEngine readerEngine = null;
    private SoundPlayer soundPlayer = null;
    private DisplayLayout displayLayout = null;
    /**
     * True while an effect runs; start clears it, and so does each step method when the effect's
     * time is used up.
     */
    private boolean playing;
    /**
     * Effect id from start: type 9 advances through updateEffect, and types 1–4, 8, 10 and 11
     * through updateFade.
     */
    private int effectType;
    private int duration;
    private int elapsed;
    /**
     * Sign of the draw offset: 1 or -1, alternating while shaking, and 0 when still.
     */
    private int direction;
    /**
     * For type 9, the sizeTable index that sets the length of one phase.
     */
    private int paramIndex;
    private int frameCount;
    private int frameIndex;
    private boolean hasSound;
    /**
     * When true, draw shows the side bitmap instead of the base bitmap.
     */
    private boolean flip;
    /**
     * Set by start so that the next update runs the one-time setup.
     */
    private boolean needsStart;
    /**
     * Milliseconds left before the automatic turn, or 255 to wait for sound playback; 0 means no
     * wait.
     */
    private int pendingDelay;
    public PageViewer subPlayer = null;
    /**
     * Entry counts of the two history stacks, each holding up to ten pages with the oldest first.
     */
    private int[] stackCounts = new int[2];
    private int[][] history = new int[2][10];
    /**
     * destRect takes the layout's clip rectangle and sourceRect its draw rectangle.
     */
    private int[] sourceRect = new int[4];
    private int[] destRect = new int[4];
    private int scalePercent = 100;

    /**
     * Takes the scale and rectangles as they are at construction, and puts a new side bitmap of
     * the clip size into the layout. The history counts and table come from the page view's header
     * cache.
     */
    public EffectController(BookView pageView, ReaderEngine readerEngine) {
        this.pageView = pageView;
        this.readerEngine = readerEngine;
        this.soundPlayer = pageView.soundPlayer;
        this.displayLayout = pageView.screenState;
        this.scalePercent = displayLayout.getScalePercent();
        displayLayout.copyRects(destRect, sourceRect, new int[4]);
        displayLayout.sideBitmap = BitmapImage.createBlank(destRect[2], destRect[3]);
        displayLayout.sideCanvas = displayLayout.sideBitmap.getPainter();
        this.stackCounts = pageView.headerCache.getCounts();
        this.history = pageView.headerCache.getTable();
    }

    /**
     * Type 9 step. The first call reads the phase length, redraws the page, copies the base bitmap
     * into the side canvas when backlight is enabled, and starts vibration for the whole run plus
     * one second. Each call adds 50 ms. When a phase ends, frameIndex advances and flip toggles,
     * and after frameCount * 2 phases the effect stops; for example, frameCount 4 gives 8 phases.
     */
    private void updateEffect() {
        if (this.needsStart) {
            this.needsStart = false;
            this.duration = sizeTable[this.paramIndex];
            // Length of the whole run, at two phases per frame: with frameCount 4 and a phase of s
            // ms this is 8s.
            int vibrateDuration = this.frameCount * 2 * sizeTable[this.paramIndex];
            this.readerEngine.redrawPage();
            if (soundPlayer.isBacklightEnabled()) {
                this.flip = false;
                ByteReader.drawLayer(this.displayLayout.baseBitmap, this.displayLayout.sideCanvas, this.destRect, this.sourceRect);
            }
            if (this.soundPlayer.isVibrationEnabled() && this.hasSound) {
                this.soundPlayer.vibrate(vibrateDuration + 1000);
            }
            if (this.hasSound) {
                this.direction = 1;
            }
            this.frameIndex = 0;
        } else if (this.hasSound) {
            this.direction *= -1;
        }
        this.elapsed += 50;
        if (this.elapsed >= this.duration) {
            ++this.frameIndex;
            this.elapsed = 0;
            if (this.frameIndex < this.frameCount * 2) {
                if (this.soundPlayer.isBacklightEnabled()) {
                    this.flip = !this.flip;
                }
            } else {
                if (this.soundPlayer.isVibrationEnabled() && this.hasSound) {
                    this.soundPlayer.cancelVibration();
                }
                this.playing = false;
                this.direction = 0;
            }
        }
        this.pageView.setUpdate(true);
    }

    /**
     * Shows a phone-number check for the engine's text at index. Returns false when there is no
     * such text, so the command stays unhandled.
     */
    private boolean addMessage(int index) {
        String textLayout = this.readerEngine.readText(index);
        if (textLayout == null) {
            return false;
        }
        this.pageView.dialogHandler.startPhoneCheck(textLayout);
        this.pageView.setUpdate(true);
        return true;
    }

    /**
     * Same as addMessage, but with the mail check.
     */
    private boolean removeMessage(int index) {
        String textLayout = this.readerEngine.readText(index);
        if (textLayout == null) {
            return false;
        }
        this.pageView.dialogHandler.startMailCheck(textLayout);
        this.pageView.setUpdate(true);
        return true;
    }

    /**
     * Shows a browser check for the text at index; nothing happens when there is none.
     */
    private void updateMessage(int index) {
        String textLayout = this.readerEngine.readText(index);
        if (textLayout != null) {
            this.pageView.dialogHandler.startBrowserCheck(textLayout);
            this.pageView.setUpdate(true);
        }
    }

    /**
     * Step for the fixed-length effects. Type 10 does not vibrate, type 11 does not shake, and the
     * other types shake by flipping direction on every tick. Each call adds 100 ms, and the effect
     * ends once elapsed reaches duration; for example, a duration of 500 ends on the fifth call.
     */
    private void updateFade() {
        if (this.needsStart) {
            this.needsStart = false;
            this.readerEngine.redrawPage();
            if (this.soundPlayer.isVibrationEnabled() && this.effectType != 10) {
                this.soundPlayer.vibrate(this.duration);
            }
            if (this.effectType != 11) {
                this.direction = 1;
            }
        } else if (this.effectType != 11) {
            this.direction *= -1;
        }
        this.elapsed += 100;
        if (this.duration <= this.elapsed) {
            if (this.soundPlayer.isVibrationEnabled() && this.effectType != 10) {
                this.soundPlayer.cancelVibration();
            }
            this.playing = false;
            this.direction = 0;
        }
        this.pageView.setUpdate(true);
    }

    /**
     * Removes and returns the newest page of the chosen stack, or -1 when it is empty.
     */
    private int popHistory(int historyIndex) {
        if (this.stackCounts[historyIndex] == 0) {
            return -1;
        } else {
            int i = this.history[historyIndex][this.stackCounts[historyIndex] - 1];
            --this.stackCounts[historyIndex];
            return i;
        }
    }

    /**
     * Appends a page. A stack that already holds ten drops its oldest entry by shifting the rest
     * down, so after eleven pushes the first page is gone and the count stays 10.
     */
    private void pushHistory(int historyIndex, int pageNum) {
        if (this.stackCounts[historyIndex] >= 10) {
            for (int i = 1; i < 10; ++i) {
                this.history[historyIndex][i - 1] = this.history[historyIndex][i];
            }
            this.history[historyIndex][9] = pageNum;
        } else {
            this.history[historyIndex][this.stackCounts[historyIndex]] = pageNum;
            ++this.stackCounts[historyIndex];
        }
    }

    /**
     * Advances the running effect by one tick. Types with no step still return true and clear the
     * pending key code, so input is swallowed while any effect plays.
     */
    protected boolean updateActive() {
        if (!this.playing) {
            return false;
        } else {
            switch(this.effectType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 8:
                case 10:
                case 11:
                    this.updateFade();
                    break;
                case 5:
                case 6:
                case 7:
                default:
                    break;
                case 9:
                    this.updateEffect();
            }
            this.pageView.resetKeyCode();
            return true;
        }
    }

    /**
     * Called once per tick; counts pendingDelay down by 40 and returns true only on the call that
     * turns the page. A delay of 300 reaches -20 on the eighth call. With 255 it waits until the
     * sound player has no loops left or is idle. startWait stores only multiples of 100 or 255, so
     * a timed delay never equals that value.
     */
    protected boolean tickWait() {
        if (this.pendingDelay == 0) {
            return false;
        } else {
            if (this.pendingDelay != 255) {
                this.pendingDelay -= 40;
                if (this.pendingDelay > 0) {
                    return false;
                }
            } else if (this.soundPlayer.getLoopCount() > 0 && !this.soundPlayer.isIdle()) {
                return false;
            }
            this.pendingDelay = 0;
            this.readerEngine.turnNext(true);
            return true;
        }
    }

    /**
     * Index 0 or 1 empties one stack; any other index empties both.
     */
    protected void clearHistory(int historyIndex) {
        if (historyIndex == 0 || historyIndex == 1) {
            this.stackCounts[historyIndex] = 0;
            return;
        }
        this.stackCounts[0] = 0;
        this.stackCounts[1] = 0;
    }

    /**
     * Dispatches a link command by its numeric range and returns whether it counts as handled;
     * values outside every range return false.
     */
    protected boolean handleCommand(int command, int currentPage) {
        boolean processed = false;
        // Commands 1–9999 are one-based page numbers. A target past the end, or equal to the
        // current page, opens nothing but still counts as handled. A jump clears stack 0 and
        // pushes the current page onto stack 1.
        if (1 <= command && command <= 9999) {
            command -= 1;
            if (command < this.pageView.bookData.getContentsSize() && command != currentPage) {
                this.readerEngine.openPage(command);
                this.pageView.setUpdate(true);
                this.clearHistory(0);
                this.pushHistory(1, currentPage);
            }
            processed = true;
        } else if (10001 <= command && command <= 19999) {
            if (this.subPlayer == null) {
                this.subPlayer = new PageViewer(this.pageView, this.readerEngine);
            }
            this.subPlayer.showPage(command - 10001);
            this.pageView.setUpdate(true);
            processed = true;
        } else if (command == 20000) {
            this.restoreHistory(currentPage, 1, false);
            processed = true;
        } else if (command == 20001) {
            this.restoreHistory(currentPage, 0, false);
            processed = true;
        } else if (30001 <= command && command <= 30999) {
            this.updateMessage(command - 30001);
            processed = true;
        } else if (31000 == command) {
            if (this.readerEngine.player.getCurrentIndex() == 0) {
                this.soundPlayer.reset();
            }
            processed = true;
        } else if (31001 <= command && command <= 31007) {
            processed = this.readerEngine.hitTestBox(command - 31001 + 1, 1, false);
        } else if (31008 <= command && command <= 31015) {
            processed = this.readerEngine.hitTestBox(command - 31008 + 1, 1, true);
        } else if (32000 <= command && command <= 32999) {
            processed = this.addMessage(command - 32000);
        } else if (33000 <= command && command <= 33999) {
            int index = command - 33000;
            processed = this.removeMessage(index);
        }
        return processed;
    }

    /**
     * Pops a page from the chosen stack, opens it, and pushes the current page onto the other
     * stack. Without force, a popped page equal to the current page is removed but not opened, and
     * the result is false.
     */
    protected boolean restoreHistory(int currentPage, int historyIndex, boolean force) {
        int history = this.popHistory(historyIndex);
        boolean restored = false;
        if (history != -1 && (force || history != currentPage)) {
            this.readerEngine.openPage(history);
            this.pageView.setUpdate(true);
            if (historyIndex == 0) {
                this.pushHistory(1, currentPage);
            } else {
                this.pushHistory(0, currentPage);
            }
            restored = true;
        }
        return restored;
    }

    /**
     * Does not open anything: it pops stack 1, pushes the current page onto stack 0 when a page
     * came back, and returns that page or -1.
     */
    public int popNext(int currentPage) {
        int page = this.popHistory(1);
        if (page != -1) {
            this.pushHistory(0, currentPage);
        }
        return page;
    }

    public boolean hasHistory() {
        return this.stackCounts[1] != 0;
    }

    protected boolean isActive() {
        return this.playing;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    /**
     * Paints the current frame, or returns false when no effect is playing. Types without a shake
     * or flip step paint the base bitmap unshifted.
     */
    protected boolean draw(CanvasPainter g, boolean dithering) {
        if (!this.playing) {
            return false;
        } else {
            switch(this.effectType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 8:
                case 9:
                case 10:
                case 11:
                    break;
                default:
                    ByteReader.drawBitmapRegion(g, this.pageView.screenState.baseBitmap, null, this.destRect, this.sourceRect, this.scalePercent, true);
                    return true;
            }
            // Shift of direction * 2, on x for spread books and on y otherwise.
            int[] offsetSource = new int[2];
            if (this.pageView.bookData.isSpread()) {
                offsetSource[0] = this.direction * 2;
            } else {
                offsetSource[1] = this.direction * 2;
            }
            if (!this.flip) {
                ByteReader.drawBitmapRegion(g, this.pageView.screenState.baseBitmap, offsetSource, this.destRect, this.sourceRect, this.scalePercent, true);
            } else if (this.displayLayout.sideCanvas != null) {
                ByteReader.drawBitmapRegion(g, this.displayLayout.sideBitmap, offsetSource, this.destRect, this.sourceRect, this.scalePercent, true);
            } else {
                // With no side canvas, the flipped frame is a flat fill of a fixed color.
                ByteReader.drawFilledRect(null, g, 8421504, this.destRect, this.sourceRect, dithering);
            }
            return true;
        }
    }

    /**
     * Draws the sub-viewer, which handleCommand creates on the first 10001–19999 command.
     */
    public void render(CanvasPainter g, int subsampleIndex, boolean dithering) {
        this.subPlayer.drawTo(g, subsampleIndex, dithering);
    }

    protected void resetWait() {
        this.pendingDelay = 0;
    }

    /**
     * Clears all effect state, then arms effectId and returns whether it plays; an id of 0 only
     * resets. Types 1–4 run 500, 1000, 100 or 300 ms. Types 8, 10 and 11 run paramIndex * 100 ms,
     * and type 7 shows a browser check at once without playing.
     */
    protected boolean start(int effectId, int paramIndex) {
        this.playing = false;
        this.effectType = 0;
        this.duration = 0;
        this.elapsed = 0;
        this.direction = 0;
        this.paramIndex = 0;
        this.frameCount = 0;
        this.hasSound = false;
        this.flip = false;
        if (effectId != 0) {
            this.effectType = effectId;
            this.needsStart = true;
            switch(this.effectType) {
                case 1:
                    this.duration = 500;
                    this.playing = true;
                    break;
                case 2:
                    this.duration = 1000;
                    this.playing = true;
                    break;
                case 3:
                    this.duration = 100;
                    this.playing = true;
                    break;
                case 4:
                    this.duration = 300;
                    this.playing = true;
                    break;
                case 5:
                case 6:
                case 12:
                default:
                    break;
                case 7:
                    this.updateMessage(paramIndex);
                    break;
                case 8:
                case 10:
                case 11:
                    this.duration = paramIndex * 100;
                    this.playing = true;
                    break;
                // paramIndex packs the type 9 settings: bit 0 is sound, bits 1–2 the sizeTable
                // index, and bits 4–7 the frame count minus one. For example, 53 gives sound on,
                // index 2 and 4 frames.
                case 9:
                    int soundParam = paramIndex >> 0 & 1;
                    this.hasSound = ByteReader.isNonZero(soundParam);
                    int indexParam = paramIndex >> 1 & 3;
                    this.paramIndex = indexParam;
                    int frameCount_ = paramIndex >> 4 & 15;
                    this.frameCount = frameCount_;
                    ++this.frameCount;
                    this.playing = true;
            }
            // Type 11 plays only with vibration enabled, and type 9 only with sound or backlight;
            // otherwise playing is cleared again.
            if (this.effectType != 9) {
                if (this.effectType == 11 && !this.soundPlayer.isVibrationEnabled()) {
                    this.playing = false;
                }
            } else if (!this.hasSound && !this.soundPlayer.isBacklightEnabled()) {
                this.playing = false;
            }
        }
        return this.playing;
    }

    /**
     * Arms the automatic turn. Values 1–240 set delayFlag * 100 ms when waitFlag is false, so 3
     * gives 300 ms, and 255 waits for sound when sound is enabled. Any other case leaves no wait
     * and returns false.
     */
    protected boolean startWait(int delayFlag, boolean waitFlag) {
        this.pendingDelay = 0;
        if (delayFlag != 0) {
            if (delayFlag <= 240) {
                if (!waitFlag) {
                    this.pendingDelay = delayFlag * 100;
                    return true;
                }
            } else if (delayFlag == 255 && this.soundPlayer.isSoundEnabled()) {
                this.pendingDelay = 255;
                return true;
            }
        }
        return false;
    }
}
