package jp.co.telteno.android.bsreaderfors.strings;

import jp.co.telteno.android.bsreaderfors.R;

/**
 * Layout resource ids.
 */
public final class DialogIds
{
	/** AutoList. */
	public static final int dlg_auto_list = R.layout.dlg_auto_list;

	/** AutoSec. */
	public static final int dlg_auto_sec = R.layout.dlg_auto_sec;
}
