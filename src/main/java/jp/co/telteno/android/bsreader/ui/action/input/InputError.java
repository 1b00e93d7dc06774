/*
 * Enumerates the input-layer error codes 2100 to 2108, each paired with the same
 * STR_INTERNAL_ERROR resource name. Callers read them through the ErrorCode interface as a numeric
 * code, a resource name and the constant's own identifier.
 */
package jp.co.telteno.android.bsreader.ui.action.input;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

/**
 *　InputManager用のエラーコード一覧。
 *
 */
public enum InputError implements ErrorCode {

    /**
     *　汎用的なパラメータ取得系のエラー。
     */
    PARAM_INPUT(2100,"STR_INTERNAL_ERROR"),
    /**
     *　入力イベント用のエラー。. 
     */
    PARAM_VKEY_INPUT(2101, "STR_INTERNAL_ERROR"),
    /**
     * VirtualKey構築するための情報の取得の取得に失敗..
     */
    PARAM_ACTIONINFO_INPUT(2102, "STR_INTERNAL_ERROR"),
    /**
     * 顔データ生成のエラー.
     */
    PARAM_FACEDATA_INPUT(2103, "STR_INTERNAL_ERROR"),
    /**
     * VirutalKey判定不可能..
     */
    VKEY_NONE_INPUT(2104, "STR_INTERNAL_ERROR"),
    /**
     * keyEventの取得に失敗.
     */
    PARM_KEYEVENT_INPUT(2105,"STR_INTERNAL_ERROR"),
    /**
     * motionEventの取得に失敗.
     */
    PARM_MOTIONEVENT_INPUT(2106, "STR_INTERNAL_ERROR"),
    /**
     * ジェスチャー処理の失敗.
     */
    FAILED_GESTUREEVENT_INPUT(2107, "STR_INTERNAL_ERROR"),
    /**
     * コントローラーが未設定.
     */
    PARAM_CONTROLLER_INPUT(2108,"STR_INTERNAL_ERROR" );
    
    
    /**
     * Holds a resource name returned by getResourceName, not display text.
     */
    private String message;
    /**
     * Boxed as Integer to match the interface's getCode return type; it is never null because the
     * constructor takes a primitive int.
     */
    private Integer code;
    private InputError (int code ,String message) {
        this.code = code;
        this.message = message;
    }
    
   /**
     * エラーコードを取得
     */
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
        // Returns the constant's identifier, for example "PARAM_INPUT".
        return this.name();
    }

}
