package jp.co.telteno.android.bsreader.links;

/**
 * Two independent flags, both false at first.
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

    public void setBlocked(final boolean blockedState) {
        this.blocked = blockedState;
    }
}
