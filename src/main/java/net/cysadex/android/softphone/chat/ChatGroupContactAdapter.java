/*
 * Adapts a filterable list of contacts for picking group chat members. Each row shows the first
 * name, the rest of the name, the first phone number, a picture and a checkbox. Checked state
 * comes from mSelectedValues, which the caller replaces through updateSelectedValues. Tapping a
 * row that has a phone number asks the hosting ChatGroupActivity to add or remove that contact as
 * a destination. Filtering matches the typed mask against display names, ignoring case and
 * accents.
 */
package net.cysadex.android.softphone.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.tokenautocomplete.FilteredArrayAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.contacts.ContactEntry;
import net.cysadex.android.softphone.contacts.PhoneEntry;
import net.cysadex.android.util.RBBUtils;

import org.apache.commons.lang3.StringUtils;

public class ChatGroupContactAdapter extends FilteredArrayAdapter<ContactEntry> {

	private final Context context;
	private final ArrayList<ContactEntry> mFilteredValues;
  	/**
  	 * Contacts drawn as checked; updateSelectedValues swaps in the caller's list by reference.
  	 */
  	private ArrayList<ContactEntry> mSelectedValues;

	public ChatGroupContactAdapter(Context context,
								   ArrayList<ContactEntry> values, ArrayList<ContactEntry> mSelectedValues) {
		// getID resolves the row layout by name at run time.
		super(context,getID("layout", "group_contact_entry"), values);
		this.mSelectedValues = mSelectedValues;
		this.context = context;
		mFilteredValues = new ArrayList<ContactEntry>(values);
	}


