/*
 * Defines the fixed set of error outcomes the reader reports, each pairing a numeric code with a
 * message resource key, and exposes them through the ErrorType accessors. Callers pick a constant,
 * read its number with getCode and its display key with getResourceName, and use getName for the
 * constant's identifier. The static reportError writes one log entry through LogUtil for an error
 * object of the exception package's ErrorCode type. It lowers cancellation to Debug level and,
 * when no error is given, logs UNKOWN_ERROR with the first stack frame's class, method and line
 * appended. The per-constant fields are set once in the constructor and never reassigned in this
 * code.
 */
package jp.co.telteno.android.bsreader.core.error.code;

import app.log.LogUtil;
import jp.co.telteno.android.bsreader.core.error.ErrorType;

/**
 * Codes are grouped by range: 0 for success, 999 and the 1000s for setup and viewer drawing, the
 * 1100s for network connection, 1200 to 1299 for the Lorazepam and Bromazepam steps, which all
 * share the font-size-change message, the 2000s for UI arguments, the 3000s for the download
 * manager, the 4000s for the downloader, the 5000s for launch checks, the 6000s for content
 * validation and parsing, and the 7000s for bookmarks. Numbers are unique but not contiguous
 * (3002, 6004 and 6014 are skipped), and the last three constants sit at the top of the int range.
 */
public enum ErrorCode implements ErrorType {
    /** 正常終了. */
    SUCCESS(0, "STR_SUCCESS"),

    /** セットアップ時の認証エラー. */
    SETUP_AUTHORIZE(999, "STR_SETUP_AUTHORIZE"),

    /** Controllerセットアップ時、対象がnull. */
    SETUP_CONTROLLER_NULL_VIEWER(1000, "STR_INTERNAL_ERROR"),

    /** 目次セットアップ時、対象がnull. */
    SETUP_FACE_NULL_VIEWER(1001, "STR_FACELOAD_ERROR"),

    /** 描画時、Canvasがnull. */
    DRAW_CANVAS_NULL_VIEWER(1002, "STR_FATAL_ERROR"),

    /** 描画時、Managerがnull. */
    DRAW_MANAGER_NULL_VIEWER(1003, "STR_FATAL_ERROR"),

    /** Managerエントリ失敗. */
    MANAGER_ENTRY_FAILED_VIEWER(1004, "STR_INTERNAL_ERROR"),

    /** 次ページめくり時、ページ番号の処理に失敗. */
    NEXT_PAGENO_FAILED_VIEWER(1005, "STR_INTERNAL_ERROR"),

    /** 前ページめくり時、ページ番号の処理に失敗. */
    PREV_PAGENO_FAILED_VIEWER(1006, "STR_INTERNAL_ERROR"),

    /** 任意ページ選択時、ページ番号の処理に失敗. */
    JUMP_PAGENO_FAILED_VIEWER(1007, "STR_INTERNAL_ERROR"),

    /** 対象ページのデータがキャッシュされていない. */
    NOT_CACHE_PAGE_DATA_VIEWER(1008, "STR_INTERNAL_ERROR"),

    /** イメージを描画できない. */
    NOT_DRAW_IMAGE_VIEWER(1009, "STR_INTERNAL_ERROR"),

    /** 回転時、Controllerがnull. */
    ROTATION_CONTROLLER_NULL_VIEWER(1010, "STR_INTERNAL_ERROR"),

    /** 回転時、Managerがnull. */
    ROTATION_MANAGER_NULL_VIEWER(1011, "STR_INTERNAL_ERROR"),

    /** Bitmap取得失敗. */
    CAN_NOT_BITMAP_VIEWER(1012, "STR_INTERNAL_ERROR"),    
    
    /** Matrix取得失敗. */
    CAN_NOT_MATRIX_VIEWER(1013, "STR_INTERNAL_ERROR"),

    /** Matrixリストの要素がnull. */
    MATRIXLIST_CONTENT_NULL_VIEWER(1014, "STR_INTERNAL_ERROR"),
    
    /** BitmapとMatrixの数が異なる. */
    DIFFER_COUNT_BITMAP_MATRIX_VIEWER(1015, "STR_INTERNAL_ERROR"),

    /** 起動時のフォントサイズが見つからない. */
    STARTUP_FONT_SIZE_NOT_FIND(1016, "STR_INTERNAL_ERROR"),

