/*
 * An integer screen point with gesture helpers: the distance from a press to a later event, the
 * main direction between two events, and hit tests against {x, y, width, height} rectangles
 * shifted by an offset and optionally by an anchor.
 */
package jp.co.telteno.android.bsreader.gesture;

import android.view.MotionEvent;

import jp.co.telteno.android.bsreader.dialog.ByteReader;

public class TouchPoint {
    private int x;
    private int y;
    /**
     * Only the four-argument constructor sets this, so other points report 0.
     */
    private int distance = 0;

    public TouchPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public TouchPoint(int x, int y, int move, int distance) {
        this.x = x;
        this.y = y;
        this.distance = distance;
    }

    public TouchPoint(MotionEvent event) {
        this.x = ((int)event.getX());
        this.y = ((int)event.getY());
    }

    public static int directionOf(MotionEvent from, MotionEvent to) {
        int dx = (int)(from.getX() - to.getX());
        int dy = (int)(from.getY() - to.getY());
        // 0 when to lies right of from, 2 left, 1 above (screen y grows downward), 3 below; ties
        // go vertical. For example, (100,100) to (130,110) gives dx -30, dy -10, so 0.
        int direction = Math.abs(dx) > Math.abs(dy) ? (dx >= 0 ? 2 : 0) : (dy >= 0 ? 1 : 3);

        return direction;
    }

    /** 移動量、方向を求める
     *
     * @param x 移動量、方向を求める対象の座標x
     * @param y 移動量、方向を求める対象の座標y
     * @return 自座標と x,y の差分・方向・距離
     *           distance: x方向とy方向の差の絶対値のうち大きい方
     *           move: 自座標から x,y へ向かう主な方向。右 0, 上 1, 左 2, 下 3
     */
    private TouchPoint deltaTo(int x, int y) {
        int dx = this.x - x;
        int dy = this.y - y;
        int dxa = Math.abs(dx);
        int dya = Math.abs(dy);
        int distance = dxa > dya ? dxa : dya;
        int quadrant = dxa > dya ? (dx >= 0 ? 2 : 0) : (dy >= 0 ? 1 : 3);
        return new TouchPoint(dx, dy, quadrant, distance);
    }

    public int getDistance() {
        return this.distance;
    }

    public TouchPoint deltaFrom(MotionEvent event) {
        return this.deltaTo(((int)event.getX()), ((int)event.getY()));
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public boolean contains(int[] rect, int[] offset) {
        int left = offset[0] + rect[0];
        int top = offset[1] + rect[1];
        int right = left + rect[2];
        int bottom = top + rect[3];

        // Edges count as inside; for example, rect {10,10,20,20} with offset {5,0} covers x 15..35
        // and y 10..30.
        if(left <= this.x && right >= this.x && top <= this.y && bottom >= this.y) {
            return true;
        }

        return false;
    }

    public boolean containsAligned(int[] rect, int[] offset, int anchor) {
        int[] alignedRect = new int[4];
        ByteReader.copyRect(alignedRect, rect);
        // Bits 1 and 2 shift x for centre or right anchoring, and 16 and 32 do the same for y. If
        // both bits of a pair are set, the later one wins.
        if((anchor & 1) != 0) {
            alignedRect[0] = rect[0] - rect[2] / 2;
        }

        if((anchor & 2) != 0) {
            alignedRect[0] = rect[0] - rect[2];
        }

        if((anchor & 16) != 0) {
            alignedRect[1] = rect[1] - rect[3] / 2;
        }

        if((anchor & 32) != 0) {
            alignedRect[1] = rect[1] - rect[3];
        }

        return this.contains(alignedRect, offset);
    }
}
