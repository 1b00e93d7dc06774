/*
 * Holds int identifiers as public static final constants in a class that cannot be instantiated,
 * so other code reads them as ResourceIds.NAME. Most get their values in their declarations, which
 * makes them compile-time constants. The dialog, warning and scheme_host entries are blank finals
 * assigned in the static block instead. The difference matters to callers: the first group is
 * copied into each class that uses them when that class is compiled, while the second is read from
 * this class at run time, which triggers its initialization.
 */
package jp.co.telteno.android.bsreader;

public final class ResourceIds {
	/**
	 * Because this value is a constant expression, a caller's compiled code holds the number
	 * itself. Changing it here only takes effect in classes that are recompiled too. Such fields
	 * can also serve as case labels in a switch.
	 */
	public static final int abc_action_bar_home_description=2131427365;
	public static final int abc_action_bar_up_description=2131427366;
	public static final int abc_action_menu_overflow_description=2131427367;
	public static final int abc_action_mode_done=2131427368;
	public static final int abc_activity_chooser_view_see_all=2131427369;
	public static final int abc_activitychooserview_choose_application=2131427370;
	public static final int abc_capital_off=2131427371;
	public static final int abc_capital_on=2131427372;
	public static final int abc_font_family_body_1_material=2131427373;
	public static final int abc_font_family_body_2_material=2131427374;
	public static final int abc_font_family_button_material=2131427375;
	public static final int abc_font_family_caption_material=2131427376;
	public static final int abc_font_family_display_1_material=2131427377;
	public static final int abc_font_family_display_2_material=2131427378;
	public static final int abc_font_family_display_3_material=2131427379;
	public static final int abc_font_family_display_4_material=2131427380;
	public static final int abc_font_family_headline_material=2131427381;
	public static final int abc_font_family_menu_material=2131427382;
	public static final int abc_font_family_subhead_material=2131427383;
	public static final int abc_font_family_title_material=2131427384;
	public static final int abc_menu_alt_shortcut_label=2131427385;
	public static final int abc_menu_ctrl_shortcut_label=2131427386;
	public static final int abc_menu_delete_shortcut_label=2131427387;
	public static final int abc_menu_enter_shortcut_label=2131427388;
	public static final int abc_menu_function_shortcut_label=2131427389;
	public static final int abc_menu_meta_shortcut_label=2131427390;
	public static final int abc_menu_shift_shortcut_label=2131427391;
	public static final int abc_menu_space_shortcut_label=2131427392;
	public static final int abc_menu_sym_shortcut_label=2131427393;
	public static final int abc_prepend_shortcut_label=2131427394;
	public static final int abc_search_hint=2131427395;
	public static final int abc_searchview_description_clear=2131427396;
	public static final int abc_searchview_description_query=2131427397;
	public static final int abc_searchview_description_search=2131427398;
	public static final int abc_searchview_description_submit=2131427399;
	public static final int abc_searchview_description_voice=2131427400;
	public static final int abc_shareactionprovider_share_with=2131427401;
	public static final int abc_shareactionprovider_share_with_application=2131427402;
	public static final int abc_toolbar_collapse_description=2131427403;
	public static final int app_name=2131427411;
	public static final int search_menu_title=2131427498;
	public static final int status_bar_notification_info_overflow=2131427500;

	/**
	 * The STR_ constants are declared in a different order from their values; nothing here depends
	 * on declaration order.
	 */
	public static final int STR_LAUNCH_PARAM_ERROR=2131427349;
	public static final int STR_LAUNCH_AUTH_ERROR=2131427348;
	public static final int STR_CANNOT_LAUNCH_VIEWER=2131427332;
	public static final int STR_NOT_SUPPORT_DEVICE=2131427358;
	public static final int STR_HEAP_NOT_SUPPORT=2131427344;

	public static final int STR_ERROR_TITLE=2131427339;
	public static final int STR_ERROR_TITLE_SEPARATOR=2131427340;

	/**
	 * These blank finals are not constant variables, so they cannot appear as switch case labels,
	 * but callers see the values assigned in the static block without being recompiled.
	 */
	public static final int dialog_button_OK;
	public static final int dialog_button_SETTINGS;
	public static final int dialog_button_YES;
	public static final int dialog_button_NO;
	public static final int dialog_button_CANCEL;
	public static final int dialog_button_CLOSE;
	public static final int dialog_button_FINISH;

	public static final int dialog_message_next_launch;
	public static final int dialog_message_next_launch_error;

	public static final int dialog_title_next_launch;
	public static final int dialog_title_confirmation;
	public static final int dialog_title_notice;

	public static final int app_icon_start_warning;
	public static final int app_icon_start_warning_title;
	public static final int app_duplicate_warning;
	public static final int app_permission_warning;

	public static final int scheme_host;

	/**
	 * The private constructor keeps the class a holder of constants only; no instances can be made
	 * outside it.
	 */
	private ResourceIds() {
	}

	static {
		// Java requires each blank static final to be assigned exactly once here before
		// initialization ends. A new blank field left unassigned, or assigned twice, fails to
		// compile.
		dialog_button_OK = 2131427458;
		dialog_button_SETTINGS = 2131427460;
		dialog_button_YES = 2131427461;
		dialog_button_NO = 2131427457;
		dialog_button_CANCEL = 2131427453;
		dialog_button_CLOSE = 2131427454;
		dialog_button_FINISH = 2131427456;

		dialog_message_next_launch = 2131427468;
		dialog_message_next_launch_error = 2131427469;

		dialog_title_next_launch = 2131427473;
		dialog_title_confirmation = 2131427472;
		dialog_title_notice = 2131427477;

		app_icon_start_warning = 2131427409;
		app_icon_start_warning_title = 2131427410;
		app_duplicate_warning = 2131427408;
		app_permission_warning = 2131427412;

		scheme_host = 2131427497;
	}
}