    /** コネクションが張れない. */
    NETWORK_CONNECTOR_CONNECTION(1100, "STR_CONNECTION_ERROR"),

    /** コネクションタイムアウト. */
    NETWORK_CONNECTOR_CONNECTION_TIMEOUT(1101, "STR_CONNECTION_ERROR"),

    /** 予想外のエラー. */
    NETWORK_CONNECTOR_FATAL(1102, "STR_CONNECTION_ERROR"),

    /** HTTPステータスコードエラー. */
    NETWORK_CONNECTOR_HTTP_STATUS(1103, "STR_CONNECTION_ERROR"),

    /** INPUTパラメタエラー. */
    NETWORK_CONNECTOR_PARAMETER(1104, "STR_CONNECTION_ERROR"),

    /** レスポンス読み取りエラー. */
    NETWORK_CONNECTOR_READING(1105, "STR_CONNECTION_ERROR"),

    /** レスポンスタイムアウト. */
    NETWORK_CONNECTOR_READING_TIMEOUT(1106, "STR_CONNECTION_ERROR"),

    /** サーバーエラー. */
    NETWORK_CONNECTOR_SERVER(1107, "STR_CONNECTION_ERROR"),

    /** Lorazepam-Parameter-queryの数が不正. */
    LORAZEPAM_PARAMETER_QUERY_COUNT(1200, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-パラメタがない. */
    LORAZEPAM_PARAMETER_PARAM_NONE(1201, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-変更前のフォントサイズが見つからない. */
    LORAZEPAM_PARAMETER_BEFORE_SIZE_NONE(1202, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-変更前のページ番号が見つからない. */
    LORAZEPAM_PARAMETER_BEFORE_PAGE_NONE(1203, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-変更前のページカウントが見つからない. */
    LORAZEPAM_PARAMETER_BEFORE_COUNT_NONE(1204, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-変更後のフォントサイズが見つからない. */
    LORAZEPAM_PARAMETER_AFTER_SIZE_NONE(1205, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-パラメタ不正. */
    LORAZEPAM_PARAMETER_PARAM_INVALID(1206, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-パラメタ形式不正. */
    LORAZEPAM_PARAMETER_PARAM_FORMAT(1207, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-cpidが見つからない. */
    LORAZEPAM_PARAMETER_CPID_NONE(1208, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-nameが見つからない. */
    LORAZEPAM_PARAMETER_NAME_NONE(1209, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-nameが不正. */
    LORAZEPAM_PARAMETER_INVALID_NAME(1210, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-keyが見つからない. */
    LORAZEPAM_PARAMETER_KEY_NONE(1211, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-vuが見つからない. */
    LORAZEPAM_PARAMETER_VU_NONE(1212, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-変更前の栞1が不正. */
    LORAZEPAM_PARAMETER_BEFORE_BOOKMARK1_INVALID(1213, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-Parameter-変更前の栞2が不正. */
    LORAZEPAM_PARAMETER_BEFORE_BOOKMARK2_INVALID(1214, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepamのパスフレーズが見つからない. */
    LORAZEPAM_PASS_PHRASE_NOT_FIND(1215, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepamのタイムオーバ. */
    LORAZEPAM_TIME_OVER(1216, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepamの認証失敗. */
    LORAZEPAM_AUTH_FAILED(1217, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-リダイレクト先の名称が不正. */
    LORAZEPAM_REDIRECT_NAME_INVALID(1218, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepam-リダイレクト先のIDが登録されていない. */
    LORAZEPAM_REDIRECT_ID_NOT_REGISTER(1219, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Bromazepam-cpidが不正. */
    BROMAZEPAM_CPID_INVALID(1220, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Bromazepam-nameが不正. */
    BROMAZEPAM_NAME_INVALID(1221, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Bromazepam-変更前のフォントサイズが不正. */
    BROMAZEPAM_BEFORE_SIZE_INVALID(1222, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Bromazepam-変更前のページ番号が不正. */
    BROMAZEPAM_BEFORE_PAGENO_INVALID(1223, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Bromazepam-変更前のページカウントが不正. */
    BROMAZEPAM_BEFORE_COUNT_INVALID(1224, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Bromazepam-変更後のフォントサイズが不正. */
    BROMAZEPAM_AFTER_SIZE_INVALID(1225, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** 位置情報が無い. */
    BROMAZEPAM_POSINFO_NOT_EXISTS(1226, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** 位置情報が読み込めない. */
    BROMAZEPAM_POSINFO_READ_FAILED(1227, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** JSONデータとしてパース失敗. */
    BROMAZEPAM_JSON_PARSE_FAILED(1228, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** JSONデータ不正. */
    BROMAZEPAM_INVALID_JSON_FORMAT(1229, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** JSON配列の値が整数でない. */
    BROMAZEPAM_ARRAY_VALUE_NOT_INTEGER(1230, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** 変更後のページ番号が見つからない. */
    BROMAZEPAM_AFTER_PAGENO_NOT_FIND(1231, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** レスポンスのコード値が整数でない. */
    LORAZEPAM_CODE_NOT_INTEGER(1232, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** レスポンスのコード値がセットされていない. */
    LORAZEPAM_CODE_NOT_SET(1233, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** レスポンスにコードタグが存在しない. */
    LORAZEPAM_CODE_TAG_NOT_FIND(1234, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** レスポンスのコンテンツ値が整数でない. */
    LORAZEPAM_CONTENT_VALUE_NOT_INTEGER(1235, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** レスポンスのコンテンツ値がセットされていない. */
    LORAZEPAM_CONTENT_VALUE_NOT_SET(1236, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** レスポンスにコンテンツタグが存在しない. */
    LORAZEPAM_CONTENT_TAG_NOT_FIND(1237, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** レスポンスの親タグがnull. */
    LORAZEPAM_PARENT_TAG_NULL(1238, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepamのリクエスト失敗. */
    LORAZEPAM_REQUEST_FAILED(1239, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** Lorazepamの予期せぬエラー. */
    LORAZEPAM_FATAL_ERROR(1299, "STR_FONT_SIZE_CHANGE_FAILED"),

    /** 引数エラー. */
    PARAM_UI(2001, "STR_INTERNAL_ERROR"),

    /** UIスレッド以外から実行された. */
    NOT_UITHREAD_UI(2002, "STR_INTERNAL_ERROR"),

    /** MotionEvent引数エラー. */
    PARAM_MOTIONEVENT_UI(2003, "STR_INTERNAL_ERROR"),

    /** ActionInfo引数エラー. */
    PARAM_ACTONINFO_UI(2004, "STR_INTERNAL_ERROR"),

    /** KeyEvent引数エラー. */
    PARAM_KEYEVENT_UI(2005, "STR_INTERNAL_ERROR"),

    /** Base-Path無い. */
    PARAM_BASEPATH_DOWNLOADMANAGER(3000, "STR_LAUNCH_PARAM_ERROR"),

    /** Cacher実行済. */
    CACHER_ALREADY_START_DOWNLOADMANAGER(3001, "STR_INTERNAL_ERROR"),

    /** ページNOがおかしい. */
    ILLEGAL_PAGENO_DOWNLOADMANAGER(3003, "STR_INTERNAL_ERROR"),

    /** ページ要求が一致しない. */
    PAGE_REQUEST_UNMATCH_DOWNLOADMANAGER(3004, "STR_INTERNAL_ERROR"),

    /** priority値がおかしい. */
    PARAM_PRIORITY_DOWNLOADMANAGER(3005, "STR_INTERNAL_ERROR"),

    /** 目次のパースに失敗した. */
    PARSE_FACE_DOWNLOADMANAGER(3006, "STR_INTERNAL_ERROR"),

    /** ページ番号が不正. */
    PAGENO_DOWNLOADMANAGER(3007, "STR_INTERNAL_ERROR"),

    /** ページのパースに失敗した. */
    PARSE_PAGE_DOWNLOADMANAGER(3008, "STR_INTERNAL_ERROR"),

    /** ページのパース時に目次が無い. */
    PARSE_PAGE_FACE_NON_DOWNLOADMANAGER(3009, "STR_INTERNAL_ERROR"),

    /** 取得したデータのサイズが一致しない. */
    RESULT_BUFFER_UNMATCH_DOWNLOADMANAGER(3010, "STR_INTERNAL_ERROR"),

    /** 目次パース後の結果がnullだった. */
    AFTER_PARSE_FACE_NULL_DOWNLOADMANAGER(3011, "STR_INTERNAL_ERROR"),

    /** ページパース後の結果がnullだった. */
    AFTER_PARSE_PAGE_NULL_DOWNLOADMANAGER(3012, "STR_INTERNAL_ERROR"),

    /** IDがnull. */
    ID_NULL_DOWNLOADMANAGER(3013, "STR_INTERNAL_ERROR"),

    /** ダウンロードした結果が無い. */
    RESULT_NULL_DOWNLOADMANAGER(3014, "STR_INTERNAL_ERROR"),

    /** 既にキャッシュにデータがある. */
    ALREADY_PUT_CACHE_DOWNLOADMANAGER(3015, "STR_INTERNAL_ERROR"),

    /** キャッシュにデータ登録失敗. */
    CAN_NOT_PUT_CACHE_DOWNLOADMANAGER(3016, "STR_INTERNAL_ERROR"),

    /** Downloader引数エラー. */
    PARAM_DOWNLOADER(4000, "STR_INTERNAL_ERROR"),

    /** Base-Path無い. */
    PARAM_BASEPATH_DOWNLOADER(4001, "STR_LAUNCH_PARAM_ERROR"),

    /** Session溢れ. */
    NOMORE_SESSION_DOWNLOADER(4997, "STR_INTERNAL_ERROR"),

    /** キャンセル. */
    CANCEL_DOWNLOADER(4998, "STR_DOWNLOAD_CANCEL"),

    /** 失敗（予期しないエラー）. */
    FATAL_DOWNLOADER(4999, "STR_FATAL_ERROR"),

    /** 対応機種外エラー（バージョン）. */
    VERSION_CALLACTIVITY(5000, "STR_NOT_SUPPORT_DEVICE"),

    /** 対応機種外エラー（メモリ）. */
    MEMORY_CALLACTIVITY(5001, "STR_NOT_SUPPORT_DEVICE"),

    /** 起動処理キャンセル. */
    START_UP_CANCEL_CONTROLLER(5002, "STR_START_UP_CANCEL"),

    /** スタンドアロンでActivityが起動された. */
    ACTIVITY_STANDALONE_LAUNCH(5003, "STR_CANNOT_LAUNCH_VIEWER"),

    /** コンテンツチェック時の目次がnull. */
    CHECKCONTENTS_FACE_NULL_CONTROLLER(5004, "STR_INTERNAL_ERROR"),

    /** 非対応のコンテンツ. */
    NOTSUPPORT_CONTENTS_CONTROLLER(5005, "STR_NOT_SUPPORT_APPLICATION"),

    /** 端末IDの不一致. */
    TERMINAL_ID_CHECK_BINVALIDATOR(6000, "STR_CANNOT_READ_CONTENTS"),

    /** GPP-IDの不一致. */
    GPP_ID_CHECK_BINVALIDATOR(6001, "STR_CANNOT_READ_CONTENTS"),

    /** 不正なViewerModeが設定された. */
    ILLEGAL_VIEWER_MODE_BINVALIDATOR(6002, "STR_CANNOT_READ_CONTENTS"),

    /** EncryptIDの不一致. */
    ENCRYPT_ID_CHECK_BINVALIDATOR(6003, "STR_CANNOT_READ_CONTENTS"),

    /** ページ数が上限を超えている. */
    PAGECOUNT_OVER_BINVALIDATOR(6005, "STR_CONTENTS_BROKEN_ERROR"),

    /** コンテンツサイズ異常. */
    ILLEGAL_CONTENTSIZE_BINVALIDATOR(6006, "STR_CONTENTS_BROKEN_ERROR"),

    /** デコードで例外（Blowfish）. */
    DECODE_BLOWFISH_DECRYPTUTIL(6007, "STR_CONTENTS_BROKEN_ERROR"),

    /** デコードで例外（Obfuscate）. */
    DECODE_OBFUSCATE_DECRYPTUTIL(6008, "STR_CONTENTS_BROKEN_ERROR"),

    /** デコードで例外（UNZIP）. */
    DECODE_UNZIP_DECRYPTUTIL(6009, "STR_CONTENTS_BROKEN_ERROR"),

    /** 目次パースエラー. */
    PARSE_FACEDATA(6010, "STR_CONTENTS_BROKEN_ERROR"),

    /** 目次のエンコーディング不正. */
    PARSE_ENCODING_FACEDATA(6011, "STR_CONTENTS_BROKEN_ERROR"),

    /** 共通リソースパーサ.InputStreamがnull. */
    INPUTSTREAM_NULL_BINPARSER(6012, "STR_INTERNAL_ERROR"),

    /** 共通リソースパーサ.ファイルリード時、読み込みサイズが0. */
    READ_ACTUAL_ZERO_BINPARSER(6013, "STR_INTERNAL_ERROR"),

    /** 共通リソースパーサ.読み込みサイズが負の値. */
    READSIZE_NEGATIVE_BINPARSER(6015, "STR_INTERNAL_ERROR"),

    /** 共通リソースパーサ.ファイルリードエラー. */
    FILEREAD_IO_BINPARSER(6016, "STR_INTERNAL_ERROR"),

    /** 共通リソースパーサ.close時エラー. */
    FILECLOSE_IO_BINPARSER(6017, "STR_INTERNAL_ERROR"),

    /** ページデータパースエラー. */
    PARSE_PAGEDATA(6018, "STR_CONTENTS_BROKEN_ERROR"),

    /** ページデータのエンコーディング不正. */
    PARSE_ENCODING_PAGEDATA(6019, "STR_CONTENTS_BROKEN_ERROR"),

    /** 不正なRSCRLモードが設定された. */
    ILLEGAL_RSCRL_MODE_BINVALIDATOR(6020, "STR_CANNOT_READ_CONTENTS"),

    /** 手動栞が取得できない. */
    GET_MANUAL_BOOKMARK(7000, "STR_MANUAL_BOOKMARK_GET_ERROR"),

    /** 自動栞が取得できない. */
    GET_AUTO_BOOKMARK(7001, "STR_AUTO_BOOKMARK_GET_ERROR"),

    /** 未読栞が取得できない. */
    GET_NOTREAD_BOOKMARK(7002, "STR_NOTREAD_BOOKMARK_GET_ERROR"),

    /** 手動栞をこれ以上保存できない. */
    MANUAL_BOOKMARK_NOMORE_SAVE_BOOKMARK(7003, "STR_NOMORE_PUT_MANUAL_BOOKMARK_ERROR"),

    /** 手動栞のUUIDが一致しない. */
    MANUAL_BOOKMARK_UNMATCH_UUID_BOOKMARK(7004, "STR_INTERNAL_ERROR"),

    /** 手動栞が削除できない. */
    DELETE_MANUAL_BOOKMARK(7005, "STR_MANUAL_BOOKMARK_DELETE_ERROR"),

    /** 自動栞が削除できない. */
    DELETE_AUTO_BOOKMARK(7006, "STR_AUTO_BOOKMARK_DELETE_ERROR"),

    /** 未読栞が削除できない. */
    DELETE_NOTREAD_BOOKMARK(7007, "STR_NOTREAD_BOOKMARK_DELETE_ERROR"),

    /** 栞のIDチェックエラー. */
    CHECK_ID_BOOKMARK(7008, "STR_INTERNAL_ERROR"),

    /** 手動栞が登録できない. */
    INSERT_MANUAL_BOOKMARK(7009, "STR_MANUAL_BOOKMARK_SAVE_ERROR"),

    /** 手動栞が更新できない. */
    UPDATE_MANUAL_BOOKMARK(7010, "STR_MANUAL_BOOKMARK_SAVE_ERROR"),

    /** 自動栞のIDが取得できない. */
    GET_AUTO_ID_BOOKMARK(7011, "STR_INTERNAL_ERROR"),

    /** 未読栞のIDが取得できない. */
    GET_NOTREAD_ID_BOOKMARK(7012, "STR_INTERNAL_ERROR"),

    /** 自動栞が更新できない. */
    UPDATE_AUTO_BOOKMARK(7013, "STR_AUTO_BOOKMARK_SAVE_ERROR"),

    /** 未読栞が更新できない. */
    UPDATE_NOTREAD_BOOKMARK(7014, "STR_NOTREAD_BOOKMARK_SAVE_ERROR"),



    /** 未知のエラー. */
    UNKOWN_ERROR(Integer.MAX_VALUE - 2, "STR_INTERNAL_ERROR"),

    /** 想定外の不測エラー. */
    FATAL_ERROR(Integer.MAX_VALUE - 1, "STR_FATAL_ERROR"),

    /** 終了. */
    TERMINATE(Integer.MAX_VALUE, "STR_SUCCESS");



		/**
		 * Boxed from the constructor's int, and getCode hands back this Integer, so comparing two
		 * codes needs equals rather than ==, since boxed values outside the small-integer cache
		 * can be distinct objects.
		 */
		private Integer code;
		/**
		 * Key of a message resource, not the message text; many constants share one key (all eight
		 * NETWORK_CONNECTOR_* codes map to STR_CONNECTION_ERROR), so the key alone cannot identify
		 * the error.
		 */
		private String messageKey;

	    /**
	     * Enum constructors are implicitly private and run once per constant at class
	     * initialization; for example, FATAL_DOWNLOADER(4999, "STR_FATAL_ERROR") stores 4999 and
	     * that key.
	     */
	    ErrorCode(int code, String messageKey) {
	        this.code = code;
	        this.messageKey = messageKey;
	    }

    /**
     * エラー出力.
     *
     * @param logLevel ログレベル
     * @param error エラー要因オブジェクト
     * @param traces 発生行情報
     */
    public static void reportError(LogUtil.LogLevel logLevel, jp.co.telteno.android.bsreader.exception.ErrorCode error, StackTraceElement[] traces) {
        // A non-null error is logged with its own code and name; a null error goes to the
        // UNKOWN_ERROR branch, which tries to add location details from traces instead.
        if (error != null) {

            // キャンセルはDebugレベルで出力する
            if (CANCEL_DOWNLOADER.equals(error)) {
                // Reassigns only the local parameter, so the caller's variable is unaffected;
                // every other error keeps the level passed in.
                logLevel = LogUtil.LogLevel.Debug;
            }

            // Logs the error's code, rendered with toString, as the first argument and its name as
            // the second, at the possibly lowered level.
            LogUtil.logMessage(logLevel, error.getCode().toString(), error.getName());

        } else {

            // A missing error object is reported as UNKOWN_ERROR rather than skipped, so each call
            // produces exactly one log entry.
            ErrorCode errorCode = UNKOWN_ERROR;

            // This enum does not override toString, so code becomes the constant name
            // "UNKOWN_ERROR", not its numeric value Integer.MAX_VALUE - 2, which is 2147483645.
            String code = errorCode.toString();
            // getName also returns name(), so before the appends below, code and name hold the
            // same text.
            String name = errorCode.getName();

            // Location details are added only when traces is non-null and its first element is
            // non-null; only traces[0] is read, and later frames are ignored.
            if (traces != null && traces[0] != null) {

                /** 想定クラス取得. */
                if (traces != null) {
                    name = name + "\n" + traces[0].getClassName();
                }

                /** 想定メソッド取得. */
                if (traces != null) {
                    // The method name is the bare name without its class or parameter types, as
                    // StackTraceElement gives it.
                    name = name + "\n" + traces[0].getMethodName();
                }

                /** エラー行番号取得. */
                if (traces != null) {
                    // String concatenation turns the int into digits; StackTraceElement reports a
                    // negative number when the line is unknown, and that value is appended as is.
                    name = name + "\n" + traces[0].getLineNumber();
                }
            }

            // Logged at the caller's level unchanged, since the Debug downgrade applies only in
            // the non-null branch.
            LogUtil.logMessage(logLevel, code, name);
        }
    }


    /**
     * Returns the number given at construction, e.g. 3016 for CAN_NOT_PUT_CACHE_DOWNLOADMANAGER;
     * SUCCESS yields 0 and TERMINATE yields Integer.MAX_VALUE.
     */
    @Override
    public Integer getCode() {
        return code;
    }

    /**
     * Returns the resource key rather than display text; SUCCESS and TERMINATE both return
     * STR_SUCCESS, so the key does not tell those two apart.
     */
    @Override
    public String getResourceName() {
        return messageKey;
    }

    /**
     * name() is the declared identifier with its spelling as written, so UNKOWN_ERROR returns
     * "UNKOWN_ERROR"; renaming a constant changes what reportError logs for it.
     */
    @Override
    public String getName() {
        return name();
    }
}
