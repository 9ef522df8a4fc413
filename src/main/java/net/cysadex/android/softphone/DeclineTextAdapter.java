/*
 * Shows a list of strings, each in a fresh decline_text_entry row whose TextView holds the string
 * at that position. getView ignores convertView and inflates a new row every time. getString
 * returns "Not found" for an unknown resource name. getID resolves resources by name and is
 * static, so it can be called in the super() arguments.
 */
package net.cysadex.android.softphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;

public class DeclineTextAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> values;

	public DeclineTextAdapter(Context context, ArrayList<String> values) {

		super(context, getID("layout","decline_text_entry"), values);
		this.context = context;
		this.values = values;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(getID("layout","decline_text_entry"), parent, false);

		TextView textView = (TextView) rowView.findViewById(getID("id","decline_text"));

		textView.setText(values.get(position));


		return rowView;
	}

	public String getString(String aString) {

		int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(aString, "string",
					LifeCycleHelper.getInstance().getAppContext().getPackageName());
		if (resId == 0) {

			return "Not found";
		} else
			return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
	}

	public static int getID( String group, String key) {
		return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(key, group, LifeCycleHelper.getInstance().getAppContext().getPackageName());
	}

}
