// Stand-in for the minified support-library dialog fragment (b.g.a.c_2), built on the framework's
// android.app.DialogFragment. The minified member names the code calls and overrides are mapped
// onto the framework's: the lifecycle callbacks forward to P/T/b0/p0/f1. Like the support
// library's, it takes over the dialog's cancel and dismiss listeners (its onCancel/onDismiss are
// called) instead of refusing a dialog that already has some.
package b.g.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class c_2 extends DialogFragment {
	public Activity g() { return getActivity(); }
	public Bundle l() { return getArguments(); }
	public void U0(Bundle args) { setArguments(args); }
	public Dialog e1() { return getDialog(); }
	public void g1(boolean cancelable) { setCancelable(cancelable); }
	public void a1(boolean retain) { setRetainInstance(retain); }
	public void i1(i fm, String tag) { show(fm.manager, tag); }

	@Override public void onAttach(Activity activity) { P(activity); }
	@Override public void onCreate(Bundle state) { T(state); }
	@Override public void onDetach() { b0(); }
	@Override public void onStart() { p0(); }
	@Override public void onActivityCreated(Bundle state) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
		}
		super.onActivityCreated(state);
	}
	@Override public Dialog onCreateDialog(Bundle state) { return f1(state); }

	public void P(Activity activity) { super.onAttach(activity); }
	public void T(Bundle state) { super.onCreate(state); }
	public void b0() { super.onDetach(); }
	public void p0() { super.onStart(); }
	public Dialog f1(Bundle state) { return super.onCreateDialog(state); }
}
