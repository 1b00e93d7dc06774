/*
 * Abstract dialog contract: subclasses build an AlertDialog and accept the viewer's page number,
 * total page count and offset.
 */
package jp.co.telteno.android.bsreader.viewer4;

import android.app.AlertDialog;

public abstract class ViewerDialog {

	abstract public AlertDialog createDialog();
	
	abstract public void setViewport(int _pageNo, int totalPage, int _offset);
	
}
