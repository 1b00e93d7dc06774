/*
 * Menu error codes 2700 to 2706, all mapped to STR_INTERNAL_ERROR; BaseMenuHandler returns or
 * throws several of them for a released controller, a null or NONE key, or missing action info,
 * menu or menu item.
 */
package jp.co.telteno.android.bsreader.v.j.f.menu.code;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

public enum MenuErrorCode implements ErrorCode {
	PARAM_MENU(2700, "STR_INTERNAL_ERROR"),
	PARAM_VKEY_MENU(2701, "STR_INTERNAL_ERROR"),
	PARAM_ACTIONINFO_MENU(2702, "STR_INTERNAL_ERROR"),
	VKEY_NONE_MENU(2703, "STR_INTERNAL_ERROR"),
	PARAM_CONTROLLER_MENU(2704, "STR_INTERNAL_ERROR"),
	PARAM_MENUCLASS_MENU(2705, "STR_INTERNAL_ERROR"),
	PARAM_MENUITEM_MENU(2706, "STR_INTERNAL_ERROR");

	private Integer code;
	private String message;

	MenuErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public Integer getCode() {
		return code;
	}

	@Override
	public String getResourceName() {
		return message;
	}
	
    @Override
    public String getName() {
        return name();
    }
}
