/*
 * Holds a fixed table of int constants in a final class that cannot be instantiated, and callers
 * read them as static fields. Some constants get their value in the declaration and are
 * compile-time constants, so their numbers are copied into any class that reads them when that
 * class is compiled. The rest are blank finals that get their value only when the static
 * initializer runs, which happens the first time the class is initialized. No field is reassigned
 * after class initialization.
 */
package jp.co.telteno.android.bsreaderfors.strings;

/**
 * 文字列IDを定義するためのクラスです。
 */
@SuppressWarnings("unused")
public final class StringIds {
	// テキストID
	public static final int STR_SUCCESS = 2131427364;
	/**
	 * An int given its value inline, like this one, is a compile-time constant. A caller compiled
	 * against this class embeds the number itself, so a changed value here does not reach that
	 * caller until the caller is recompiled as well.
	 */
	public static final int STR_INTERNAL_ERROR = 2131427346;
	public static final int STR_NOT_SUPPORT_DEVICE = 2131427358;
	public static final int STR_NOT_SUPPORT_APPLICATION = 2131427357;
	public static final int STR_CANNOT_LAUNCH_VIEWER = 2131427332;

	/**
	 * Blank lines only group constants by name. Values inside a group need not be consecutive:
	 * 2131427334 here is followed by 2131427345.
	 */
	public static final int STR_CONNECTION_ERROR = 2131427334;
	public static final int STR_INTERNAL_CONNECTION_ERROR = 2131427345;
	public static final int STR_CONNECTION_TIMEOUT_ERROR = 2131427335;
	public static final int STR_CONTENTS_BROKEN_ERROR = 2131427336;
	public static final int STR_FATAL_ERROR = 2131427342;
	public static final int STR_HEAP_NOT_SUPPORT = 2131427344;
	public static final int STR_LAUNCH_AUTH_ERROR = 2131427348;
	public static final int STR_FACELOAD_ERROR = 2131427341;
	public static final int STR_CANNOT_READ_CONTENTS = 2131427333;
	public static final int STR_FONT_SIZE_CHANGE_FAILED = 2131427343;
	/**
	 * Declared without a value, this blank final must be assigned exactly once in the static block
	 * below. Removing that assignment, or adding a second one, stops the class from compiling.
	 */
	public static final int STR_ERROR_TITLE_SEPARATOR;

	/**
	 * Its value comes from the static initializer, so this field is not a compile-time constant.
	 * It cannot be used as a switch case label, and each read fetches the field at run time.
	 */
	public static final int STR_AUTH_ERROR_TITLE;
	public static final int STR_ERROR_TITLE;
	public static final int STR_AUTO_BOOKMARK_DELETE_ERROR = 2131427329;
	public static final int STR_AUTO_BOOKMARK_GET_ERROR = 2131427330;
	public static final int STR_AUTO_BOOKMARK_SAVE_ERROR = 2131427331;
	public static final int STR_NOTREAD_BOOKMARK_DELETE_ERROR = 2131427354;
	public static final int STR_NOTREAD_BOOKMARK_GET_ERROR = 2131427355;
	public static final int STR_NOTREAD_BOOKMARK_SAVE_ERROR = 2131427356;
	public static final int STR_KEY_TIMEOVER_ERROR = 2131427347;
	public static final int STR_DOWNLOAD_CANCEL = 2131427337;
	public static final int STR_LAUNCH_PARAM_ERROR = 2131427349;
	public static final int STR_MANUAL_BOOKMARK_GET_ERROR = 2131427351;
	public static final int STR_MANUAL_BOOKMARK_SAVE_ERROR = 2131427352;
	public static final int STR_MANUAL_BOOKMARK_DELETE_ERROR = 2131427350;
	public static final int STR_SERVER_FILE_NOTEXIST = 2131427360;
	public static final int STR_ERROR_SERVER = 2131427338;
	public static final int STR_SERVER_REDIRECT_AUTH_ERROR = 2131427361;
	public static final int STR_SERVER_AUTH_ERROR = 2131427359;
	public static final int STR_SETUP_AUTHORIZE = 2131427362;
	public static final int STR_START_UP_CANCEL = 2131427363;
	public static final int STR_NOMORE_PUT_MANUAL_BOOKMARK_ERROR = 2131427353;


