/*
 * Holds 154 named int constants and no behaviour: code reads a value as Id.name, with no state to
 * set up and no order of calls. Names run in ASCII order, so the capitalised LinearLayout01 and
 * ScrollView01 come before about. Values rise strictly alongside the names, from 2131230723 to
 * 2131230918. That range sits above Drawable2's largest value (2131165341) and below String's
 * smallest (2131427332), so none of these numbers repeats one in the other two tables. Several
 * names here also appear in Drawable2 or String with different values.
 */
package jp.co.telteno.android.bsreaderfors.resources;

/**
 * Final, and every field is a static final int set from a literal. Each value is therefore a
 * compile-time constant that the compiler copies into the classes that read it. Those classes keep
 * the old number until they are recompiled after a value here changes, and they may use these
 * fields as switch case labels.
 */
public final class Id {
	/**
	 * The smallest value in this table, 2131230723. The next entry is 2131230727, a step of 4, so
	 * values here skip numbers and cannot be derived from a neighbour's.
	 */
	public static final int LinearLayout01=2131230723;
	public static final int ScrollView01=2131230727;
	public static final int about=2131230728;
	public static final int abt_booksurfing=2131230729;
	public static final int action0=2131230730;
	public static final int action_bar=2131230731;
	public static final int action_bar_activity_content=2131230732;
	public static final int action_bar_container=2131230733;
	public static final int action_bar_root=2131230734;
	public static final int action_bar_spinner=2131230735;
	public static final int action_bar_subtitle=2131230736;
	public static final int action_bar_title=2131230737;
	public static final int action_container=2131230738;
	public static final int action_context_bar=2131230739;
	public static final int action_divider=2131230740;
	public static final int action_image=2131230741;
	public static final int action_menu_divider=2131230742;
	public static final int action_menu_presenter=2131230743;
	public static final int action_mode_bar=2131230744;
	public static final int action_mode_bar_stub=2131230745;
	public static final int action_mode_close_button=2131230746;
	public static final int action_text=2131230747;
	public static final int actions=2131230748;
	public static final int activity_chooser_view_content=2131230749;
	public static final int add=2131230750;
	public static final int alertTitle=2131230751;
	public static final int app_finish=2131230754;
	public static final int app_version=2131230755;
	public static final int app_version_title=2131230756;
	public static final int async=2131230757;
	public static final int back_link=2131230758;
	public static final int back_link_parent=2131230759;
	public static final int backlight_check=2131230760;
	public static final int backlight_setting=2131230761;
	public static final int backlight_setting_summary=2131230762;
	public static final int blocking=2131230764;
	public static final int bottom=2131230765;
	/**
	 * The largest single step in this table: bottom is 2131230765 and buttonPanel is 2131230780, a
	 * difference of 15.
	 */
	public static final int buttonPanel=2131230780;
	public static final int cancel_action=2131230781;
	public static final int category_bookmark_text=2131230782;
	public static final int category_nextsearch_text=2131230783;
	public static final int category_settings_text=2131230784;
	public static final int checkbox=2131230788;
	public static final int chronometer=2131230789;
	public static final int content=2131230793;
	public static final int contentPanel=2131230794;
	public static final int custom=2131230795;
	public static final int customPanel=2131230796;
	public static final int decor_content_parent=2131230797;
	public static final int default_activity_button=2131230798;
	public static final int edit_query=2131230800;
	public static final int end=2131230801;
	public static final int end_padder=2131230802;
	public static final int expand_activities_button=2131230803;
	public static final int expanded_menu=2131230804;
	public static final int ff_button=2131230805;
	public static final int forever=2131230809;
	public static final int group_divider=2131230810;
	public static final int help=2131230811;
	public static final int home=2131230812;
	/**
	 * Drawable2.icon has the same name but the value 2131165294. Each table's field must be
	 * reached through its own class name, since the two ints differ.
	 */
	public static final int icon=2131230814;
	public static final int icon_group=2131230815;
	public static final int image=2131230817;
	public static final int index=2131230818;
	public static final int info=2131230819;
	public static final int italic=2131230820;
	public static final int left=2131230821;
	public static final int line1=2131230822;
	public static final int line3=2131230823;
	public static final int listMode=2131230824;
	public static final int list_item=2131230825;
	public static final int media_actions=2131230826;
	public static final int message=2131230827;
	public static final int move_max=2131230829;
	public static final int multiply=2131230830;
	public static final int next_search=2131230832;
	public static final int next_search_parent=2131230833;
	public static final int none=2131230834;
	public static final int normal=2131230835;
	public static final int notification_background=2131230836;
	public static final int notification_main_column=2131230837;
	public static final int notification_main_column_container=2131230838;
	public static final int now=2131230839;
	public static final int parentPanel=2131230840;
	public static final int progress_circular=2131230841;
	/**
	 * Same name as Drawable2.progress_horizontal, but this one is 2131230842 and that one is
	 * 2131165321.
	 */
	public static final int progress_horizontal=2131230842;
	public static final int radio=2131230843;
	public static final int rew_button=2131230844;
	public static final int right=2131230845;
	public static final int right_icon=2131230846;
	public static final int right_side=2131230847;
	public static final int root=2131230848;
	public static final int save_bookmark=2131230849;
	public static final int screen=2131230850;
	public static final int scrollIndicatorDown=2131230851;
	public static final int scrollIndicatorUp=2131230852;
	public static final int scrollView=2131230853;
	public static final int search_badge=2131230854;
	public static final int search_bar=2131230855;
	public static final int search_button=2131230856;
	public static final int search_close_btn=2131230857;
	public static final int search_edit_frame=2131230858;
	public static final int search_go_btn=2131230859;
	public static final int search_mag_icon=2131230860;
	public static final int search_plate=2131230861;
	public static final int search_src_text=2131230862;
	public static final int search_voice_btn=2131230863;
	public static final int seekbar=2131230864;
	public static final int select_dialog_listview=2131230866;
	public static final int shortcut=2131230867;
	public static final int sound_setting=2131230871;
	public static final int sound_setting_summary=2131230872;
	public static final int spacer=2131230873;
	public static final int split_action_bar=2131230874;
	public static final int src_atop=2131230875;
	public static final int src_in=2131230876;
	public static final int src_over=2131230877;
	public static final int start=2131230878;
	public static final int status_bar_check=2131230879;
	public static final int status_bar_latest_event_content=2131230880;
	public static final int status_bar_setting=2131230881;
	public static final int status_bar_setting_summary=2131230882;
	public static final int subText=2131230883;
	public static final int submenuarrow=2131230884;
	public static final int submit_area=2131230885;
	public static final int tabMode=2131230887;
	public static final int tag_transition_group=2131230888;
	public static final int tag_unhandled_key_event_manager=2131230889;
	public static final int tag_unhandled_key_listeners=2131230890;
	public static final int text=2131230891;
	public static final int text1=2131230892;
	public static final int text2=2131230893;
	public static final int textSpacerNoButtons=2131230894;
	public static final int textSpacerNoTitle=2131230895;
	public static final int time=2131230896;
	/**
	 * String.title shares this name but holds 2131427504, so Id.title and String.title are two
	 * unrelated ints. titleDividerNoCustom and titleText follow here rather than after
	 * title_template because capital letters sort before the underscore in ASCII.
	 */
	public static final int title=2131230897;
	public static final int titleDividerNoCustom=2131230898;
	public static final int titleText=2131230899;
	public static final int title_template=2131230900;
	public static final int top=2131230901;
	public static final int topPanel=2131230902;
	public static final int uniform=2131230903;
	public static final int up=2131230904;
	public static final int use_bookmark=2131230906;
	public static final int use_bookmark_parent=2131230907;
	public static final int vibration_check=2131230908;
	public static final int vibration_setting=2131230909;
	public static final int vibration_setting_summary=2131230910;
	/**
	 * viewer_contents1 to viewer_contents3 take consecutive values, 2131230911 to 2131230913.
	 * Nothing in this table ties the digit in a name to an offset, though, so each should still be
	 * read by name.
	 */
	public static final int viewer_contents1=2131230911;
	public static final int viewer_contents2=2131230912;
	public static final int viewer_contents3=2131230913;
	public static final int viewer_version=2131230914;
	public static final int viewer_version_title=2131230915;
	/**
	 * The last and largest value, 2131230918, three past viewer_version_title at 2131230915. It
	 * stays below String's smallest value, 2131427332.
	 */
	public static final int wrap_content=2131230918;
}
