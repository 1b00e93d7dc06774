/*
 * Matches two digit runs joined by an underscore, such as "12_3".
 */
package jp.co.telteno.android.bsreader.patterns;

import java.util.regex.Pattern;

public final class PagePatterns {
    public static final Pattern PAGE_PATTERN = Pattern.compile("^([0-9]{1,})_([0-9]{1,})$");
}