	/**
	 * The lower-case names from here on use the same two forms: a value in the declaration, or a
	 * blank final set in the static block.
	 */
	public static final int dialog_title_confirmation = 2131427472;
	public static final int dialog_title_notice = 2131427477;
	public static final int abc_action_menu_overflow_description = 2131427367;
	public static final int abc_action_bar_home_description = 2131427365;
	public static final int abc_action_bar_up_description = 2131427366;

	/**
	 * Reading this field, or any other blank final here, makes StringIds initialize first if it
	 * has not yet done so. Reading an inline constant does not trigger initialization.
	 */
	public static final int dialog_font_changing;
	public static final int dialog_font_changing_title;

	/**
	 * Within one group the forms mix: bshy_menu_work and bshy_menu_version are inline, while
	 * work_title and the vesion_info_ fields below are blank finals.
	 */
	public static final int bshy_menu_work = 2131427442;
	public static final int bshy_menu_version = 2131427441;
	/**
	 * Names are kept exactly as declared, spelling included, because callers refer to them by that
	 * spelling. Renaming one means renaming every reference to it.
	 */
	public static final int work_title;
	public static final int vesion_info_title;
	public static final int vesion_info_text1;
	public static final int vesion_info_text2;
	public static final int vesion_info_text3;
	public static final int vesion_info_text4;

	public static final int empty_bookmark_jump;
	public static final int rotation_prohibit_complete;
	public static final int rotation_release_complete;
	public static final int bshy_menu_auto = 2131427426;
	public static final int bshy_menu_jump_table = 2131427433;
	public static final int jump_table_page;
	public static final int jump_table_title;
	public static final int page_move_title;
	public static final int toast_mode_change_page;
	public static final int toast_mode_change_koma;
	public static final int viewmode_toast_off;
	public static final int viewmode_toast_on;

	public static final int statusbar_toast_change;
	public static final int bookmark_jump_title;
	public static final int bookmark_save_title1;
	public static final int bookmark_save_message1;
	public static final int bookmark_save_message2;
	public static final int bookmark_text1;
	public static final int bookmark_text2;
	public static final int bookmark_text3;
	public static final int dlg_auto_title;
	public static final int toast_start_up_message;
	public static final int bshy_toast_cant_page_jump;

	/**
	 * To add a constant, either give it a value in its declaration or declare it blank and add its
	 * assignment to the static block. A blank final left unassigned does not compile.
	 */
	public static final int dialog_button_FINISH;
	public static final int dialog_button_CONTINUE;
	public static final int dialog_data_loading;
	public static final int bshy_menu_jump_bookmark = 2131427432;
	public static final int text_newline;

	/**
	 * Among the bshy_menu_ constants, auto, jump_table, jump_bookmark, change_font_size,
	 * history_back, next_book, page_move, save_bookmark, work and version are inline. Rotation,
	 * statusbar, disp_mode and help, with their off variants, are set in the static block.
	 */
	public static final int bshy_menu_change_font_size = 2131427427;
	public static final int bshy_menu_history_back = 2131427431;
	public static final int bshy_menu_next_book = 2131427434;
	public static final int bshy_menu_page_move = 2131427435;
	public static final int bshy_menu_save_bookmark = 2131427438;
	public static final int bshy_menu_rotation;
	public static final int bshy_menu_rotation_off;
	public static final int bshy_menu_statusbar;
	public static final int bshy_menu_statusbar_OFF;
	public static final int bshy_menu_disp_mode;
	public static final int bshy_menu_disp_mode_OFF;
	public static final int bshy_menu_help;
	public static final int bshy_dialog_font_size_change_title;
	public static final int bshy_dialog_jump_to_url_confirm_title;
	public static final int bshy_dialog_jump_to_url_confirm_body;
	public static final int dialog_button_next_jump_url;
	public static final int bshy_dialog_finish_confirm_title;
	public static final int bshy_dialog_finish_confirm_body;

