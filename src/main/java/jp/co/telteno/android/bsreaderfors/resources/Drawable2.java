/*
 * Holds a flat table of named int constants and nothing else. There are no methods, no changing
 * state and no call order; code simply reads a value as Drawable2.name. The 139 fields are listed
 * in ASCII order of their names, and their values rise strictly down the list, from 2131165184 to
 * 2131165341. That whole range lies below the smallest value in Id (2131230723) and in String
 * (2131427332), so no number here equals a number in either of those tables. A value on its own
 * therefore tells which of the three tables it came from.
 */
package jp.co.telteno.android.bsreaderfors.resources;

/**
 * Declared final, so it cannot be subclassed. It has no constructor of its own, so Java's implicit
 * public one still exists, but an instance carries nothing because every field is static. Each
 * field is a static final int set from a literal, which makes it a compile-time constant. The
 * compiler copies that number into every class that reads it, so those classes keep the old number
 * until they are recompiled after a change here. It also means any field may serve as a case label
 * in a switch.
 */
public final class Drawable2 {
	/**
	 * The first and smallest value. From here down to back the fields cover 85 consecutive values,
	 * 2131165184 to 2131165268, rising by exactly one per field.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha=2131165184;
	public static final int abc_action_bar_item_background_material=2131165185;
	public static final int abc_btn_borderless_material=2131165186;
	public static final int abc_btn_check_material=2131165187;
	public static final int abc_btn_check_to_on_mtrl_000=2131165188;
	public static final int abc_btn_check_to_on_mtrl_015=2131165189;
	public static final int abc_btn_colored_material=2131165190;
	public static final int abc_btn_default_mtrl_shape=2131165191;
	public static final int abc_btn_radio_material=2131165192;
	public static final int abc_btn_radio_to_on_mtrl_000=2131165193;
	public static final int abc_btn_radio_to_on_mtrl_015=2131165194;
	public static final int abc_btn_switch_to_on_mtrl_00001=2131165195;
	public static final int abc_btn_switch_to_on_mtrl_00012=2131165196;
	public static final int abc_cab_background_internal_bg=2131165197;
	public static final int abc_cab_background_top_material=2131165198;
	public static final int abc_cab_background_top_mtrl_alpha=2131165199;
	public static final int abc_control_background_material=2131165200;
	public static final int abc_dialog_material_background=2131165201;
	public static final int abc_edit_text_material=2131165202;
	public static final int abc_ic_ab_back_material=2131165203;
	public static final int abc_ic_arrow_drop_right_black_24dp=2131165204;
	public static final int abc_ic_clear_material=2131165205;
	public static final int abc_ic_commit_search_api_mtrl_alpha=2131165206;
	public static final int abc_ic_go_search_api_material=2131165207;
	public static final int abc_ic_menu_copy_mtrl_am_alpha=2131165208;
	public static final int abc_ic_menu_cut_mtrl_alpha=2131165209;
	public static final int abc_ic_menu_overflow_material=2131165210;
	public static final int abc_ic_menu_paste_mtrl_am_alpha=2131165211;
	public static final int abc_ic_menu_selectall_mtrl_alpha=2131165212;
	public static final int abc_ic_menu_share_mtrl_alpha=2131165213;
	public static final int abc_ic_search_api_material=2131165214;
	public static final int abc_ic_star_black_16dp=2131165215;
	public static final int abc_ic_star_black_36dp=2131165216;
	public static final int abc_ic_star_black_48dp=2131165217;
	public static final int abc_ic_star_half_black_16dp=2131165218;
	public static final int abc_ic_star_half_black_36dp=2131165219;
	public static final int abc_ic_star_half_black_48dp=2131165220;
	public static final int abc_ic_voice_search_api_material=2131165221;
	public static final int abc_item_background_holo_dark=2131165222;
	public static final int abc_item_background_holo_light=2131165223;
	public static final int abc_list_divider_material=2131165224;
	public static final int abc_list_divider_mtrl_alpha=2131165225;
	public static final int abc_list_focused_holo=2131165226;
	public static final int abc_list_longpressed_holo=2131165227;
	public static final int abc_list_pressed_holo_dark=2131165228;
	public static final int abc_list_pressed_holo_light=2131165229;
	public static final int abc_list_selector_background_transition_holo_dark=2131165230;
	public static final int abc_list_selector_background_transition_holo_light=2131165231;
	public static final int abc_list_selector_disabled_holo_dark=2131165232;
	public static final int abc_list_selector_disabled_holo_light=2131165233;
	public static final int abc_list_selector_holo_dark=2131165234;
	public static final int abc_list_selector_holo_light=2131165235;
	public static final int abc_menu_hardkey_panel_mtrl_mult=2131165236;
	public static final int abc_popup_background_mtrl_mult=2131165237;
	public static final int abc_ratingbar_indicator_material=2131165238;
	public static final int abc_ratingbar_material=2131165239;
	public static final int abc_ratingbar_small_material=2131165240;
	public static final int abc_scrubber_control_off_mtrl_alpha=2131165241;
	public static final int abc_scrubber_control_to_pressed_mtrl_000=2131165242;
	public static final int abc_scrubber_control_to_pressed_mtrl_005=2131165243;
	public static final int abc_scrubber_primary_mtrl_alpha=2131165244;
	public static final int abc_scrubber_track_mtrl_alpha=2131165245;
	public static final int abc_seekbar_thumb_material=2131165246;
	public static final int abc_seekbar_tick_mark_material=2131165247;
	public static final int abc_seekbar_track_material=2131165248;
	public static final int abc_spinner_mtrl_am_alpha=2131165249;
	public static final int abc_spinner_textfield_background_material=2131165250;
	public static final int abc_switch_thumb_material=2131165251;
	public static final int abc_switch_track_mtrl_alpha=2131165252;
	public static final int abc_tab_indicator_material=2131165253;
	public static final int abc_tab_indicator_mtrl_alpha=2131165254;
	public static final int abc_text_cursor_material=2131165255;
	public static final int abc_text_select_handle_left_mtrl_dark=2131165256;
	public static final int abc_text_select_handle_left_mtrl_light=2131165257;
	public static final int abc_text_select_handle_middle_mtrl_dark=2131165258;
	public static final int abc_text_select_handle_middle_mtrl_light=2131165259;
	public static final int abc_text_select_handle_right_mtrl_dark=2131165260;
	public static final int abc_text_select_handle_right_mtrl_light=2131165261;
	public static final int abc_textfield_activated_mtrl_alpha=2131165262;
	public static final int abc_textfield_default_mtrl_alpha=2131165263;
	public static final int abc_textfield_search_activated_mtrl_alpha=2131165264;
	public static final int abc_textfield_search_default_mtrl_alpha=2131165265;
	public static final int abc_textfield_search_material=2131165266;
	public static final int abc_vector_test=2131165267;
	public static final int back=2131165268;
	/**
	 * Values are not consecutive across the whole table. back is 2131165268, but
	 * btn_default_normal jumps to 2131165286, a step of 18. So no constant's value can be worked
	 * out by adding an offset to a neighbour's; each one has to be read by name. From here to
	 * progress_horizontal the values again rise by one per field, 2131165286 to 2131165321.
	 */
	public static final int btn_default_normal=2131165286;
	public static final int btn_default_pressed=2131165287;
	public static final int btn_default_selected=2131165288;
	public static final int exec=2131165289;
	public static final int ff=2131165290;
	public static final int ff_focus=2131165291;
	public static final int ff_pressed=2131165292;
	public static final int ic_launcher=2131165293;
	/**
	 * Id.icon has this same name but holds 2131230814. The two fields are different ints, so the
	 * class name in front decides which number a caller gets.
	 */
	public static final int icon=2131165294;
	public static final int menu=2131165295;
	/**
	 * String.move shares this name but holds 2131427489. Writing the wrong class prefix still
	 * compiles and silently yields the other number.
	 */
	public static final int move=2131165296;
	public static final int notification_action_background=2131165297;
	public static final int notification_bg=2131165298;
	public static final int notification_bg_low=2131165299;
	public static final int notification_bg_low_normal=2131165300;
	public static final int notification_bg_low_pressed=2131165301;
	public static final int notification_bg_normal=2131165302;
	public static final int notification_bg_normal_pressed=2131165303;
	public static final int notification_icon_background=2131165304;
	public static final int notification_template_icon_bg=2131165305;
	public static final int notification_template_icon_low_bg=2131165306;
	public static final int notification_tile_bg=2131165307;
	public static final int notify_panel_notification_icon_bg=2131165308;
	public static final int p0=2131165309;
	public static final int p21=2131165310;
	public static final int p22=2131165311;
	public static final int p23=2131165312;
	public static final int p24=2131165313;
	public static final int p25=2131165314;
	public static final int p26=2131165315;
	public static final int p27=2131165316;
	public static final int p28=2131165317;
	public static final int p29=2131165318;
	public static final int p30=2131165319;
	public static final int p31=2131165320;
	/**
	 * Id.progress_horizontal has the same name but the value 2131230842. Passing one where the
	 * other is expected gives a different int.
	 */
	public static final int progress_horizontal=2131165321;
	/**
	 * Another step in the sequence: 2131165321 just above, 2131165324 here, a gap of 3. From here
	 * to the end the values rise by one per field, 2131165324 to 2131165341.
	 */
	public static final int rew=2131165324;
	public static final int rew_focus=2131165325;
	public static final int rew_pressed=2131165326;
	public static final int scale_down_off=2131165327;
	public static final int scale_down_on=2131165328;
	public static final int scale_up_off=2131165329;
	public static final int scale_up_on=2131165330;
	public static final int seek_thumb=2131165331;
	public static final int seek_thumb_normal=2131165332;
	public static final int seek_thumb_pressed=2131165333;
	public static final int seek_thumb_selected=2131165334;
	public static final int sequence_off=2131165335;
	public static final int sequence_on=2131165336;
	public static final int tooltip_frame_dark=2131165337;
	public static final int tooltip_frame_light=2131165338;
	public static final int whole_off=2131165339;
	public static final int whole_on=2131165340;
	/**
	 * The last and largest value, 2131165341. It is still below Id's smallest value, 2131230723,
	 * which keeps the two tables' numbers apart.
	 */
	public static final int zoom=2131165341;
}
