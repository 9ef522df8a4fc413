/*
 * A row that carries no data, only an entry type, such as an expand or reduce control. It inflates
 * the expand layout and stores its holder under its type's tag key. It binds nothing and never
 * matches a query, so ContactEntryAdapter's filtering always drops it from the results.
 */
package net.cysadex.android.softphone.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ExpandSearchModelData extends ASearchEntryModelData {

    static class ViewHolder{
        TextView expandText;
        ImageView expandImageView;
    }
    /**
     * The data is null and the raw base type is used, so no method here may read mData.
     */
    public ExpandSearchModelData(EEntryType pEntryType) {
        super(pEntryType,null);
    }

    @Override
    public View initializeViewHolder(Context pContext, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(getID("layout","search_expand_entry"), parent, false);
        ViewHolder vh= new ViewHolder();
        vh.expandText = rowView.findViewById(getID("id","expandText"));
        vh.expandImageView = rowView.findViewById(getID("id","expandImageView"));
        rowView.setTag(getEntryType().getTagKey(),vh);
        return rowView;
    }

    @Override
    public void assignValues(View convertView) {
    }

    @Override
    public boolean filter(String pCurrentFilter) {
        return false;
    }
}
