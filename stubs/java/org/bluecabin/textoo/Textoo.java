package org.bluecabin.textoo;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Textoo (org.bluecabin.textoo:textoo, not served here), with only what the app
 * calls: Textoo.config(textView).addLinksHandler(handler).apply() makes the TextView's links
 * tappable; a tap asks each handler in turn, and opens the link unless one returns true.
 */
public class Textoo {

    private final TextView mTextView;
    private final List<LinksHandler> mHandlers = new ArrayList<LinksHandler>();

    private Textoo(TextView textView) {
        mTextView = textView;
    }

    public static Textoo config(TextView textView) {
        return new Textoo(textView);
    }

    public Textoo addLinksHandler(LinksHandler handler) {
        mHandlers.add(handler);
        return this;
    }

    public TextView apply() {
        SpannableString text = new SpannableString(mTextView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new HandledURLSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mTextView.setText(text);
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        return mTextView;
    }

    private class HandledURLSpan extends URLSpan {

        HandledURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            for (LinksHandler handler : mHandlers) {
                if (handler.onClick(widget, getURL())) {
                    return;
                }
            }
            super.onClick(widget);
        }
    }
}
