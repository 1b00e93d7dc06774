/*
 * Holds the fixed Japanese strings for the reader's dialogs, viewer menu, settings, bookmarks,
 * startup errors and next-episode lookup as enum constants. A constant built from one string keeps
 * it in text, read with getText; one built from two to four strings keeps them in a texts array,
 * read with getTexts. Each constant fills only one of the two, so the other getter returns null
 * for it.
 */
package jp.co.telteno.android.bsreader.labels;

public enum DialogText {

	///以下ダイアログで使用できる、もしくは使いそうな定型の文字列

// コンテンツにかかわらず、汎用的に使用されるであろう選択肢の定義
	DIALOG_YES("はい"),
	DIALOG_NO("いいえ"),
	DIALOG_OK("OK"),
	DIALOG_CANCEL("キャンセル"),
	DIALOG_BROWSER_BUTTON("ブラウザ起動"),
	DIALOG_NEXTREAD_BUTTON("閲覧開始"),

	DEFALUT_DIALOG_TITLE("選択"),

/*** コンテンツ独自の選択肢の定義例(ただし、基本的に選択肢なし、または、簡潔な２択の定義は上記で用意) ***/
	CONTENTSEND_DIALOG_APP_FINISH_0("作品を終了する"),
	CONTENTSEND_DIALOG_BACK_TOP_1("先頭に戻る"),
	CONTENTSEND_DIALOG_NEXT_BOOK_2("次の話を読む"),

	/**
	 * Built from the getText values of the three constants just above, which already exist because
	 * enum constants are created in declaration order; placing this line above them would be an
	 * illegal forward reference. Its entries match CONTENTSEND_DIALOG_LIST one for one.
	 */
	CONTENTSEND_VALUE_LIST( CONTENTSEND_DIALOG_APP_FINISH_0.getText(), CONTENTSEND_DIALOG_BACK_TOP_1.getText(), CONTENTSEND_DIALOG_NEXT_BOOK_2.getText()),	////CONTENTSEND_DIALOG_LISTと対になった選択肢のテキストリスト
	CONTENTSEND_DIALOG_LIST( CONTENTSEND_DIALOG_APP_FINISH_0.getText(), CONTENTSEND_DIALOG_BACK_TOP_1.getText(), CONTENTSEND_DIALOG_NEXT_BOOK_2.getText()),							////CONTENTSEND_VALUE_LISTと対になった選択肢のテキストリスト


	INTENT_BRWSCHK_TITLE("ブラウザを起動しますか？"),
	INTENT_PHONECHK_TITLE("電話を発信しますか？"),
	INTENT_MAILCHK_TITLE("メーラーを起動しますか？"),

	///下記 Viewerメニュー用選択肢 (メニューリストの1番目の「選択肢」と、2-nの「目次」に関する設定")

	///Viewerメニュー用選択肢　1番目の「選択肢」//////
	MENU_INDEX_TITLE("目次"),
	MENU_LINK_TITLE("リンクを戻る"),
	MENU_ABOUNT_CONTENTS_TITLE("この作品について"),
	MENU_HELP_TITLE("ヘルプ"),
	MENU_APP_VERSION_TITLE("バージョン情報"),
	MENU_SETTINGS_TITLE("動作設定"),
	MENU_BOOKMARK_USE_TITLE("しおりをひらく"),
	MENU_BOOKMARK_SAVE_TITLE("しおりをはさむ"),
	MENU_APP_FINISH_TITLE("アプリ終了"),
	MENU_NEXT_SEARCH_TITLE("次の話を読む"),

	//	 Viewerメニュー用選択肢　2番目の「目次」//////
	MENU_INDEX_SUMMARY("この作品の目次を表示"),
	MENU_LINK_SUMMARY("リンク移動の履歴を戻る"),
	MENU_ABOUNT_CONTENTS_SUMMARY("この作品の情報を表示"),
	MENU_HELP_SUMMARY("ビューア操作のヘルプを表示"),
	MENU_APP_VERSION_SUMMARY("ビューアのバージョン情報を表示"),
	MENU_SETTINGS_SUMMARY("ビューアの動作設定"),
	MENU_BOOKMARK_USE_SUMMARY("保存されているしおりを使用"),
	MENU_BOOKMARK_SAVE_SUMMARY("ページにしおりをはさむ（最大２つ）"),
	MENU_NEXT_SEARCH_SUMMARY("次の話があるか検索"),


