/*
 * Opens a tel: URI for a number through an ACTION_VIEW intent. launch returns false instead of
 * throwing when no activity can be started.
 */
package jp.co.telteno.android.bsreader.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TelLauncher {
    private String number;

    public TelLauncher(final String telephoneNumber) {
        this.number = telephoneNumber;
    }

    private Intent buildTelIntent() {
        final Uri telUri = Uri.parse("tel:" + number);
        return new Intent(Intent.ACTION_VIEW, telUri);
    }

    /**
     * A null or empty number counts as empty, and launch does not check this itself.
     */
    public boolean isEmpty() {
        return this.number == null || this.number.equals("");
    }

    public boolean launch(final Context context) {
        try {
            context.startActivity(buildTelIntent());
            return true;
        }
        catch (final Exception exception) {
            return false;
        }
    }
}
