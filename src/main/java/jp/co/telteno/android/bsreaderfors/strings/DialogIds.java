package jp.co.telteno.android.bsreaderfors.strings;

import jp.co.telteno.android.bsreaderfors.R;

/**
 * Array resource ids.
 */
public final class DialogIds
{
	/** AutoList. */
	public static final int dlg_auto_list = R.array.dlg_auto_list;

	/** AutoSec. */
	public static final int dlg_auto_sec = R.array.dlg_auto_sec;
}
