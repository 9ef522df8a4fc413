/*
 * A token-style entry field for AutoCompleteInfos, where each chosen entry is drawn as a TextView
 * inflated from contact_token that shows its _displayName.
 */
package net.cysadex.android.softphone.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import net.cysadex.android.softphone.R;

public class ContactsCompletionView extends TokenCompleteTextView<AutoCompleteInfos> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(AutoCompleteInfos autoCompleteInfos) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only to supply layout parameters; false keeps the token from being
        // attached to it.
        TextView view = (TextView) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        view.setText(autoCompleteInfos._displayName);

        return view;
    }

    @Override
    protected AutoCompleteInfos defaultObject(String completionText) {
        // Typed text is never turned into an object here; null is returned for any completionText.
        System.out.println("defaultObject");
        return null;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The back key release returns false before the superclass is reached, leaving the event
        // unconsumed here. The home key only prints a line and then goes to the superclass, as
        // every other key does.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // back key released
            return false;
        }else if (keyCode == KeyEvent.KEYCODE_HOME){
            System.out.println("WHTFFF");
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
