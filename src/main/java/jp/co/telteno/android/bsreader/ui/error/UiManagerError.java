/*
 * Lists the UI-manager error codes 2010 to 2016, all mapped to the STR_INTERNAL_ERROR resource and
 * exposed through ErrorCode the same way as the input error codes.
 */
package jp.co.telteno.android.bsreader.ui.error;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

/**
 * UIMananger用のエラーコード
 */
public enum UiManagerError implements ErrorCode {
    PARAM_UIMANAGER(2010,"STR_INTERNAL_ERROR"),
    PARAM_VKEY_UIMANAGER(2011,"STR_INTERNAL_ERROR"),
    PARAM_ACTIONINFO_UIMANAGER(2012,"STR_INTERNAL_ERROR"),
    PARAM_FACEDATA_UIMANAGER(2013,"STR_INTERNAL_ERROR"),
    PARAM_QUEUE_UIMANAGER(2014,"STR_INTERNAL_ERROR"),
    VKEY_NONE_UIMANAGER(2015,"STR_INTERNAL_ERROR"),
    PARAM_JUMPPAGE_UIMANAGER(2016,"STR_INTERNAL_ERROR"),
   /**
    * The lone semicolon closes the constant list; Java accepts the trailing comma before it.
    */
   ;

    private String message;
    private Integer code;

    private UiManagerError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public Integer getCode() {
        return this.code;
    }

    @Override
    public String getResourceName() {
        return this.message;
    }

    @Override
    public String getName() {
        // Constant identifier, such as PARAM_QUEUE_UIMANAGER.
        return this.name();
    }

}
