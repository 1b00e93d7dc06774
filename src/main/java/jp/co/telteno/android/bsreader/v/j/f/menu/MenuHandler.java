/*
 * Concrete menu handler that adds nothing to BaseMenuHandler.
 */
package jp.co.telteno.android.bsreader.v.j.f.menu;

import jp.co.telteno.android.bsreader.viewer.control.ViewerState;

public class MenuHandler extends BaseMenuHandler {

    public MenuHandler(ViewerState controller) {
        super(controller);
    }
}
