/*
 * Enumerates the viewer's image identifiers; ordinals follow declaration order, so inserting a
 * constant shifts those after it.
 */
package jp.co.telteno.android.bsreader.labels;

public enum ViewerImageId {
	TITLE,
	TXT_GAUGE,		// ページ番号

	RS_FSPAGE_L,
	RS_FSPAGE_R,

	RS_FSCUR_D,
	RS_FSCUR_L,		// リンク移動カーソル(左)
	RS_FSCUR_R,		// リンク移動カーソル(右)
	RS_FSCUR_U,

	RS_FSTURN_LD,
	RS_FSTURN_LU,
	RS_FSTURN_RD,
	RS_FSTURN_RU,

	// 拡大用ボタン
	RS_SCALE_UP_ON,
	RS_SCALE_UP_OFF,
	RS_SCALE_DOWN_ON,
	RS_SCALE_DOWN_OFF,
}
