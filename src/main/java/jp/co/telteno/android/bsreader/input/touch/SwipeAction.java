/*
 * Maps a single tap to a page step or the submenu by splitting the display width into thirds. Taps
 * in the outer thirds step backward or forward depending on the document's binding, and taps in
 * the middle third open the submenu. The tap coordinates come from the tapPoint array held by the
 * TouchInputHandler base, are first stored as the viewer state's position, and the chosen action
 * is then written to the same state.
 */
package jp.co.telteno.android.bsreader.input.touch;

import android.content.Context;

import jp.co.telteno.android.bsreader.core.constant.Binding;
import jp.co.telteno.android.bsreader.viewer.control.ViewerState;
import jp.co.telteno.android.bsreader.face.data.Document;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.viewer2.ViewerAction;

public class SwipeAction extends TouchInputHandler {

    public SwipeAction(Context context, ViewerState controller) {
        super(context, controller);
    }

    @Override
    protected ErrorCode convertSingleTap(jp.co.telteno.android.bsreader.viewer2.ViewerState state, Document doc) {
        ErrorCode error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
        Binding bind = doc.getStroke();

        state.setPosition(tapPoint[0],tapPoint[1]);

        // 画面幅の1/3を左右のタップ領域とする
        int elasticRegionSize = controller.getDisplayWidth();
        // A zero width falls back to 480, giving a 160-pixel side region. Integer division runs
        // before the 0.5f is added, so 1000 gives 333.
        elasticRegionSize = elasticRegionSize == 0? 480 : elasticRegionSize;
        elasticRegionSize = (int)(elasticRegionSize/3 + 0.5f);

        ViewerAction operation;
        // With width 480, x below 160 is the left zone, x above 320 the right zone, and 160 to 320
        // inclusive the middle.
        if(tapPoint[0] < elasticRegionSize) {
            // Left binding steps back on a left tap; any other binding reverses both sides.
            if(bind == Binding.LEFT) {
                operation = ViewerAction.PREV_STEP;
            } else {
                operation = ViewerAction.NEXT_STEP;
            }
        } else if(tapPoint[0] > ((controller.getDisplayWidth() == 0? 480 : controller.getDisplayWidth()) - elasticRegionSize)) {
            if(bind == Binding.LEFT) {
                operation = ViewerAction.NEXT_STEP;
            } else {
                operation = ViewerAction.PREV_STEP;
            }
        } else {
            operation = ViewerAction.SUBMENU;
        }
        state.setAction(operation);

        return error;
    }
}
