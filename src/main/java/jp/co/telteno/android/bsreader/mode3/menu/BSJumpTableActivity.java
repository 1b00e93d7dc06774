/*
 * Shows a jump table built from three parallel lists passed as intent extras: titles, zero-based
 * page numbers and enable flags. Each row shows a title and a one-based page label, and rows
 * flagged as disabled are drawn grey and cannot be chosen. Choosing a row returns RESULT_OK with
 * the row's page number in the "jumpPage" extra and closes the screen. Lists that are missing,
 * empty or of different lengths are logged as an error and the activity finishes.
 */
package jp.co.telteno.android.bsreader.mode3.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.log.LogUtil;
import app.log.LogUtil.LogLevel;
import jp.co.telteno.android.bsreaderfors.strings.LayoutIds;
import jp.co.telteno.android.bsreaderfors.strings.StringIds;
import jp.co.telteno.android.bsreaderfors.strings.ViewIds;

public class BSJumpTableActivity extends Activity
{

	/**
	 * Clears bit 15 of the view id so it fits a non-negative short; for example an id of
	 * 0x7f0a0012 gives 0x0012.
	 */
	public static final short jumpTableTitleId = (short) (ViewIds.bshy_menu_jump_table & 0x7fff);

	/**
	 * The three lists are indexed by row position and must stay the same length.
	 */
	private List<String> pageTitles = null;
	private List<Integer> pageNumbers = null;
	private List<Integer> pageEnabled = null;

	/**
	 * Get Key Event
	 *
	 * @param event
	 *
	 * @return boolean
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
			if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
				return true;
			}
		} else if ( event.getAction() == KeyEvent.ACTION_UP ) {
			if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
				finish();
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pageTitles = getIntent().getStringArrayListExtra("pagestr");
		pageNumbers = getIntent().getIntegerArrayListExtra("pagenum");
		pageEnabled = getIntent().getIntegerArrayListExtra("pageenable");

		ListView list = new ListView(this);
		// All three lists must be present, hold at least one entry and be of equal length;
		// otherwise the error branch below runs.
		if (pageTitles != null && pageNumbers != null && pageEnabled != null &&
			pageTitles.size() > 0 && pageTitles.size() == pageNumbers.size() &&
			pageTitles.size() == pageEnabled.size() ) {

			List<Map<String, String>> jumpTableData = new ArrayList<Map<String, String>>();

			int count = pageTitles.size();
			for ( int i = 0; i < count; ++i ) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("title", pageTitles.get(i));
				// Stored page numbers are zero-based, so a stored 0 is labelled "1" followed by
				// the page suffix string.
				data.put("subtitle", (pageNumbers.get(i) + 1) + getString(StringIds.jump_table_page));
				jumpTableData.add(data);
			}

			// The keys "title" and "subtitle" are bound to the views with those ids in the
			// bshy_jumptable row layout.
			JumpTableAdapter adapter = new JumpTableAdapter(this, jumpTableData, LayoutIds.bshy_jumptable,
					new String[] {"title", "subtitle"}, new int[]{ViewIds.title, ViewIds.subtitle});
			list.setAdapter(adapter);

			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Returns the stored zero-based page number, not the row position, so a row
					// whose number is 4 sends jumpPage 4. ListView does not deliver clicks for
					// rows the adapter reports as disabled.
					int jumpPage = pageNumbers.get(position);
					Intent intent = new Intent();
					intent.putExtra("jumpPage", jumpPage);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});

		} else {
			// finish() does not end onCreate, so the title and the empty list are still set before
			// the activity closes.
			LogUtil.logMessage(LogLevel.Error, "BSJumpTableActivity", "param error");
			finish();
		}

		setTitle(getString(StringIds.jump_table_title));
		setContentView(list);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    finish();
	}


	private class JumpTableAdapter extends SimpleAdapter {

		public JumpTableAdapter(Context context, List<? extends Map<String, ?>> data,
                                int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// Disabled rows are greyed so they look different from the selectable white ones.
			int color = isEnabled(position) ? Color.WHITE : Color.GRAY;

			// Each view is checked for null, so a row layout lacking either text view is still
			// coloured without failing.
			TextView title = (TextView)view.findViewById(ViewIds.title);
			if ( title != null )
				title.setTextColor(color);

			TextView subtitle = (TextView)view.findViewById(ViewIds.subtitle);
			if ( subtitle != null )
				subtitle.setTextColor(color);

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Starts from the adapter default and uses the caller's flag whenever one exists: a
			// flag of 1 enables the row, while any other value such as 0 or 2 disables it.
			// Positions past the end of the list keep the default.
			boolean superb = super.isEnabled(position);
			if ( pageEnabled != null && position < pageEnabled.size() ) {
				int flag = pageEnabled.get(position);
				superb = (flag == 1) ? true : false;
			}
			return superb;
		}
	}
}
