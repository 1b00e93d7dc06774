/*
 * Opens an address through an ACTION_VIEW intent and returns false instead of throwing when no
 * activity can be started.
 */
package jp.co.telteno.android.bsreader.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlLauncher {
    private String uri;

    public UrlLauncher(final String address) {
        this.uri = address;
    }

    private Intent buildUrlIntent() {
        // The address is parsed as a full URI, and no scheme is added to it.
        final Uri mailUri = Uri.parse(this.uri);
        return new Intent(Intent.ACTION_VIEW, mailUri);
    }

    public boolean isEmpty() {
        return this.uri == null || this.uri.equals("");
    }

    public boolean launch(final Context context) {
        try {
            context.startActivity(buildUrlIntent());
            return true;
        }
        catch (final Exception exception) {
            return false;
        }
    }
}
