/*
 * Builds viewer objects: a fresh ViewerStateImpl for the state, and a UIManager controller whose
 * touch action depends on the page layout in the RenderSettings singleton. THREE_TERRITORIES wires
 * a SwipeAction and STANDARD an ExitAction. Both share a DefaultLifecycle and a MenuHandler built
 * on the same core state, which is a different ViewerState type from this package. Any other
 * layout yields null, so callers must check the result.
 */
package jp.co.telteno.android.bsreader.viewer2;

import android.content.Context;
import jp.co.telteno.android.bsreader.ui.manager.UIManager;
import jp.co.telteno.android.bsreader.ui.manager.ViewerStateImpl;
import jp.co.telteno.android.bsreader.ui.lifecycle.DefaultLifecycle;
import jp.co.telteno.android.bsreader.v.j.f.menu.MenuHandler;
import jp.co.telteno.android.bsreader.input.touch.ExitAction;
import jp.co.telteno.android.bsreader.input.touch.SwipeAction;
import jp.co.telteno.android.bsreader.settings.RenderSettings;

public class ViewerFactory {

	public static ViewerState createViewerState() {
		return new ViewerStateImpl();
	}

	public static ViewerController createController(Context context, jp.co.telteno.android.bsreader.viewer.control.ViewerState core) {
		final RenderSettings settings = RenderSettings.getInstance();
		switch (settings.getPageLayout()) {

            case THREE_TERRITORIES:
                return new UIManager(
                    core,
                    new SwipeAction(context, core),
                    new DefaultLifecycle(core),
                    new MenuHandler(core)
                );

            case STANDARD:
                return new UIManager(
                    core,
                    new ExitAction(context, core),
                    new DefaultLifecycle(core),
                    new MenuHandler(core)
                );

            default:
                return null;
		}
	}
}