	public static final int dialog_button_YES;
	public static final int dialog_button_NO;
	public static final int dialog_button_OK;
	public static final int dialog_button_CANCEL;
	public static final int dialog_button_RECONNECT;
	public static final int dialog_button_CLOSE;
	/**
	 * Of all the dialog_button_ constants, only SETTINGS is given inline. The others are assigned
	 * in the static block, so only this one can serve as a switch case label.
	 */
	public static final int dialog_button_SETTINGS = 2131427460;
	public static final int dialog_message_next_launch = 2131427468;
	public static final int dialog_title_next_launch = 2131427473;
	public static final int dialog_message_next_launch_error = 2131427469;
	public static final int dialog_app_start_up;
	public static final int dialog_app_start_up_title;
	public static final int dialog_button_next_read;

	public static final int dialog_app_end_title;
	public static final int dialog_app_end_button;
	public static final int dialog_app_end_backfirst;
	public static final int dialog_app_end_end;

	public static final int dialog_message_next_result_none;
	public static final int dialog_title_nextsearch_result;
	public static final int dialog_message_nextsearch_connect_error;
	public static final int dialog_title_nextsearch_connect_error;
	public static final int dialog_title_nextsearch;
	public static final int dialog_message_next_connecting;
	public static final int app_name = 2131427411;

	public static final int app_icon_start_warning_title = 2131427410;
	public static final int app_icon_start_warning = 2131427409;
	public static final int app_duplicate_warning = 2131427408;
	public static final int app_permission_warning = 2131427412;

	/**
	 * Every constant from here to the end of the declarations is inline and needs no entry in the
	 * static block.
	 */
	public static final int search_menu_title = 2131427498;
	public static final int status_bar_notification_info_overflow = 2131427500;
	public static final int abc_capital_off = 2131427371;
	public static final int abc_capital_on = 2131427372;
	public static final int abc_font_family_body_1_material = 2131427373;
	public static final int abc_font_family_body_2_material = 2131427374;
	public static final int abc_font_family_button_material = 2131427375;
	public static final int abc_font_family_caption_material = 2131427376;
	public static final int abc_font_family_display_1_material = 2131427377;
	public static final int abc_font_family_display_2_material = 2131427378;
	public static final int abc_font_family_display_3_material = 2131427379;
	public static final int abc_font_family_display_4_material = 2131427380;
	public static final int abc_font_family_headline_material = 2131427381;
	public static final int abc_font_family_menu_material = 2131427382;
	public static final int abc_font_family_subhead_material = 2131427383;
	public static final int abc_font_family_title_material = 2131427384;
	public static final int abc_searchview_description_search = 2131427398;
	public static final int scheme_host = 2131427497;
	public static final int abc_action_mode_done = 2131427368;
	public static final int abc_activity_chooser_view_see_all = 2131427369;
	public static final int abc_activitychooserview_choose_application = 2131427370;
	public static final int abc_menu_alt_shortcut_label = 2131427385;
	public static final int abc_menu_ctrl_shortcut_label = 2131427386;
	public static final int abc_menu_delete_shortcut_label = 2131427387;
	public static final int abc_menu_enter_shortcut_label = 2131427388;
	public static final int abc_menu_function_shortcut_label = 2131427389;
	public static final int abc_menu_meta_shortcut_label = 2131427390;
	public static final int abc_menu_shift_shortcut_label = 2131427391;
	public static final int abc_menu_space_shortcut_label = 2131427392;
	public static final int abc_menu_sym_shortcut_label = 2131427393;
	public static final int abc_prepend_shortcut_label = 2131427394;
	public static final int abc_search_hint = 2131427395;
	public static final int abc_searchview_description_clear = 2131427396;
	public static final int abc_searchview_description_query = 2131427397;
	public static final int abc_searchview_description_submit = 2131427399;
	public static final int abc_searchview_description_voice = 2131427400;
	public static final int abc_shareactionprovider_share_with = 2131427401;
	public static final int abc_shareactionprovider_share_with_application = 2131427402;
	public static final int abc_toolbar_collapse_description = 2131427403;

