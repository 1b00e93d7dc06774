/*
 * Holds the English texts for the viewer's UI, found by LocaleText through a constant name equal
 * to a DialogText name. Each constant holds either one text or a list of two to four values,
 * depending on which constructor builds it, and the other field stays null. Lists can be built
 * from earlier constants' texts, since those constants are already initialised when a later one is
 * constructed.
 */
package jp.co.telteno.android.bsreader.labels;

public enum UiText {
    /**
     * 共通UI
     */
    DIALOG_YES( "Yes" ),
    DIALOG_NO( "No" ),
    DIALOG_OK("OK"),
    DIALOG_CANCEL("Cancel"),
	DIALOG_BROWSER_BUTTON( "Browser Start" ),
	DIALOG_NEXTREAD_BUTTON( "Read Story" ),
    DEFALUT_DIALOG_TITLE("Select"),
	/** 末尾ダイアログ メッセージ */
	CONTENTSEND_DIALOG_APP_FINISH_0( "End Story" ),
	CONTENTSEND_DIALOG_BACK_TOP_1( "Back to Top" ),
	CONTENTSEND_DIALOG_NEXT_BOOK_2( "Search Next Story" ),
	/**
	 * Built from the texts of the three constants above it, giving the values End Story, Back to
	 * Top and Search Next Story in that order; only constants declared earlier can be used this
	 * way, because later ones are not yet initialised.
	 */
	CONTENTSEND_VALUE_LIST( CONTENTSEND_DIALOG_APP_FINISH_0.getText(),
							CONTENTSEND_DIALOG_BACK_TOP_1.getText(),
							CONTENTSEND_DIALOG_NEXT_BOOK_2.getText() ),
	/**
	 * Holds the same three strings as the value list, but in its own array.
	 */
	CONTENTSEND_DIALOG_LIST( CONTENTSEND_DIALOG_APP_FINISH_0.getText(),
							CONTENTSEND_DIALOG_BACK_TOP_1.getText(),
							CONTENTSEND_DIALOG_NEXT_BOOK_2.getText() ),
	/** ブラウザ確認アラート */
	INTENT_BRWSCHK_TITLE( "Run Browser?" ),
	/** 電話確認アラート */
	INTENT_PHONECHK_TITLE( "Make a Call?" ),
	/** メーラー開始確認アラート */
	INTENT_MAILCHK_TITLE( "Start Mailer?" ),
    /** ビューア メニュー タイトル */
    MENU_INDEX_TITLE("Table of Contents"),
    MENU_LINK_TITLE("Back to Link"),
    MENU_ABOUNT_CONTENTS_TITLE("About this Story"),
    MENU_HELP_TITLE("Help"),
    MENU_APP_VERSION_TITLE("Version Info"),
    MENU_SETTINGS_TITLE("Operation Settings"),
    MENU_BOOKMARK_USE_TITLE("Reopen Bookmarks"),
    MENU_BOOKMARK_SAVE_TITLE("Put a Bookmark"),
    MENU_APP_FINISH_TITLE("End Application"),
	MENU_NEXT_SEARCH_TITLE( "Read Next Story" ),
    /** ビューア メニュー 概要 */
    MENU_INDEX_SUMMARY( "Show Contents of this Story" ),
    MENU_LINK_SUMMARY( "Go back to the history link" ),
    MENU_ABOUNT_CONTENTS_SUMMARY( "Show Info About this Story" ),
    MENU_HELP_SUMMARY( "Show Viewer\u2019s Manual Help" ),
    MENU_APP_VERSION_SUMMARY( "Show Version Info of this Viewer" ),
    MENU_SETTINGS_SUMMARY( "Operation Settings of this Viewer" ),
    MENU_BOOKMARK_USE_SUMMARY( "Use Saved Bookmarks" ),
    MENU_BOOKMARK_SAVE_SUMMARY( "Put a Bookmark（At Most Two)" ),
	MENU_NEXT_SEARCH_SUMMARY( "Search the Next Story" ),
    /** 目次 */
    INDEX_JUMPMENU_OPTSTR( "Page", "Frame" ),
    /** このお話について */
    ABOUNT_CONTENTS_VERSION( "Version：" ),
    ABOUNT_CONTENTS_WARNING("Don\'t Reprint, Duplicate or Transfer this File without Permission."),
    /** バージョン情報 */
    APP_VERSION_VIEWER("Viewer Engine"),
    APP_VERSION_APPLICATION("Application"),
    APP_VERSION_COPYRIGTH1("(c) Example Engine Ltd."),
    APP_VERSION_COPYRIGTH2("(c) Sample Studio Ltd."),
    APP_VERSION_COPYRIGTH3("(c) Demo Publishing Ltd."),
    /** 効果音設定ダイアログ */
    SETTINGS_SOUND_TILTE( "Sound Volume" ),
    SETTINGS_SOUND_DIALOG_TITLE("Switch Sound Volume Settings"),
    /**
     * The on-screen choices; the list below holds the same number of entries in the same order, so
     * a position in one can be matched to the other.
     */
    SETTINGS_SOUND_DIALOG_LIST("High", "Medium", "Low", "Silent"),
    /**
     * Stored setting values that sit in matching order with the displayed choices above, so index
     * 1 pairs Medium with middle.
     */
    SETTINGS_SOUND_VALUE_LIST("high", "middle", "low", "mute"),
    SETTINGS_VIBRATION_TILTE( "Vibration Effect" ),
    SETTINGS_BACKLIGHT_TITLE( "Backlight Effect" ),
    SETTINGS_TEXT_GUAGE_TITLE( "Text Gauge" ),
    SETTINGS_TEXT_TURNOVER_TITLE( "Switching Effect" ),
    SETTINGS_NOW_VALUE("Current Status："),
    /**
     * A two-entry list, so getValues returns ON at index 0 and OFF at index 1.
     */
    SETTINGS_NOW_VALUE_LIST("ON", "OFF"),
	SETTINGS_REFLECTED_NEXT( "Setting will be reflected next launch" ),
    /** しおり使用ダイアログ */
    BOOKMARK_USE_DIALOG_TITLE("Select a Bookmark"),
    /**
     * Three entries, one more than the save list below, because the first choice is the last
     * reading position rather than a saved slot.
     */
    BOOKMARK_USE_DIALOG_LIST( "Last Time", "Bookmark1", "Bookmark2" ),
    /** しおり保存ダイアログ */
    BOOKMARK_SAVE_DIALOG_TITLE("Select a Bookmark You Want to Save"),
    BOOKMARK_SAVE_DIALOG_LIST( "Bookmark1", "Bookmark2" ),
    BOOKMARK_SAVE_DIALOG_ITEM_EXISTS("Page"),
    BOOKMARK_SAVE_DIALOG_ITEM_NO_EXISTS("Unused"),
    BOOKMARK_SAVE_DIALOG_UPDATE_TITLE( "Confirmation" ),
    BOOKMARK_SAVE_DIALOG_UPDATE_MESSAGE("Overwrite a Bookmark?"),
    /** アプリケーション終了 */
    APP_FINISH_DIALOG_TITLE("Check"),
    APP_FINISH_DIALOG_MESSAGE("End Application?\nIs it OK?"),
	/** フリースクロールモード */
	RSCRL_SEQSCRL_START_MESSAGE( "Free Scroll Mode" ),
	RSCRL_SEQSCRL_END_MESSAGE( "Deactivate Free Scroll Mode" ),
	RSCRL_SEQSCRL_CONST_MESSAGE( "Story in Free Scroll" ),
	/** 二重起動エラー */
	APP_START_WARNING( "Can\'t Multi View Contents\nExit Now Contents" ),
	/** 書籍タイトル起動時 */
	APP_ICON_START_WARNING_TITLE( "For reading a title" ),
	APP_ICON_START_WARNING( "Please choose a digital book that you want from e-book web site." ),
	/** 認証エラー */
	APP_AUTH_WARNING("Failed in the Terminal Certification\nIt is not possible to read from the terminal used"),
	/** パラメータエラー */
	APP_PARAM_WARNING("Failed in the Start of the Application(Start Parameter Error)\nPlease Inform a Contents Site of This Message."),
	/** 次巻自動検索に失敗しました。 */
	NS_DIALOG_TITLE("Next Story Search Results"),
	NS_FAILED_MESSAGE("Next Story Search Failure"),
	/** このお話に次巻はありません。 */
	NS_NOEXIST_MESSAGE("There is No Next Story"),
	NS_EXIST_MESSAGE("There is Next Story"),
	/** 次巻は未購入商品です。 */
	NS_BUYABLE_MESSAGE("Next Story is non-purchase"),
	/** 購入に必要なポイントを記載します。 */
	NS_REQPOINT_DIALOG_MESSAGE("Required Point"),
	/** 現在のポイントを記載します。 */
	NS_OWNPOINT_DIALOG_MESSAGE("Possession Point"),
	/** 次巻は未購入商品です。 */
	NS_NB1_DIALOG_MESSAGE("Next Story is non-purchase"),
	/** 次巻を購入し、続けてお話を読み進めますか？ */
	NS_NB2_DIALOG_MESSAGE("Purchase Next Story and do Watch a Continuance?"),
	/** ポイントが足りません。 */
	NS_SHORT_DIALOG_MESSAGE("Point is Insufficient"),
	/** 次巻を購入しました。 */
	NS_GET_DIALOG_MESSAGE("Purchase of the Next Story Succeeded"),
	
