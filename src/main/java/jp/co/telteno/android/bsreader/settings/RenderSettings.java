/*
 * Exposes drawing settings through one shared instance whose getters read static fields, so every
 * caller sees the same values. Only the display mode can change at run time, through
 * setDisplayMode. Rotation, scale factor and scroll offset are fixed constants, and the border
 * mode and page spread fields have no getter here.
 */
package jp.co.telteno.android.bsreader.settings;

import jp.co.telteno.android.bsreader.core.constant.BorderStyle;
import jp.co.telteno.android.bsreader.core.constant.DataSource;
import jp.co.telteno.android.bsreader.core.constant.PageSpread;
import jp.co.telteno.android.bsreader.core.constant.Region;
import jp.co.telteno.android.bsreader.core.constant.ScaleMode;
import jp.co.telteno.android.bsreader.core.constant.Variant;

public final class RenderSettings {
	private static final RenderSettings instance = new RenderSettings();
	
	public static RenderSettings getInstance() {
		return instance;
	}
	
	private static DataSource paintMode = DataSource.CDC;
	/**
	 * ARGB value whose 0xff alpha makes it fully opaque black.
	 */
	private static int backgroundColor = 0xff000000;
	private static ScaleMode displayMode = ScaleMode.NORMAL;
	private static int margin = 20;
	private static int fontSize = 20;
    private static Region pageLayout = Region.STANDARD;
    private static Variant spreadMode = Variant.STANDARD;	
    private static BorderStyle borderMode = BorderStyle.SINGLE;
    private static PageSpread pageSpread = PageSpread.DOUBLE;
    
	public DataSource getPaintMode() {
		return paintMode;
	}	
	public int getBackgroundColor() {
		return backgroundColor;
	}
	public ScaleMode getDisplayMode() {
		return displayMode;
	}
	public int getMargin() {
		return margin;
	}
	public int getFontSize() {
		return fontSize;
	}

	public int getRotation() {
		return 0;
	}
	public float getScaleFactor() {
		return 2.0f;
	}
	public float getScrollOffset() {
		return 0.0f;
	}
	
    public Region getPageLayout() {
		return pageLayout;
	}
	
	public Variant getSpreadMode() {
		return spreadMode;
	}

	/**
	 * Writes the static field, so the new mode is seen through every reference to the instance; no
	 * null check is made.
	 */
	public void setDisplayMode(ScaleMode mode) {
		displayMode = mode;
	}
}
