package jp.co.telteno.android.bsreaderfors.strings;

import jp.co.telteno.android.bsreaderfors.R;

/**
 * Layout resource ids (and the options menu, which is a menu resource).
 */
public final class LayoutIds
{
	/** Options menu of the hybrid viewer. */
	public static final int bshy_menu = R.menu.bshy_menu;

	/** Page-move seek bar, left-to-right books. */
	public static final int bshy_seekbar_left = R.layout.bshy_seekbar_left;

	/** Page-move seek bar, right-to-left books. */
	public static final int bshy_seekbar_right = R.layout.bshy_seekbar_right;

	/** Font-size seek bar. */
	public static final int bshy_font_size_change = R.layout.bshy_font_size_change;

	/** Table-of-contents row. */
	public static final int bshy_jumptable = R.layout.bshy_jumptable;

	/** Work information. */
	public static final int bshy_work = R.layout.bshy_work;
}