	public void updateSelectedValues(ArrayList<ContactEntry> selectedValues){
		this.mSelectedValues = selectedValues;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final ContactEntry item = getItem(position);
		// reuse views
		ViewHolder viewHolder;
		// A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
		// inflated and its views are cached in a new holder.
		if (rowView != null && rowView.getTag() != null) {
			viewHolder = (ViewHolder) rowView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(getID("layout", "group_contact_entry"),
					parent, false);
			// configure view holder
			viewHolder = new ViewHolder();

			viewHolder.contact_name = (TextView) rowView
					.findViewById(getID("id", "contact_name"));
			viewHolder.contact_lastname = (TextView) rowView
					.findViewById(getID("id", "contact_lastname"));
			viewHolder.contact_photo = (CircleImageView) rowView
					.findViewById(getID("id", "contact_photo"));
			viewHolder.contact_uri = (TextView) rowView
					.findViewById(getID("id", "contact_uri"));
			viewHolder.contact_checkbox = (CheckBox) rowView
					.findViewById(getID("id", "contact_checkbox"));
			viewHolder.contact_extension_text = (TextView) rowView
					.findViewById(getID("id", "contact_extension_text"));
			viewHolder.cardView = (CardView) rowView
					.findViewById(getID("id", "cardView"));
			viewHolder.contact_extension = (TextView) rowView
					.findViewById(getID("id", "contact_extension"));
			rowView.setTag(viewHolder);
		}

		// Colors and checkbox state are reset on every bind, because a recycled row may come from
		// a contact without a phone number that was greyed out below.
		viewHolder.contact_name.setTextColor(Color.BLACK);
		viewHolder.contact_lastname.setTextColor(Color.BLACK);
		viewHolder.contact_checkbox.setEnabled(true);
		viewHolder.contact_checkbox.setActivated(true);

		// fill data
		PhoneEntry phone = getItem(position).getPhoneNumber(0);
		if (phone != null)
			viewHolder.contact_extension_text.setText(phone.getPhoneNumber());
		else
			viewHolder.contact_extension_text.setText("");

		try {
			// With a phone number, the picture is keyed by "<company number>,<number>"; otherwise
			// by contact ID and display name. Picture errors are only logged, so the row still
			// renders.
			if (phone != null)
				RBBUtils.applySmallUserPicture(getContext(),viewHolder.contact_photo,viewHolder.cardView,viewHolder.contact_extension,
						RESTFulHelper.getInstance().getCentrexCompanyNumber()+","+getItem(position).getPhoneNumber(0).getPhoneNumber(),null);
			else
				RBBUtils.applyUserPictureByID(context, viewHolder.contact_photo, viewHolder
						.cardView, viewHolder.contact_extension, item.getId(),
						item.getDisplayName());
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		if(item.hasPhoneNumber()){
			// The listener reads the item again by position when tapped, and does nothing unless
			// the context is a ChatGroupActivity.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(getContext() instanceof  ChatGroupActivity){
						ChatGroupActivity act = (ChatGroupActivity) getContext();
						ContactEntry item = getItem(position);
						// The destination key is the display name, lowercased and stripped of
						// accents, passed along with the display name and the contact ID.
						if(mSelectedValues.contains(item)){
							act.removeDest(new AutoCompleteInfos(ChatGroupActivity.removeAccents(item.getDisplayName().toLowerCase()), item.getDisplayName(), item.getId(), ""));
						}else{
							act.addNewDest(new AutoCompleteInfos(ChatGroupActivity.removeAccents(item.getDisplayName().toLowerCase()), item.getDisplayName(), item.getId(), ""));

						}

					}
				}
			});
		}else{
			// contacts without a phone number can't be selected
			rowView.setOnClickListener(null);
			viewHolder.contact_checkbox.setEnabled(false);
			viewHolder.contact_checkbox.setActivated(false);
			viewHolder.contact_name.setTextColor(Color.GRAY);
			viewHolder.contact_lastname.setTextColor(Color.GRAY);
		}

		// Checked state is set on every bind, so recycled rows don't keep the previous contact's
		// mark.
		if(mSelectedValues.contains(item)){
			viewHolder.contact_checkbox.setChecked(true);
		}else{
			viewHolder.contact_checkbox.setChecked(false);

		}

		// The first word of the display name goes in the name field; everything from the first
		// space on, leading space included, goes in the last-name field. "Ana Maria Silva" gives
		// "Ana" and " Maria Silva", and a one-word name gives an empty last name.
		viewHolder.contact_name.setText(item.getDisplayName().split(" ")[0]);
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
		viewHolder.contact_name.setTypeface(typeface);
		typeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");
		viewHolder.contact_lastname.setTypeface(typeface);

		viewHolder.contact_lastname.setText(item.getDisplayName().split(" ").length > 1 ? item
				.getDisplayName().substring(
						item.getDisplayName().indexOf(" ")) : "");

		return rowView;
	}

	public String getString(String identifier) {
		int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(identifier, "string",
				LifeCycleHelper.getInstance().getAppContext().getPackageName());
		// getIdentifier returns 0 for an unknown name, which is reported as the text "Not found".
		if (resId == 0) {
			return "Not found";
		} else {
			return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
		}
	}
	/**
	 * Resolves a resource ID by name and type from the application context; 0 means no such
	 * resource.
	 */
	public static int getID(String defType,String identifier){
		return  LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(identifier, defType,
				LifeCycleHelper.getInstance().getAppContext().getPackageName());
	}

	@Override
	protected boolean keepObject(ContactEntry contact, String mask) {
		// Keeps a contact when its display name, accent-stripped and uppercased, contains the mask
		// treated the same way; e.g. mask "jose" keeps "José Silva".
		String valueText = StringUtils.stripAccents(contact.getDisplayName()).toUpperCase();
		if (valueText.contains(StringUtils.stripAccents(mask).toUpperCase())) {
			return true;
		}
		return false;
	}


	/**
	 * Caches a row's child views in the row tag, so getView skips findViewById when a row is
	 * reused.
	 */
	static class ViewHolder {
		TextView contact_name;
		TextView contact_lastname;
		CircleImageView contact_photo;
		TextView contact_uri;
		CheckBox contact_checkbox;
		TextView contact_extension_text;
		TextView contact_extension;
		CardView cardView;
	}
}
