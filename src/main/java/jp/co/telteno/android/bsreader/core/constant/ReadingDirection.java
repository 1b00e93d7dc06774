/*
 * Four reading directions, with fromCode mapping a numeric page code to one of them.
 */
package jp.co.telteno.android.bsreader.core.constant;

public enum ReadingDirection {
    UP_TO_DOWN,
    DOWN_TO_UP,
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT;

    public static ReadingDirection fromCode(final int page, final Binding binding) {
        switch (page) {
            case 1:
                return UP_TO_DOWN;
            case 2:
                return DOWN_TO_UP;
            case 3:
                return LEFT_TO_RIGHT;
            case 4:
                return RIGHT_TO_LEFT;
            // Code 0 defers to the binding: LEFT gives LEFT_TO_RIGHT and RIGHT gives
            // RIGHT_TO_LEFT, while a null binding breaks out of the switch.
            case 0:
                if (binding == Binding.LEFT) {
                    return LEFT_TO_RIGHT;
                } else if (binding == Binding.RIGHT) {
                    return RIGHT_TO_LEFT;
                }
                break;
        }

        // Any code outside 0 to 4, or 0 with a null binding, yields null, so callers must check
        // the result.
        return null;
    }
}
