/*
 * Adapts the platform's click, cancel and dismiss callbacks to tagged hooks: each callback hands
 * the dialog and the stored tag to an empty hook method, so subclasses override only the hooks
 * they need and can tell dialogs apart by tag.
 */
package app.dialog;

import android.content.DialogInterface;

public class DialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    private String tag = "";
    public void onCancelTagged(DialogInterface dialog, String tag) {
    }
    public void handleClick(DialogInterface dialog, int whichButton) {
        onClickTagged(dialog, whichButton, tag);
    }
    public void onClickTagged(DialogInterface dialog, int whichButton, String tag) {
    }
    public void onDismissTagged(DialogInterface dialog, String tag) {
    }
    public void onItemClicked(DialogInterface dialog, int which, String tag) {
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        onCancelTagged(dialog, tag);
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Platform clicks reach onItemClicked; onClickTagged is reached only through handleClick.
        onItemClicked(dialog, which, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        onDismissTagged(dialog, tag);
    }    
}
