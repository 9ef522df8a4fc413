/*
 * Preference that, once setResId names a string resource, shows that string parsed as HTML in its
 * summary each time its view is bound, with the summary's line limit raised to 300.
 */
package net.cysadex.android.util;

import android.content.Context;
import android.preference.Preference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Simple preference class to inject resource html text
 */
public class PreferenceText extends Preference {

    /**
     * -1 means no resource is chosen; onBindView then leaves whatever summary the superclass
     * bound.
     */
    private int resId = -1;
    private Context context;
    private View view;

    public PreferenceText(Context context) {
        super(context);
        this.context = context;
    }

    public PreferenceText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PreferenceText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
        TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
        if (resId != -1) {
            summaryView.setText(Html.fromHtml(context.getString(resId)));
        }
        summaryView.setMaxLines(300);
    }

    /**
     * Takes effect on the next bind only; nothing here rebinds a row that is already shown.
     */
    public void setResId(int resId) {
        this.resId = resId;
    }


}
