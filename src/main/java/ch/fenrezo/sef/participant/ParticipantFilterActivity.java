/*
 * Edits four participant filter sets (industry, export, turnover, size) stored in SefPreferences
 * under fixed keys. Each row shows how many values are selected and opens a multi-choice dialog
 * that edits that row's set in place. The reset button clears all four sets. Done writes the four
 * sets back to preferences and finishes. Cancel finishes without writing.
 */
package ch.fenrezo.sef.participant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import ch.fenrezo.sef.R;
import ch.fenrezo.sef.SEFActivity;
import ch.fenrezo.sef.cache.SefCache;
import ch.fenrezo.sef.model.FilterConfig;
import ch.fenrezo.sef.model.FilterConfig.FilterItem;
import ch.fenrezo.sef.util.FilterHelper;
import ch.fenrezo.sef.util.SefPreferences;
import ch.fenrezo.sef.util.Tracking;

import java.util.Set;

public class ParticipantFilterActivity extends SEFActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.participant_filter);

		Tracking.log(Tracking.AUFRUF_FILTER);

		ViewGroup content = (ViewGroup) findViewById(R.id.content);

		SefPreferences prefs = new SefPreferences(this);
		// These four sets are captured by the row, dialog, reset and Done listeners and mutated in
		// place; they are the only state those listeners share.
		final Set<String> filterIndustries = prefs
				.getStringList("ParticipantFilterIndustry");
		final Set<String> filterExport = prefs
				.getStringList("ParticipantFilterExport");
		final Set<String> filterTurnover = prefs
				.getStringList("ParticipantFilterTurnover");
		final Set<String> filterSize = prefs
				.getStringList("ParticipantFilterSize");

		FilterConfig filterConfig = SefCache.getInstance().getFilterConfig();
		
		// The filter names select the section of the filter config whose items the row's dialog
		// lists.
		final View rowIndustries = createItem(R.string.industry, filterConfig, "Industry",filterIndustries); content.addView(rowIndustries);
		createSeparator(content);
		final View rowExport = createItem(R.string.export, filterConfig, "Export", filterExport); content.addView(rowExport);
		createSeparator(content);
		final View rowTurnover = createItem(R.string.revenue, filterConfig, "Turnover", filterTurnover); content.addView(rowTurnover);
		createSeparator(content);
		final View rowSize = createItem(R.string.size, filterConfig, "Size", filterSize); content.addView(rowSize);
		createSeparator(content);
		
		// The reset button is looked up inside content, so the layout must place it there.
		// Clearing refreshes the summaries but persists nothing until Done.
		Button btn = (Button) content.findViewById(R.id.resetButton);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				filterIndustries.clear();
				updateSelectedInfo(filterIndustries, rowIndustries);
				filterExport.clear();
				updateSelectedInfo(filterExport, rowExport);
				filterTurnover.clear();
				updateSelectedInfo(filterTurnover, rowTurnover);
				filterSize.clear();
				updateSelectedInfo(filterSize, rowSize);
				
			}
		});
		
		showDoneCancel(new OnDoneListener() {

			@Override
			public void onDone() {
				SefPreferences prefs = new SefPreferences(ParticipantFilterActivity.this);
				prefs.putStringList("ParticipantFilterIndustry", filterIndustries);
				prefs.putStringList("ParticipantFilterExport", filterExport);
				prefs.putStringList("ParticipantFilterTurnover", filterTurnover);
				prefs.putStringList("ParticipantFilterSize", filterSize);
				ParticipantFilterActivity.this.finish();
			}

			@Override
			public void onCancel() {
				ParticipantFilterActivity.this.finish();
			}
		});
		
	}

	/**
	 * Filter items are read from the config on each click, and the row's summary is set once at
	 * creation.
	 */
	private View createItem(final int resId, final FilterConfig filterConfig, final String filterName, final Set<String> filterSettings) {
		View v = getLayoutInflater().inflate(R.layout.participant_filter_item, null);
		setText(v, R.id.title, getString(resId));
		
		updateSelectedInfo(filterSettings, v);
		
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FilterItem[] filterItems = FilterHelper.getFilterItems(filterConfig, filterName);
				itemClicked(resId, filterItems, filterSettings, v);
			}
		});
		
		return v;
	}
	
	private void createSeparator(ViewGroup vg) {
		View v = getLayoutInflater().inflate(R.layout.separator_thin, vg, false);
		vg.addView(v);
	}
	
	/**
	 * items and checked are parallel to filterItems, so a dialog index maps straight back to a
	 * filter value. Example: with values A, B, C and a set holding B, checked is {false, true,
	 * false}.
	 */
	private void itemClicked(int resId, final FilterItem[] filterItems, final Set<String> filterSettings, final View v) {

		String[] items = new String[filterItems.length];
		
		boolean[] checked = new boolean[filterItems.length];
		
		int i = 0;
		for (FilterItem filterItem : filterItems) {
			items[i] = FilterHelper.getFilterItemName(filterItem);
			checked[i] = filterSettings.contains(filterItem.getFilterValue());
			i++;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(resId);
		// Each toggle changes the set immediately, so changes stay in the set even when the dialog
		// is dismissed without Done; Done only refreshes the row summary.
		builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					filterSettings.add(filterItems[which].getFilterValue());
				} else {
					filterSettings.remove(filterItems[which].getFilterValue());
				}
			}
		});
		

		
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener()  {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateSelectedInfo(filterSettings, v);
			}
			
		});
		
		// The neutral button clears only this row's set.
		builder.setNeutralButton(R.string.reset_filter, new DialogInterface.OnClickListener()  {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				filterSettings.clear();
				updateSelectedInfo(filterSettings, v);
			}
			
		});
		
		builder.create().show();
	}
	
	private void updateSelectedInfo(Set<String> filterSettings, View v) {
		// An empty set shows an empty string; otherwise the formatted count shows, e.g. a set of 3
		// values passes 3 to x_selected.
		setText(v, R.id.value, filterSettings.isEmpty() ? "" : getResources().getString(R.string.x_selected, filterSettings.size()));
	}
}
