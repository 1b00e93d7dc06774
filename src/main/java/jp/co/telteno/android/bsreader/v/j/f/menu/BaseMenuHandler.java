/*
 * Turns options-menu events into viewer actions in two steps. onCreateOptionsMenu and
 * onMenuItemSelected pass a virtual key to the held controller, the latter first remembering the
 * item id. handleVirtualKey, given such a key, writes OPENMENU or MENUSELECTED into the
 * controller's action info, with the remembered id as touch id for MENUSELECTED. After release
 * drops the controller, handleVirtualKey returns an error code.
 */
package jp.co.telteno.android.bsreader.v.j.f.menu;

import android.view.Menu;
import android.view.MenuItem;

import jp.co.telteno.android.bsreader.viewer2.ViewerAction;
import jp.co.telteno.android.bsreader.viewer2.ViewerState;
import jp.co.telteno.android.bsreader.viewer2.VirtualKey;
import jp.co.telteno.android.bsreader.ui.manager.VirtualKeyCode;
import jp.co.telteno.android.bsreader.v.j.f.menu.code.MenuErrorCode;
import jp.co.telteno.android.bsreader.v.j.optionsmenu.OptionsMenuHandler;
import jp.co.telteno.android.bsreader.exception.CodedException;
import jp.co.telteno.android.bsreader.exception.ErrorCode;

public abstract class BaseMenuHandler implements OptionsMenuHandler {
    private jp.co.telteno.android.bsreader.viewer.control.ViewerState controller = null;

    /** onMenuItemSelectedで選択された最後のメニューID */
    private int lastMenuItemId = -1;

    public BaseMenuHandler(jp.co.telteno.android.bsreader.viewer.control.ViewerState controller) {
        this.controller = controller;
    }

    @Override
    public void release() {
        controller = null;
    }

    /*
     * 仮想キーコードを受け取った際の処理
     */
    @Override
    public ErrorCode handleVirtualKey(VirtualKey vkey) {
        // Each check returns its own MenuErrorCode, telling apart a released handler, a null key,
        // missing action info and the NONE key.
        if (null == controller) {
            return MenuErrorCode.PARAM_CONTROLLER_MENU;
        }

        if (null == vkey) {
            return MenuErrorCode.PARAM_VKEY_MENU;
        }

        ErrorCode ret = jp.co.telteno.android.bsreader.core.error.code.ErrorCode.SUCCESS;
        ViewerState actionInfo = controller.getActionInfo();
        // The cast requires every key passed here to be a VirtualKeyCode; any other VirtualKey
        // throws ClassCastException.
        VirtualKeyCode code = (VirtualKeyCode) vkey;

        if (null == actionInfo) {
            return MenuErrorCode.PARAM_ACTIONINFO_MENU;
        }
        if (code.equals(VirtualKeyCode.NONE)) {
            return MenuErrorCode.VKEY_NONE_MENU;
        }

        //キーコードからViewerActionを決定
        ViewerAction actionCode = null;

        switch (code) {
            case OPENMENU:
                actionCode = ViewerAction.OPENMENU;
                break;
            case MENUSELECTED:
                // The id saved by the last onMenuItemSelected becomes the touch id; it is -1 if no
                // item was selected yet.
                controller.getActionInfo().setTouchId(lastMenuItemId);
                actionCode = ViewerAction.MENUSELECTED;
                break;
            // Keys other than OPENMENU and MENUSELECTED leave the action unchanged.
            default:
                return MenuErrorCode.PARAM_VKEY_MENU;
        }
        actionInfo.setAction(actionCode);
        return ret;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) throws CodedException {
        if (null == item) {
            throw new CodedException(MenuErrorCode.PARAM_MENUITEM_MENU);
        }
        // Stored before MENUSELECTED is passed, so the id is in place when handleVirtualKey
        // handles that key.
        lastMenuItemId = item.getItemId();
        controller.setVirtualKeyCode(VirtualKeyCode.MENUSELECTED);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) throws CodedException {
        if (null == menu) {
            throw new CodedException(MenuErrorCode.PARAM_MENUCLASS_MENU);
        }
        // The controller updates the menu before OPENMENU is passed; the method always returns
        // false.
        controller.updateMenu(menu, false);
        controller.setVirtualKeyCode(VirtualKeyCode.OPENMENU);
        return false;
    }
}
