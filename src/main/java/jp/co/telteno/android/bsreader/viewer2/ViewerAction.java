/*
 * Names the commands a viewer state can carry: navigation, scroll and zoom gestures, and lifecycle
 * and menu events. NONE is the value set on creation and on reset.
 */
package jp.co.telteno.android.bsreader.viewer2;

public enum ViewerAction {
    EXECUTE_HOTSPOT_OR_NEXT_STEP,
    SELECT_HOTSPOT,  //hotspot 選択
    NEXT_STEP,
    PREV_STEP,
    NEXT_PAGE,
    PREV_PAGE,
    JUMP,
    GOTOP,
    ENDPAGE,
    SCROLLSTART,
    SCROLL,
    SCROLLEND,
    ZOOMSTART,
    ZOOM,
    ZOOMEND,
    KEYZOOM,
    MODE,
    SUBMENU,
    EXIT_CONFIRMATION,
    EXIT,
    CREATE,
    START,
    PAUSE,
    RESUME,
    STOP,
    DESTROY,
    ROTATE,
    ACTIVITYRESULT,
    OPENMENU,
    MENUSELECTED,
    CHANGE_FONT_SIZE,
    AUTOPLAY,
    REDRAW,
    NONE
}
