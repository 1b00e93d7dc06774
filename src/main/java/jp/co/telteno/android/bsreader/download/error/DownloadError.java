/*
 * Enumerates download manager errors as ErrorCode values, each pairing a numeric code with a
 * resource name that callers read through getResourceName. The codes run contiguously from 3100 to
 * 3120, and several share a resource name; for example, 3100 through 3108 all map to
 * STR_ERROR_SERVER. TERMINATE stands apart, with Integer.MAX_VALUE and STR_SUCCESS.
 */
package jp.co.telteno.android.bsreader.download.error;

import jp.co.telteno.android.bsreader.exception.ErrorCode;

public enum DownloadError implements ErrorCode {

    READ_SESSION_HEADER_DOWNLOADMANAGER(3100, "STR_ERROR_SERVER"),
    SERVER_ERROR_DOWNLOADMANAGER(3101, "STR_ERROR_SERVER"),
    ERROR_INTERFACE_MISMATCH_DOWNLOADMANAGER(3102, "STR_ERROR_SERVER"),
    ERROR_PARSE_DOWNLOADMANAGER(3103, "STR_ERROR_SERVER"),
    DATASIZE_NOT_EXIST_DOWNLOADMANAGER(3104, "STR_ERROR_SERVER"),
    KEY_NOT_EXIST_DOWNLOADMANAGER(3105, "STR_ERROR_SERVER"),
    VU_NOT_EXIST_DOWNLOADMANAGER(3106, "STR_ERROR_SERVER"),
    DATASIZE_NOT_INTEGER_DOWNLOADMANAGER(3107, "STR_ERROR_SERVER"),
    DATASIZE_INVALID_DOWNLOADMANAGER(3108, "STR_ERROR_SERVER"),
    PARAM_CPID_NON_DOWNLOADMANAGER(3109, "STR_LAUNCH_PARAM_ERROR"),
    PARAM_NAME_NON_DOWNLOADMANAGER(3110, "STR_LAUNCH_PARAM_ERROR"),
    PARAM_FILE_NON_DOWNLOADMANAGER(3111, "STR_INTERNAL_ERROR"),
    CPID_PASS_NOT_CORRECT_DOWNLOADMANAGER(3112, "STR_LAUNCH_PARAM_ERROR"),
    KEY_TIMEOVER_DOWNLOADMANAGER(3113, "STR_KEY_TIMEOVER_ERROR"),
    KEY_AUTHORIZE_DOWNLOADMANAGER(3114, "STR_SERVER_AUTH_ERROR"),
    REDIRECT_ID_DOWNLOADMANAGER(3115, "STR_ERROR_SERVER"),
    REDIRECT_TIMEOUT_DOWNLOADMANAGER(3116, "STR_ERROR_SERVER"),
    REDIRECT_LICENSE_DOWNLOADMANAGER(3117, "STR_SERVER_REDIRECT_AUTH_ERROR"),
    REDIRECT_BAD_NAME_DOWNLOADMANAGER(3118, "STR_LAUNCH_PARAM_ERROR"),
    FILE_NOT_EXIST_DOWNLOADMANAGER(3119, "STR_SERVER_FILE_NOTEXIST"),
    SERVER_FATAL_DOWNLOADMANAGER(3120, "STR_ERROR_SERVER"),

    /**
     * Integer.MAX_VALUE keeps TERMINATE far above the 3100 to 3120 range, so it cannot collide
     * with any error code here.
     */
    TERMINATE( Integer.MAX_VALUE, "STR_SUCCESS")
    ; // end of enum

    /***************************************************************************
     * F I E L D S
     **************************************************************************/
    private Integer code;
    /**
     * Holds the resource name given to each constant. getResourceName returns it, not getName.
     */
    private String message;

    /***************************************************************************
     * C O N S T R U C T O R S
     **************************************************************************/
    private DownloadError( int code, String message ){
        // The int argument is autoboxed into the Integer field, so getCode never returns null.
        this.code = code;
        this.message = message;
    }

    /***************************************************************************
     * M E T H O D S  - interface
     **************************************************************************/
    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public String getName() {
        // Returns the constant's declared name, such as TERMINATE, which is distinct from its
        // resource name.
        return name();
    }

    @Override
    public String getResourceName() {
        return message;
    }
}
