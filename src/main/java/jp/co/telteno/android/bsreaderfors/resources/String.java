/*
 * Holds 92 named int constants and no behaviour. Despite the class name, every field is an int,
 * not text, and code reads it as String.name with no state or call order involved. Names follow
 * ASCII order, so the capitalised STR_ entries lead. Values rise strictly from 2131427332 to
 * 2131427515, a range above every value in Drawable2 and Id.
 */
package jp.co.telteno.android.bsreaderfors.resources;

/**
 * Within this package the simple name String means this class, not java.lang.String. A type in the
 * same package takes precedence over the implicitly imported java.lang types, so any class placed
 * in this package that needs text must write java.lang.String in full. Like the other tables, it
 * is final, and its fields are compile-time constants copied into the classes that read them.
 */
public final class String {
	/**
	 * The smallest value, 2131427332. The next one, STR_ERROR_TITLE, is 2131427339, so the values
	 * are spaced unevenly and none should be computed from another.
	 */
	public static final int STR_CANNOT_LAUNCH_VIEWER=2131427332;
	public static final int STR_ERROR_TITLE=2131427339;
	public static final int STR_ERROR_TITLE_SEPARATOR=2131427340;
	public static final int STR_HEAP_NOT_SUPPORT=2131427344;
	public static final int STR_LAUNCH_AUTH_ERROR=2131427348;
	public static final int STR_LAUNCH_PARAM_ERROR=2131427349;
	public static final int STR_NOT_SUPPORT_DEVICE=2131427358;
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
	public static final int about_summary=2131427404;
	public static final int about_title=2131427405;
	public static final int abt_booksurfing_summury=2131427406;
	public static final int abt_booksurfing_title=2131427407;
	public static final int app_duplicate_warning=2131427408;
	public static final int app_icon_start_warning=2131427409;
	public static final int app_icon_start_warning_title=2131427410;
	public static final int app_name=2131427411;
	public static final int app_permission_warning=2131427412;
	public static final int backlight_setting_title=2131427413;
	/**
	 * The widest step in this table: backlight_setting_title is 2131427413 and
	 * category_bookmark_title is 2131427444, a difference of 31.
	 */
	public static final int category_bookmark_title=2131427444;
	public static final int category_next_search_title=2131427445;
	public static final int category_settings_title=2131427446;
	public static final int dialog_button_CANCEL=2131427453;
	public static final int dialog_button_CLOSE=2131427454;
	public static final int dialog_button_FINISH=2131427456;
	public static final int dialog_button_NO=2131427457;
	public static final int dialog_button_OK=2131427458;
	public static final int dialog_button_SETTINGS=2131427460;
	public static final int dialog_button_YES=2131427461;
	public static final int dialog_message_next_launch=2131427468;
	public static final int dialog_message_next_launch_error=2131427469;
	public static final int dialog_title_confirmation=2131427472;
	public static final int dialog_title_next_launch=2131427473;
	public static final int dialog_title_notice=2131427477;
	public static final int end_title=2131427480;
	public static final int help_summury=2131427481;
	public static final int help_title=2131427482;
	public static final int index_summary=2131427483;
	public static final int index_title=2131427484;
	public static final int menu_link_summary=2131427487;
	public static final int menu_link_title=2131427488;
	/**
	 * Drawable2.move has the same name with the value 2131165296. String.move and Drawable2.move
	 * are separate ints.
	 */
	public static final int move=2131427489;
	public static final int next_search_summary=2131427490;
	public static final int next_search_title=2131427491;
	public static final int save_bookmark_summary=2131427495;
	public static final int save_bookmark_title=2131427496;
	public static final int scheme_host=2131427497;
	public static final int search_menu_title=2131427498;
	public static final int sound_setting_title=2131427499;
	public static final int status_bar_notification_info_overflow=2131427500;
	public static final int status_bar_setting_title=2131427501;
	/**
	 * Id.title shares this name but holds 2131230897. Mixing the two compiles without complaint
	 * and yields the other number.
	 */
	public static final int title=2131427504;
	public static final int use_bookmark_summary=2131427508;
	public static final int use_bookmark_title=2131427509;
	/**
	 * The last and largest value, 2131427515, six past use_bookmark_title at 2131427509.
	 */
	public static final int vibration_setting_title=2131427515;
}
