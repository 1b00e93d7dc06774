package jp.co.telteno.android.bsreader.gesture;

/**
 * What one gesture does in each viewer. run() is given the BookView process kind on top of the
 * stack when the event came in; it asks canStart() first and, if that allows it, calls the hook
 * for that kind. Hooks a subclass leaves alone do nothing.
 *
 * <pre>
 * kind  view on top                               hook
 *   3   player/PageViewer (mode 2)                onHold
 *   4   PageRenderer main loop (mode 3)           onEnd
 *   5   PageRenderer action loop (page turn)      onStandby
 *   6   PageRenderer move loop (key 105)          onLongHold
 *  22   ReaderEngine (mode 4)                     onAlternate
 *  23   viewer/PageViewer (mode 4 sub-page)       onRelease
 *  36   ZoomController (zoom buttons)             onCancel
 * </pre>
 * Other kinds (1 loading, 2 error, 13 download) take no gesture.
 */
public abstract class GestureAction {
    public boolean canStart() {
        return true;
    }

    public void onRelease() {
    }

    public void onAlternate() {
    }

    public void onHold() {
    }

    public void onLongHold() {
    }

    public void onEnd() {
    }

    public void onCancel() {
    }

    public void onStandby() {
    }

    public void run(int procKind) {
        if (!canStart()) {
            return;
        }

        switch (procKind) {
        case 3:
            onHold();
            break;
        case 4:
            onEnd();
            break;
        case 5:
            onStandby();
            break;
        case 6:
            onLongHold();
            break;
        case 22:
            onAlternate();
            break;
        case 23:
            onRelease();
            break;
        case 36:
            onCancel();
            break;
        default:
            break;
        }
    }
}