	AUTHORIZE_DIALOG_TITLE("Authorization Error"),
	/** 定義終端 */
	DEFINITION_TERMINATE( "" ),
    ;
	
	/**
	 * Set only by the one-argument constructor; stays null for list constants.
	 */
	private String text;
	/**
	 * Set only by the multi-argument constructors, with a length of 2, 3 or 4 to match the number
	 * of arguments.
	 */
	private String[] values;
	
	/**
	 * Leaves values null, so getValues on such a constant returns null.
	 */
	UiText( String text ){
		this.text = text;
	}

	UiText( String valueA, String valueB ){
		this.values = new String[2];
		values[0] = valueA;
		values[1] = valueB;
	}

	UiText( String valueA, String valueB, String valueC ){
		this.values = new String[3];
		values[0] = valueA;
		values[1] = valueB;
		values[2] = valueC;
	}
	
	UiText( String valueA, String valueB, String valueC, String valueD ){
		this.values = new String[4];
		values[0] = valueA;
		values[1] = valueB;
		values[2] = valueC;
		values[3] = valueD;
	}
	
	public String getText(){
		return text;
	}
	
	/**
	 * Returns the stored array itself, so every caller shares it, and writing into it changes what
	 * later callers of this constant see.
	 */
	public String[] getValues(){
		return values;
	}
	
	;
    
}
