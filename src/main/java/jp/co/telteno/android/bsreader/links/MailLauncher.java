/*
 * Opens a mailto: URI for a single address through an ACTION_VIEW intent. launch returns false
 * instead of throwing when no activity can be started.
 */
package jp.co.telteno.android.bsreader.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailLauncher {
    private String address;

    public MailLauncher(final String mailAddress) {
        this.address = mailAddress;
    }

    private Intent buildMailIntent() {
        final Uri mailUri = Uri.parse("mailto:" + address);
        return new Intent(Intent.ACTION_VIEW, mailUri);
    }

    /**
     * A null or empty address counts as empty, and launch does not check this itself.
     */
    public boolean isEmpty() {
        return this.address == null || this.address.equals("");
    }

    public boolean launch(final Context context) {
        try {
            context.startActivity(buildMailIntent());
            return true;
        }
        catch (final Exception exception) {
            return false;
        }
    }
}
