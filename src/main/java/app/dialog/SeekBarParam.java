package app.dialog;

public class SeekBarParam {
    /**
     * Six slots, where -1 means unset. A slot explicitly set to -1 also counts as unset.
     */
    private int positions[] =  new int[6];
    private Side side = null;

    public SeekBarParam() {
        reset();
    }
    public void reset() {
        for (int i = 0; i < positions.length; i++) {
            positions[i] = -1;
        }
        side = null;
    }
    public enum Side {
        LEFT,
        RIGHT;
    }
    /**
     * LEFT is 0, RIGHT is 1, and -1 when no side is set.
     */
    public int getSideIndex() {
        if (side != null) {
            if (side == Side.LEFT) return 0;
            if (side == Side.RIGHT) return 1;
        }
        return -1;
    }

    /**
     * Returns the backing array; writes to it change this object.
     */
    public int[] getPositions() {
        return positions;
    }

    /**
     * False until a side is chosen and no slot holds -1.
     */
    public boolean isComplete() {
        boolean complete = true;
        if (side == null) return false;

        for (int i=0; i < positions.length; i++) {

            if (positions[i] == -1) {
                complete = false;
                break;
            }
        }
        return complete;
    }

    public void setSideAndSlot0(Side side, int slot0) {
        this.side = side;
        positions[0] = slot0;
    }
    public void setSlot5(int slot5) {
        positions[5] = slot5;
    }

    public void setSlot3(int slot3) {
        positions[3] = slot3;
    }
    public void setSlot2(int slot2) {
        positions[2] = slot2;
    }
    public void setSlot4(int slot4) {
        positions[4] = slot4;
    }
    public void setSlot1(int slot1) {
        positions[1] = slot1;
    }
}
