/*
 * Adapts a list of TransferDeviceEntity items to list rows, each inflated from the
 * transfer_device_entry layout and showing the device label and its number passed through
 * RBBUtils.formatPhoneNumber. Every resource lookup goes by name through the application context
 * held by LifeCycleHelper, which must be set before an adapter is built.
 */
package net.cysadex.android.softphone.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.util.RBBUtils;

public class TransferDeviceAdapter extends ArrayAdapter<TransferDeviceEntity>
{
	private final Context context;

	private final ArrayList<TransferDeviceEntity> values;

	public TransferDeviceAdapter(Context context, ArrayList<TransferDeviceEntity> values)
	{
		// getID is static because arguments to super() cannot use instance members, and it needs
		// only the application context.
		super(context, getID("layout", "transfer_device_entry"), values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(getID("layout", "transfer_device_entry"), parent, false);
		TextView textView = (TextView)rowView.findViewById(getID("id", "device_name"));
		TextView textView2 = (TextView)rowView.findViewById(getID("id", "device_number"));
		TransferDeviceEntity de = values.get(position);
		textView.setText(de.getDeviceLabel());
		textView2.setText(RBBUtils.formatPhoneNumber(de.getDeviceNumber()));
		return rowView;
	}

	/**
	 * Returns "Not found" rather than throwing when no string has that name.
	 */
	public String getString(String strID)
	{
		int newID = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(strID, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
		if (newID != 0)
		{
			return LifeCycleHelper.getInstance().getAppContext().getResources().getString(newID);
		}
		else
		{
			return "Not found";
		}
	}

	public static int getID(String section, String value)
	{
		return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(value, section, LifeCycleHelper.getInstance().getAppContext().getPackageName());
	}
}