	//目次ジャンプメニューのオプションスト リング
	INDEX_JUMPMENU_OPTSTR("ページ", "コマ目"),
	//ABOUT CONTENTS version
	ABOUNT_CONTENTS_VERSION("バージョン："),
	//ABOUT CONTENTS warning
	ABOUNT_CONTENTS_WARNING("本ファイルの内容を無断で転載、複製、又は転送することを禁じます。"),
	//APP VERSION
	APP_VERSION_VIEWER("ビューアエンジン"),
	APP_VERSION_APPLICATION("アプリケーション"),
	APP_VERSION_COPYRIGTH1("(c) Sample Vendor"),
	APP_VERSION_COPYRIGTH2("(c) Demo Studio Ltd."),
	APP_VERSION_COPYRIGTH3("(c) Placeholder Publishing"),
	//以下、「動作設定」以下のメニュー用文字列定義
	SETTINGS_SOUND_TILTE("サウンド音量"),
	SETTINGS_SOUND_DIALOG_TITLE("サウンド音量設定を切り替えます"),
	/**
	 * Index-aligned with SETTINGS_SOUND_VALUE_LIST: both hold four entries in the same order, so
	 * index 3 pairs 消音 with mute, and both must change together.
	 */
	SETTINGS_SOUND_DIALOG_LIST("大", "中", "小", "消音"),
	SETTINGS_SOUND_VALUE_LIST("high", "middle", "low", "mute"),
	SETTINGS_VIBRATION_TILTE("バイブ効果"),
	SETTINGS_BACKLIGHT_TITLE("バックライト効果"),
	SETTINGS_NOW_VALUE("現在："),
	SETTINGS_NOW_VALUE_LIST("ON", "OFF"),
	SETTINGS_REFLECTED_NEXT("設定は次回起動時に反映されます"),
	//「しおりをひらく」メニュー用文字列
	BOOKMARK_USE_DIALOG_TITLE("使用するしおりを指定してください"),
	BOOKMARK_USE_DIALOG_LIST("前回終了時", "しおり１", "しおり２"),
	//「しおりをはさむ」メニュー用文字列
	BOOKMARK_SAVE_DIALOG_TITLE("保存するしおりを指定してください"),
	/**
	 * Two entries, whereas BOOKMARK_USE_DIALOG_LIST puts 前回終了時 before the same two bookmarks, so
	 * しおり１ is index 0 here but index 1 there.
	 */
	BOOKMARK_SAVE_DIALOG_LIST("しおり１", "しおり２"),
	BOOKMARK_SAVE_DIALOG_ITEM_EXISTS("ページ"),
	BOOKMARK_SAVE_DIALOG_ITEM_NO_EXISTS("未使用"),
	BOOKMARK_SAVE_DIALOG_UPDATE_TITLE("確認"),
	/**
	 * The \n splits the message onto two lines.
	 */
	BOOKMARK_SAVE_DIALOG_UPDATE_MESSAGE("しおりを上書きして\nよろしいですか？"),
	BOOKMARK_NO_EXISTS("しおりが設定されていません"),
	//「アプリ終了」メニュー用文字列
	APP_FINISH_DIALOG_TITLE("確認"),
	APP_FINISH_DIALOG_MESSAGE("アプリを終了します\nよろしいですか？"),
	//リーダスクロール用文字群
	RSCRL_SEQSCRL_START_MESSAGE("フリースクロールモード"),
	RSCRL_SEQSCRL_END_MESSAGE("フリースクロールモード\n解除されました"),
	RSCRL_SEQSCRL_CONST_MESSAGE("「フリースクロール作品」"),
	//起動時エラー群
	APP_START_WARNING("複数コンテンツの同時閲覧は出来ません。\n現在閲覧中のコンテンツを終了してから再度コンテンツを選択して下さい。"),
	APP_ICON_START_WARNING_TITLE("作品を読むには"),
	APP_ICON_START_WARNING("電子書籍サイトより読みたい作品を選択してお楽しみください。"),
	APP_AUTH_WARNING("端末認証に失敗しました。\nご利用の携帯端末からの閲覧はできません。"),
	APP_PARAM_WARNING("アプリケーション起動に失敗しました(起動パラメータエラー)。\n本メッセージをコンテンツサイトへご連絡下さい。"),
	//「次の話を読む」　ダイアログタイトル用文字群
	NS_DIALOG_TITLE("次話検索結果"),
	//「次の話を読む」　NextSearch機能での、エラーメッセージ
	NS_FAILED_MESSAGE("次話検索失敗"),
	//「次の話を読む」　NextSearch機能での、正常時メッセージ
	NS_NOEXIST_MESSAGE("次話はありません"),
	NS_EXIST_MESSAGE("次話があります"),
	NS_BUYABLE_MESSAGE("次話が未購入です"),
	//「次の話を読む」　購入の為のPOST用HTMLダイアログ表示文字列
	NS_REQPOINT_DIALOG_MESSAGE("必要ポイント"),
	NS_OWNPOINT_DIALOG_MESSAGE("所有ポイント"),
	//「次の話を読む」　次話未購入で、次話抽出可能時のアラートダイアログ用文字列（次話メッセージ文字列は上述＝NS_EXIST_MESSAGE）
	NS_NB1_DIALOG_MESSAGE("次話が未購入です"),
	NS_NB2_DIALOG_MESSAGE("次話を購入して続きを見ますか?"),
	//「次の話を読む」　NextSearch購入エラー発生時に表示する用のダイアログ用文字列
	NS_SHORT_DIALOG_MESSAGE("ポイントが足りません"),
	NS_GET_DIALOG_MESSAGE("次話の購入が成功しました"),
	//Authrizeエラー
	AUTHORIZE_DIALOG_TITLE("認証エラー"),

	/**
	 * The semicolon here ends the constant list; new constants go above this line.
	 */
	DEFINITION_TERMINATE("");		// 最終行

	/**
	 * Used by single-string constants; texts stays null.
	 */
	DialogText(String text) {
		this.text = text;
	}
	/**
	 * The two-, three- and four-string constructors each size the array to their argument count
	 * and leave text null.
	 */
	DialogText(String ss1, String ss2) {
		texts = new String[2];
		texts[0] = ss1;
		texts[1] = ss2;
	}
	DialogText(String ss1, String ss2, String ss3) {
		texts = new String[3];
		texts[0] = ss1;
		texts[1] = ss2;
		texts[2] = ss3;
	}

	DialogText(String ss1, String ss2, String ss3, String ss4) {
		texts = new String[4];
		texts[0] = ss1;
		texts[1] = ss2;
		texts[2] = ss3;
		texts[3] = ss4;
	}

	public String getText() {
		return text;
	}
	/**
	 * Returns the stored array itself rather than a copy, so changing an entry changes it for
	 * every later user of the constant.
	 */
	public String[] getTexts() {
		return texts;
	}
	private String text;
	private String[] texts;
}
