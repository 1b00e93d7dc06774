/*
 * Gathers the side and the six resource ids a seek bar dialog needs; DialogUtil2's seek bar
 * creators refuse a param that isComplete rejects. Setters write fixed slots of one array, and
 * reset returns everything to unset.
 */
package app.dialog;

public class SeekBarParam {
    /**
     * Six resource ids, where -1 means unset: layout, seek bar, progress label, max label, minus
     * button, plus button. An id explicitly set to -1 also counts as unset.
     */
    private int resourceIds[] =  new int[6];
    private Side side = null;

    public SeekBarParam() {
        reset();
    }
    public void reset() {
        for (int i = 0; i < resourceIds.length; i++) {
            resourceIds[i] = -1;
        }
        side = null;
    }
    public enum Side {
        LEFT,
        RIGHT;
    }
    /**
     * LEFT gives 0, RIGHT gives 1, and no side gives -1.
     */
    public int getSideIndex() {
        if (side != null) {
            if (side == Side.LEFT) return 0;
            if (side == Side.RIGHT) return 1;
        }
        return -1;
    }

    /**
     * Returns the internal array itself, so writes through it change this param.
     */
    public int[] getResourceIds() {
        return resourceIds;
    }

    /**
     * False when side is null or any slot is -1. Example: all set but the plus button leaves slot
     * 5 at -1, giving false.
     */
    public boolean isComplete() {
        boolean complete = true;
        if (side == null) return false;

        for (int i=0; i < resourceIds.length; i++) {

            if (resourceIds[i] == -1) {
                complete = false;
                break;
            }
        }
        return complete;
    }

    public void setSideAndLayout(Side side, int layout) {
        this.side = side;
        resourceIds[0] = layout;
    }
    public void setPlusButton(int plusButton) {
        resourceIds[5] = plusButton;
    }

    public void setMaxLabel(int maxLabel) {
        resourceIds[3] = maxLabel;
    }
    public void setProgressLabel(int progressLabel) {
        resourceIds[2] = progressLabel;
    }
    public void setMinusButton(int minusButton) {
        resourceIds[4] = minusButton;
    }
    public void setSeekBar(int seekBar) {
        resourceIds[1] = seekBar;
    }
}
