/*
 * Adapts a list of audio outputs to rows of a list view: each row is inflated from the
 * audio_output_entry layout, labelled with the entry's name and given an icon chosen by its output
 * type. Layout and view ids are resolved by name through the application context held by
 * LifeCycleHelper, so that helper must be set up before the adapter is built.
 */
package net.cysadex.android.softphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.PhoneHelper;

/**
 * basic adapter to create a custom list item
 */
public class AudioOutputAdapter extends ArrayAdapter<AudioOutputEntity> {
    private final Context context;
    private final ArrayList<AudioOutputEntity> values;

    public AudioOutputAdapter(Context context, ArrayList<AudioOutputEntity> values) {
        // getID is static so it can be evaluated inside the super call, before any instance field
        // of this adapter is assigned.
        super(context, getID("layout", "audio_output_entry"), values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // position indexes the values list passed to the constructor, which is also the list
        // handed to the base ArrayAdapter, so both see the same entries.
        View rowView = inflater.inflate(getID("layout", "audio_output_entry"), parent, false);
        TextView textView = (TextView) rowView.findViewById(getID("id", "output_label"));
        textView.setText(values.get(position).getOutputName());

        // Set the icon matching the output type
        ImageView imageView = (ImageView) rowView.findViewById(getID("id", "output_image"));
        // Only bluetooth, speaker and phone types get an icon; any other type leaves the image
        // view as the layout defines it.
        if(values.get(position).getOutputType() == PhoneHelper.EAudioOuput.BLUETOOTH) {
            imageView.setImageDrawable(context.getDrawable(R.drawable.bluetooth_no_arrow));
        }
        else if(values.get(position).getOutputType() == PhoneHelper.EAudioOuput.SPEAKER) {
            imageView.setImageDrawable(context.getDrawable(R.drawable.speaker_no_arrow));
        }
        else if(values.get(position).getOutputType() == PhoneHelper.EAudioOuput.PHONE) {
            imageView.setImageDrawable(context.getDrawable(R.drawable.phone_no_arrow));
        }
        return rowView;
    }

    /**
     * Resolves a string by name against the application context rather than the adapter's context;
     * an unknown name yields the text Not found.
     */
    public String getString(String param)
    {
        int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(param, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName() );
        if(id == 0)
        {
            return "Not found";
        }
        else
        {
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
        }
    }

    public static int getID(String cls, String param)
    {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(param, cls, LifeCycleHelper.getInstance().getAppContext().getPackageName() );
    }
}
