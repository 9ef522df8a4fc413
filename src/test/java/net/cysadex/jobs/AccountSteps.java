package net.cysadex.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.concurrent.Callable;

import net.cysadex.start.AppRun;

import org.robolectric.shadows.ShadowDialog;

/** The user's steps the account jobs share: the profile, its OPN rows and the OPN dialogs. */
class AccountSteps {

    /** The main screen openProfile reached. */
    static Activity main;

    /** Logs Alice in and opens her profile the way the main screen does, by a tap on her picture. */
    static Activity openProfile(AppRun run) {
        AppRun.control("/reset");
        main = run.home(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        run.tap("contact_cardView");
        return run.next(5000);
    }

    /** The OPN row at that position of the profile's list (the last one is the entry row). */
    static View opnRow(AppRun run, int position) {
        ListView list = (ListView) run.view("listOPN");
        AppRun.idle();
        return list.getChildAt(position);
    }

    /** The message of the alert dialog shown last. */
    static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }

    static boolean waitForAlert(final String message, long timeoutMs) {
        return AppRun.waitFor(timeoutMs, new Callable<Boolean>() {
            public Boolean call() {
                return message.equals(alertMessage());
            }
        });
    }

    /** The verification dialog's view, once the server has placed the call and the digit boxes show. */
    static View codeDialog(final AppRun run, long timeoutMs) {
        final View[] found = new View[1];
        AppRun.waitFor(timeoutMs, new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : ((AppCompatActivity) run.current).getSupportFragmentManager().getFragments()) {
                    View v = f instanceof DialogFragment ? f.getView() : null;
                    if (v != null && MainSteps.find(v, "layoutNumber").getVisibility() == View.VISIBLE) {
                        found[0] = v;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Types the code digit by digit into the first box, as the keyboard does, and submits it. */
    static void submitCode(AppRun run, View dialog, String code) {
        EditText first = (EditText) MainSteps.find(dialog, "firstDigit");
        for (char c : code.toCharArray()) {
            first.append(String.valueOf(c));
            AppRun.idle();
        }
        MainSteps.find(dialog, "button_submit").performClick();
        AppRun.idle();
    }

    /** Types a number in the profile's entry row and taps its verify button, up to "call me" or "later". */
    static void verifyNewNumber(AppRun run, String number) {
        ListView list = (ListView) run.view("listOPN");
        View entry = opnRow(run, list.getChildCount() - 1);
        ((EditText) MainSteps.find(entry, "editTextPhoneNumber")).setText(number);
        AppRun.idle();
        MainSteps.find(entry, "opnButton").performClick();
        AppRun.idle();
    }

    /** Logs in and opens one of the screens the main screen's settings item lists, chosen by its label. */
    static Activity openSettings(AppRun run, String user, String password, String label) {
        AppRun.control("/reset");
        main = run.home(user, password);
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(main.getResources().getIdentifier("action_settings", "id", main.getPackageName()));
        AppRun.idle();
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (choices.getAdapter().getItem(i).toString().equals(label)) {
                choices.performItemClick(null, i, i);
            }
        }
        AppRun.idle();
        return run.next(5000);
    }

    /** Changes a setting as its editor does when the user confirms: the change listener first, then the stored value. */
    static boolean change(android.preference.Preference pref, Object value) {
        if (pref.getOnPreferenceChangeListener() != null && !pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value)) {
            return false;
        }
        if (pref instanceof android.preference.TwoStatePreference) {
            ((android.preference.TwoStatePreference) pref).setChecked((Boolean) value);
        } else if (pref instanceof android.preference.ListPreference) {
            ((android.preference.ListPreference) pref).setValue((String) value);
        } else {
            ((android.preference.EditTextPreference) pref).setText((String) value);
        }
        AppRun.idle();
        return true;
    }
}
