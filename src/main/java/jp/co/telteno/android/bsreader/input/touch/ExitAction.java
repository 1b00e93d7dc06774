/*
 * Turns a back event into an exit prompt: the convertBack override, reached through the
 * TouchInputHandler base with the shared viewer state, sets the EXIT_CONFIRMATION action and
 * always returns SUCCESS.
 */
package jp.co.telteno.android.bsreader.input.touch;

import android.content.Context;

import jp.co.telteno.android.bsreader.viewer.control.ViewerState;
import jp.co.telteno.android.bsreader.exception.ErrorCode;
import jp.co.telteno.android.bsreader.viewer2.ViewerAction;

public class ExitAction extends TouchInputHandler {

    public ExitAction(Context context, ViewerState controller) {
        super(context, controller);
    }

    @Override
    protected ErrorCode convertBack(jp.co.telteno.android.bsreader.viewer2.ViewerState state) {
        ErrorCode error = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
        state.setAction(ViewerAction.EXIT_CONFIRMATION);
        return error;
    }
}
