// Stand-in for the minified support-library activity (b.g.a.e): a plain android.app.Activity
// whose f() hands out the fragment manager, as the support library's getSupportFragmentManager did.
package b.g.a;

import android.app.Activity;

public class e extends Activity {
	public i f() {
		return new i(getFragmentManager());
	}
}
