/*
 * Builds the list row that collapses an expanded group of search results. The constructor passes
 * no data to the base class, and initializeViewHolder inflates the reduce layout and attaches a
 * holder for its text and image. assignValues and filter do nothing, so the row never matches a
 * search term by itself and only appears when the adapter adds it.
 */
package net.cysadex.android.softphone.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Model object for the entry that collapses an expanded group of search results
 */
public class ReduceSearchModelData extends ASearchEntryModelData {

	/**
	 * holder for our data
	 */
	static class ViewHolder {
		TextView reduceText;
		ImageView reduceImageView;
	}

	/**
	 * Constructor
	 * 
	 * @param entryType the entry type
	 */
	public ReduceSearchModelData(EEntryType entryType) {
		// Null data marks this as a control row; SearchEntryAdapter.getView leaves the separator
		// visibility untouched for rows whose mData is null.
		super(entryType, null);
	}

	@Override
	public View initializeViewHolder(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(getID("layout", "search_reduce_entry"), parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.reduceText = (TextView) rowView.findViewById(getID("id", "reduceText"));
		viewHolder.reduceImageView = (ImageView) rowView.findViewById(getID("id", "reduceImageView"));
		// The holder is stored under the entry type's tag key, so getView reuses this view only
		// for an entry whose tag key finds a holder on it.
		rowView.setTag(getEntryType().getTagKey(), viewHolder);

		return rowView;
	}

	@Override
	public void assignValues(View convertView) {
	}

	@Override
	public boolean filter(String filter) {
		// Returning false keeps this row out of search matches; the adapter's filter inserts
		// reduce rows itself at the end of an expanded group.
		return false;
	}

}
