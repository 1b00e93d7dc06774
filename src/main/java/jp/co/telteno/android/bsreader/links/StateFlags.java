package jp.co.telteno.android.bsreader.links;

/**
 * Two independent flags, both false at first.
 *
 * One instance is shared by the touch handling (ViewerGestureHandler.stateFlags) and the
 * viewer loops. blocked is the gesture flag: set while a gesture moves the page (scroll, fling,
 * pinch). ready is the loop flag: set by a viewer loop for the pass it is about to run, which goes
 * ahead only when canProceed(). The gesture in turn leaves the page alone while canProceed() holds.
 */
public class StateFlags {
    private boolean ready = false;

    private boolean blocked = false;

    public boolean isBlocked() {
        return this.blocked;
    }

    /**
     * Blocked overrides ready: true only when ready is set and blocked is not.
     */
    public boolean canProceed() {
        if (this.blocked) {
            return false;
        }

        return this.ready ? true : false;
    }

    public void setReady(final boolean readyState) {
        this.ready = readyState;
    }

    /** Gesture side: set while a gesture moves the page. */
    public void setActive(final boolean blockedState) {
        this.blocked = blockedState;
    }

    /** The gesture flag (same as isBlocked). */
    public boolean isActive() {
        return this.blocked;
    }

    /** Gesture side: clears (or sets) the gesture flag, as setActive. */
    public void setEnabled(final boolean enabled) {
        this.blocked = enabled;
    }

    /** A page is moving under a gesture; the viewers draw unfiltered meanwhile. */
    public boolean isRunning() {
        return this.blocked;
    }

    /** Loop side: marks the pass about to run (true) or done (false), as setReady. */
    public void setRunning(final boolean running) {
        this.ready = running;
    }

    /** Loop side, as setReady. */
    public void setBusy(final boolean busy) {
        this.ready = busy;
    }

    /** Loop side: whether the pass may run, as canProceed. */
    public boolean isReady() {
        return canProceed();
    }
}
