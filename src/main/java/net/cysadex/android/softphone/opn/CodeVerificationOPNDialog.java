/*
 * Dialog, full screen by default, that runs a four-digit number verification. When the view is
 * created, a background thread registers the number with createOPN and calls challengeOPN. A
 * success reveals the digit entry; a failure shows a timeout alert. A 60-second Timer shows the
 * same alert if the challenge does not finish first. Digits typed into the first field collect in
 * mCurrentVerifCode, and fillEditText spreads them over the four fields. Submit sends the code to
 * verifyOPN: success deletes the temporary entry and opens OPNValidatedDialog, while failure shows
 * an error and a resend button. Resend clears the code and runs createOPN and challengeOPN again.
 */
package net.cysadex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import java.util.Timer;
import java.util.TimerTask;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.R;

public class CodeVerificationOPNDialog extends AppCompatDialogFragment {

    protected AppCompatActivity mParentActivity;
    /**
     * Digits entered so far, from zero to four. Only the first field's listener changes it, and
     * fillEditText copies it into the four fields.
     */
    protected String mCurrentVerifCode = "";
    private String mOPNLabel;
    private String mOPNNumber;
    /**
     * Pending timeout; null means none. It is set on the background thread and cleared by the
     * timer task, by the challenge result handlers and by onDestroyView.
     */
    private Timer timerTimeOut = null;
    protected ProgressBar mProgressBarLoading;
    protected EditText mFirstDigitEditText;
    protected EditText mSecondDigitEditText;
    protected EditText mThirdDigitEditText;
    protected EditText mFourthDigitEditText;
    protected ImageView mCancelImageView;
    protected Button mResendCodeButton;
    protected TextView mCodeTitleTextView;
    protected Button mSubmitButton;
    protected RelativeLayout mLayoutNumber;

    public void setParentActivity(AppCompatActivity activity) {
        mParentActivity = activity;
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The number is restored here because onCreateView puts it into the title before any other
        // code runs.
        if (savedInstanceState != null) {
            mOPNLabel = savedInstanceState.getString("opn_label");
            mOPNNumber = savedInstanceState.getString("opn_number");
        }
        if (mParentActivity == null)
            mParentActivity = (AppCompatActivity) getActivity();

        // Full screen is the default only when there are no arguments. getBoolean returns false
        // for a missing key, so passing a bundle without "fullScreen" turns full screen off.
        boolean fullScreen = true;
        if (getArguments() != null)
            fullScreen = getArguments().getBoolean("fullScreen");

        if (fullScreen)
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);


        final View v = inflater.inflate(R.layout.opnverification, container, false);
        mProgressBarLoading = (ProgressBar) v.findViewById(R.id.progressBar_loading);

        mLayoutNumber = (RelativeLayout) v.findViewById(R.id.layoutNumber);

        mCodeTitleTextView = (TextView) v.findViewById(R.id.gotnumbers_title);
        // The title depends on mOPNNumber, so setOPNValues or saved state must supply it first;
        // string concatenation would print "null" otherwise.
        mCodeTitleTextView.setText(getString(R.string.opn_calling) + " " + mOPNNumber + " " + getString(R.string.opn_calling_4digits));

        mFirstDigitEditText = (EditText) v.findViewById(R.id.firstDigit);
        mSecondDigitEditText = (EditText) v.findViewById(R.id.secondDigit);
        mThirdDigitEditText = (EditText) v.findViewById(R.id.thirdDigit);
        mFourthDigitEditText = (EditText) v.findViewById(R.id.fourthDigit);


        // The digit row stays hidden, and Submit stays disabled and grey, until a successful
        // challenge reveals and enables them.
        mLayoutNumber.setVisibility(View.GONE);

        mSubmitButton = (Button) v.findViewById(R.id.button_submit);
        mSubmitButton.setEnabled(false);
        mSubmitButton.setTextColor(getActivity().getResources().getColor(R.color.grey_unvalidated));

        mFirstDigitEditText = (EditText) v.findViewById(R.id.firstDigit);

        mResendCodeButton = (Button) v.findViewById(R.id.buttonResendCode);

        mCancelImageView = (ImageView) v.findViewById(R.id.cancelVerif);


        mFirstDigitEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start,
                                      int before, int count) {
                // The listener is removed while handling the change so that fillEditText's setText
                // on this same field does not call back into it. It is re-added at the end.
                mFirstDigitEditText.removeTextChangedListener(this);

                //TODO - handle backspace + nombres complets
                if (count == 0) {
                    if (mCurrentVerifCode.length() > 1)
                        mCurrentVerifCode = mCurrentVerifCode.substring(0, mCurrentVerifCode.length() - 1);
                    else
                        mCurrentVerifCode = "";
                } else if (count == 1 && mCurrentVerifCode.length() < 4) {
                    if (mCurrentVerifCode.length() > 0)
                        mCurrentVerifCode += s.charAt(1);
                    else
                        mCurrentVerifCode = s.toString();
                }

                fillEditText();
                mFirstDigitEditText.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Only the first field has a listener, so typing must start there.
        mFirstDigitEditText.requestFocus();

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Perform action on click
                new Thread(new Runnable() {
                    public void run() {
                        final boolean verifyOPN = RESTFulHelper.getInstance().verifyOPN(mCurrentVerifCode);

                        if (verifyOPN) {
                            mParentActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // On success the temporary entry for this number is deleted,
                                    // this dialog is dismissed, and the validated dialog is shown
                                    // on the same activity.
                                    RESTFulHelper.getInstance().deleteTemporaryOPN(mOPNNumber);
                                    CodeVerificationOPNDialog.this.dismiss();
                                    OPNValidatedDialog opnValidatedDialog = new OPNValidatedDialog();
                                    opnValidatedDialog.setParentActivity(mParentActivity);
                                    opnValidatedDialog.show(mParentActivity.getSupportFragmentManager(), "CALLOPN"); // Code validated successfully

                                }
                            });

                        } else {
                            // Invalid code: show the error and offer to resend
                            mParentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCodeTitleTextView.setText(R.string.opn_entercode_error);
                                    mCodeTitleTextView.setTextColor(getResources().getColor(R.color.red, null));
                                    mResendCodeButton.setVisibility(View.VISIBLE);
                                }
                            });

                        }

                        // The keyboard is hidden after either outcome, using the root view's
                        // window token.
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }).start();

            }
        });

        mResendCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Perform action on click
                mParentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mResendCodeButton.setVisibility(View.GONE);
                        mCodeTitleTextView.setText(R.string.opn_entercode);
                        mCodeTitleTextView.setTextColor(getResources().getColor(R.color.black, null));
                        mCurrentVerifCode = "";
                        fillEditText();
                    }
                });
                // Registration and challenge are repeated in this order, as in the first attempt.
                new Thread(new Runnable() {
                    public void run() {
                        RESTFulHelper.getInstance().createOPN(mOPNNumber, mOPNLabel);
                        RESTFulHelper.getInstance().challengeOPN();
                    }
                }).start();


            }
        });


        mCancelImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Perform action on click
                dismiss();
            }
        });


        // The timeout is scheduled before createOPN and challengeOPN, so it also covers a call
        // that blocks. The null check keeps a second timer from starting while one is pending.
        new Thread(new Runnable() {
            public void run() {

                if (timerTimeOut == null) {
                    timerTimeOut = new Timer();
                    timerTimeOut.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // getActivity is null once the fragment is detached. In that
                                    // case no alert is shown, but the timer is still cancelled and
                                    // cleared below.
                                    if (getActivity() != null) {
                                        System.out.println("OPN TIMEOUT ");
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setMessage(getString(R.string.opn_challenge_timeout))
                                                        .setCancelable(false)
                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                CodeVerificationOPNDialog.this.dismiss();
                                                            }
                                                        });
                                                final AlertDialog alert = builder.create();
                                                alert.show();
                                            }
                                        });
                                    }

                                    // The timer is cancelled from inside its own task, so its
                                    // thread ends after this task returns. The local copy keeps
                                    // the cancel off a field that another thread may null at the
                                    // same moment.
                                    Timer firedTimer = timerTimeOut;
                                    if (firedTimer != null)
                                        firedTimer.cancel();
                                    timerTimeOut = null;
                                }
                            },
                            60000
                    );
                }

                RESTFulHelper.getInstance().createOPN(mOPNNumber, mOPNLabel);
                final boolean challengeOPN = RESTFulHelper.getInstance().challengeOPN();
                // On success the UI is updated on the activity's thread: the spinner is hidden,
                // the digit row shown, the timer cancelled, Submit enabled and the keyboard forced
                // open.
                if (challengeOPN) {
                    System.out.println("OPN RESULT CHALLENGED " + challengeOPN);
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                mProgressBarLoading.setVisibility(View.INVISIBLE);
                                mLayoutNumber.setVisibility(View.VISIBLE);
                                // Cancels the 60-second timeout scheduled before the challenge, so its alert does
                                // not appear after a successful challenge.
                                if (timerTimeOut != null) {
                                    try {
                                        timerTimeOut.cancel();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    timerTimeOut = null;
                                }
                                mCodeTitleTextView.setText(getString(R.string.opn_entercode));
                                mSubmitButton.setEnabled(true);
                                mSubmitButton.setTextColor(getActivity().getResources().getColor(R.color.white));
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // Forcing the keyboard and keeping it visible lets digits go
                                // straight into the focused first field.
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        });

                } else {
                    // On failure the timer is cancelled first so that its own alert does not
                    // appear later on top of this one. OK dismisses the whole verification dialog.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (timerTimeOut != null) {
                                    timerTimeOut.cancel();
                                    timerTimeOut = null;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.opn_challenge_timeout))
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                CodeVerificationOPNDialog.this.dismiss();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                }

            }
        }).start();

        return v;
    }

    /**
     * The length of the code picks how many fields get a digit; the rest are cleared. Example:
     * "52" fills the first two fields and empties the last two. Any other length leaves the fields
     * as they are. The cursor is moved to the end of the first field, which the index-1 read in
     * onTextChanged relies on.
     */
    private void fillEditText() {


        switch (mCurrentVerifCode.length()) {
            case 0:
                mFirstDigitEditText.setText("");
                mSecondDigitEditText.setText("");
                mThirdDigitEditText.setText("");
                mFourthDigitEditText.setText("");
                break;
            case 1:
                mFirstDigitEditText.setText("" + mCurrentVerifCode.charAt(0));
                mSecondDigitEditText.setText("");
                mThirdDigitEditText.setText("");
                mFourthDigitEditText.setText("");
                break;
            case 2:
                mFirstDigitEditText.setText("" + mCurrentVerifCode.charAt(0));
                mSecondDigitEditText.setText("" + mCurrentVerifCode.charAt(1));
                mThirdDigitEditText.setText("");
                mFourthDigitEditText.setText("");
                break;
            case 3:
                mFirstDigitEditText.setText("" + mCurrentVerifCode.charAt(0));
                mSecondDigitEditText.setText("" + mCurrentVerifCode.charAt(1));
                mThirdDigitEditText.setText("" + mCurrentVerifCode.charAt(2));
                mFourthDigitEditText.setText("");
                break;
            case 4:
                mFirstDigitEditText.setText("" + mCurrentVerifCode.charAt(0));
                mSecondDigitEditText.setText("" + mCurrentVerifCode.charAt(1));
                mThirdDigitEditText.setText("" + mCurrentVerifCode.charAt(2));
                mFourthDigitEditText.setText("" + mCurrentVerifCode.charAt(3));
                break;
        }

        mFirstDigitEditText.setSelection(mFirstDigitEditText.getText().length());

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog gets its content, so it is done
        // right after the dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("opn_label", mOPNLabel);
        outState.putString("opn_number", mOPNNumber);
    }

    @Override
    public void onDestroyView() {
        // Cancelling here ensures that a pending timeout cannot fire and show its alert after the
        // view is gone.
        if (timerTimeOut != null) {
            timerTimeOut.cancel();
            timerTimeOut = null;
        }
        super.onDestroyView();
    }

    /**
     * Must be called before the dialog is shown. The number is used in the title and in each
     * createOPN and deleteTemporaryOPN call, and the label in each createOPN call.
     */
    public void setOPNValues(String OPNlabel, String OPNnumber) {
        mOPNLabel = OPNlabel;
        mOPNNumber = OPNnumber;
    }
}
