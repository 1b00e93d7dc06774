// Stand-in for the minified support-library fragment manager (b.g.a.i): wraps the framework's
// android.app.FragmentManager.
package b.g.a;

import android.app.FragmentManager;

public class i {
	final FragmentManager manager;

	public i(FragmentManager manager) {
		this.manager = manager;
	}
}