	static {
		// Assigns each blank final declared above. The statements are sorted by name, with
		// upper-case names first, and the numbers happen to ascend in the same order. The order
		// has no effect, because each statement stores a literal and none reads another field.
		STR_AUTH_ERROR_TITLE = 2131427328;
		STR_ERROR_TITLE = 2131427339;
		STR_ERROR_TITLE_SEPARATOR = 2131427340;
		bookmark_jump_title = 2131427414;
		bookmark_save_message1 = 2131427415;
		bookmark_save_message2 = 2131427416;
		bookmark_save_title1 = 2131427417;
		bookmark_text1 = 2131427418;
		bookmark_text2 = 2131427419;
		bookmark_text3 = 2131427420;
		bshy_dialog_finish_confirm_body = 2131427421;
		bshy_dialog_finish_confirm_title = 2131427422;
		bshy_dialog_font_size_change_title = 2131427423;
		bshy_dialog_jump_to_url_confirm_body = 2131427424;
		bshy_dialog_jump_to_url_confirm_title = 2131427425;
		bshy_menu_disp_mode = 2131427428;
		bshy_menu_disp_mode_OFF = 2131427429;
		bshy_menu_help = 2131427430;
		bshy_menu_rotation = 2131427436;
		bshy_menu_rotation_off = 2131427437;
		bshy_menu_statusbar = 2131427439;
		bshy_menu_statusbar_OFF = 2131427440;
		bshy_toast_cant_page_jump = 2131427443;
		dialog_app_end_backfirst = 2131427447;
		dialog_app_end_button = 2131427448;
		dialog_app_end_end = 2131427449;
		dialog_app_end_title = 2131427450;
		dialog_app_start_up = 2131427451;
		dialog_app_start_up_title = 2131427452;
		dialog_button_CANCEL = 2131427453;
		dialog_button_CLOSE = 2131427454;
		dialog_button_CONTINUE = 2131427455;
		dialog_button_FINISH = 2131427456;
		dialog_button_NO = 2131427457;
		dialog_button_OK = 2131427458;
		dialog_button_RECONNECT = 2131427459;
		dialog_button_YES = 2131427461;
		dialog_button_next_jump_url = 2131427462;
		dialog_button_next_read = 2131427463;
		dialog_data_loading = 2131427464;
		dialog_font_changing = 2131427465;
		dialog_font_changing_title = 2131427466;
		dialog_message_next_connecting = 2131427467;
		dialog_message_next_result_none = 2131427470;
		dialog_message_nextsearch_connect_error = 2131427471;
		dialog_title_nextsearch = 2131427474;
		dialog_title_nextsearch_connect_error = 2131427475;
		dialog_title_nextsearch_result = 2131427476;
		dlg_auto_title = 2131427478;
		empty_bookmark_jump = 2131427479;
		jump_table_page = 2131427485;
		jump_table_title = 2131427486;
		page_move_title = 2131427492;
		rotation_prohibit_complete = 2131427493;
		rotation_release_complete = 2131427494;
		statusbar_toast_change = 2131427502;
		text_newline = 2131427503;
		toast_mode_change_koma = 2131427505;
		toast_mode_change_page = 2131427506;
		toast_start_up_message = 2131427507;
		vesion_info_text1 = 2131427510;
		vesion_info_text2 = 2131427511;
		vesion_info_text3 = 2131427512;
		vesion_info_text4 = 2131427513;
		vesion_info_title = 2131427514;
		viewmode_toast_off = 2131427516;
		viewmode_toast_on = 2131427517;
		// Final assignment of the block. A new blank final needs its own line somewhere in this
		// block, and its position there does not matter.
		work_title = 2131427518;
	}

	/**
	 * Private and empty, so no instance can be created from outside. Since the class is also
	 * final, its constants are reached only as StringIds.NAME.
	 */
	private StringIds() {}
}
