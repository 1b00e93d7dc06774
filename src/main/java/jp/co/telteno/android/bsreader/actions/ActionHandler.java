/*
 * Declares an action with a capability check and two ways to trigger it.
 */
package jp.co.telteno.android.bsreader.actions;

import android.content.Context;

public interface ActionHandler {
    public boolean canPerform();

    public void perform();

    public void start(Context context);
}
