/*
 * Concrete lifecycle that adds nothing, so the base's key posting and action mapping can be
 * instantiated as they stand.
 */
package jp.co.telteno.android.bsreader.ui.lifecycle;

import jp.co.telteno.android.bsreader.viewer.control.ViewerState;

/**
 *ActivityLifecycleのデフォルトの実装.
 */
public class DefaultLifecycle extends BaseLifecycle {

    public DefaultLifecycle(ViewerState controller) {
        super(controller);
    }

}
