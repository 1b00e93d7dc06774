/*
 * Lists the viewer's menu commands, each with a Japanese label, a second display name, a shortcut
 * character and an int code.
 */
package jp.co.telteno.android.bsreader.labels;

public enum MenuCommand {
	BACK("戻る", "BACK", 'B',30),
	EXECUTION("実行", "EXECUTION", 'R',46),
	/**
	 * Commands without a shortcut use '\0' and code 0.
	 */
	BOOKSHELF("本棚", "BOOKSHELF", '\0',0),
	MENU("機能", "FUNCTION", 'M',41),
	MOVE("移動", "MOVE", 'V',50),
	ZOOM("ズーム", "ZOOM", 'Z',54),
	/**
	 * This pair, like the two SEQUENCE entries, shares one shortcut and code, so those values
	 * alone cannot tell the pair apart.
	 */
	WHOLE_ON("全体表示", "WHOLE", 'W',51),
	WHOLE_OFF("拡大表示", "ENLARGED", 'W',51),
	FINISH("終了", "FINISH", '\0',0),
	SEQUENCE_ON("フリースクロール", "FREE SCROLL", 'F',34),
	SEQUENCE_OFF("フリースクロール解除", "STEP SCROLL", 'F',34),
	EXIT("一覧に戻る", "EXIT", '\0',0),
	BOOKMARK("しおりを挟む", "BOOKMARK", '\0',0),
	MOVE_BOOKMARK("しおり", "OPEN BOOKMARK", '\0',0),
	MOVE_INDEX("目次", "INDEX", '\0',0),
	HELP_TITLE("操作方法について", "操作方法について", '\0',0),
	HELP_INFO("この作品について", "この作品について", '\0',0),
	HELP_VERSION("バージョン情報", "バージョン情報", '\0',0),
	ROTATION_ON("画面の自動回転", "画面の自動回転", '\0',0),
	ROTATION_OFF("画面の回転防止", "画面の回転防止", '\0',0);
	private String label, name;
	private char shortcut;
	private int code;

	MenuCommand(String label, String name, char shortcut, int code) {
		this.label = label;
		this.name = name;
		this.shortcut = shortcut;
		this.code = code;
	}
	public int getCode() {
		return code;
	}
	public char getShortcut() {
		return shortcut;
	}
	/**
	 * Returns the second constructor string, not Enum.name(): MENU.getName() gives FUNCTION while
	 * MENU.name() gives MENU.
	 */
	public String getName() {
		return name;
	}
	public String getLabel() {
		return label;
	}
}
