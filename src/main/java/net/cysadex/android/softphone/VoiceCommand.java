/*
 * Runs a voice-dialing screen that turns a spoken name into a call. onCreate checks that a speech
 * recognizer exists, wires the list and button listeners, loads the candidate contacts through
 * getFriendsIndex and starts listening. The recognizer's phrases come back in onActivityResult.
 * There each phrase is normalized by replaceCaracters, every ContactEntry is scored with
 * getRessemblanceValue, and the entries within 2 points of the best score are listed. A single
 * surviving match is called at once through callNumber, which either hands the number to the login
 * screen or starts the call. The score lists and the resetRessemblance flag are state shared
 * between onActivityResult and the inner ContactEntry class.
 */
package net.cysadex.android.softphone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.NotificationHelper;
import net.cysadex.android.helpers.PhoneHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.contacts.ContactsPhoneChooserDialogActivity;

public class VoiceCommand extends Activity implements TextToSpeech.OnInitListener {

	private final String TAG = "VoiceCommand";

	/**
	 * Request code that tells recognizer results apart from the text-to-speech data check, which
	 * uses MY_DATA_CHECK_CODE (0), when both arrive in onActivityResult.
	 */
	private static final int VR_REQUEST = 999;
	private ListView wordList, contactfound, contactlist;
	private int MY_DATA_CHECK_CODE = 0;
	private TextToSpeech repeatTTS;
	private Thread thSendVoice = null;
	AudioRecord record;

	/**
	 * All candidates: company-directory entries, whose IDs carry a leading "c", followed by device
	 * contacts.
	 */
	ArrayList<ContactEntry> contactList = new ArrayList<ContactEntry>();
	/**
	 * Entries that scored above zero in the latest recognition, sorted highest first; a row
	 * position in the contactfound list indexes straight into this list.
	 */
	ArrayList<ContactEntry> contactListRated = new ArrayList<ContactEntry>();
	/**
	 * The prefix of contactListRated whose scores are within 2 of the top score; its size decides
	 * whether a call is placed automatically.
	 */
	ArrayList<ContactEntry> contactFoundList = new ArrayList<ContactEntry>();
	CancellationSignal cancelSignal = null;
	/**
	 * While true, the next score computed for an entry replaces its stored score even if lower;
	 * onActivityResult keeps it true only for the first recognizer alternative.
	 */
	public boolean resetRessemblance = false;
	/**
	 * Only this many of the recognizer's alternatives (3) are scored, although listenToSpeech asks
	 * for up to 10.
	 */
	private int testNbrResult = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getID("layout", "voicecommand"));

		Button speechBtn = (Button) findViewById(getID("id", "speech_btn"));
		wordList = (ListView) findViewById(getID("id", "word_list"));
		wordList.setVisibility(View.GONE);
		contactfound = (ListView) findViewById(getID("id", "contactfound"));
		contactlist = (ListView) findViewById(getID("id", "contactlist"));

		// check for speech recognition on the device

		PackageManager packManager = getPackageManager();
		// An empty list means no installed app handles speech recognition, so the button
		// listeners, the TTS check and the first listen are all set up only when one exists.
		List<ResolveInfo> intActivities = packManager.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

		if ( intActivities.size() != 0 ) {
			// speech recognition is supported - detect user button clicks
			speechBtn.setOnClickListener( new OnClickListener() {

				@Override
				public void onClick(View v) {
					listenToSpeech();
				}
			});
			speechBtn.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					doShortCut();
					// Returning false leaves the long press unconsumed, so the framework may still
					// deliver the ordinary click afterwards and start listening.
					return false;
				}
			});
			Intent checkTTSvoiceIntent = new Intent();
			checkTTSvoiceIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			// The engine's answer comes back in onActivityResult under MY_DATA_CHECK_CODE, where
			// repeatTTS is created.
			startActivityForResult(checkTTSvoiceIntent, MY_DATA_CHECK_CODE);
		} else {
			// speech recognition not supported, output message
			Toast.makeText(this, "Oops - Speech recognition not supported!", Toast.LENGTH_LONG).show();
		}

		// set a OnItemClickListener to handle a selection-event is made
		wordList.setOnItemClickListener( new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// speak out the selected word (TextToSpeechAbility / TTS)
				String wordChosen = (String) ( (TextView) view ).getText();
				Log.v(TAG, "chosen: " + wordChosen);
				repeatTTS.speak(wordChosen, TextToSpeech.QUEUE_FLUSH, null);
				Toast.makeText(VoiceCommand.this, wordChosen, Toast.LENGTH_SHORT).show();
			}
		});
		contactfound.setOnItemClickListener( new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// call the selected contact, then speak out its name (TextToSpeechAbility / TTS)
				net.cysadex.android.softphone.contacts.ContactEntry _contact = null;
				String selectedNumber = "";

				// The row position matches contactListRated because the displayed rows are the
				// first entries of that sorted list. A "c" prefix marks a company-directory entry,
				// which is found by its ID without the prefix. Any other ID is a device contact ID
				// resolved through PhoneHelper.
				if (contactListRated.get(position)._contactID.startsWith("c")) {
					String centrexContactID = contactListRated.get(position)._contactID.substring(1);
					ArrayList<net.cysadex.android.softphone.contacts.ContactEntry> centrexContactList = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
					if (centrexContactList == null) {
						centrexContactList = new ArrayList<net.cysadex.android.softphone.contacts.ContactEntry>();
					}
					for (net.cysadex.android.softphone.contacts.ContactEntry contactEntry : centrexContactList) {
						if (contactEntry.getId().equals(centrexContactID)) {
							_contact = contactEntry;
							break;
						}
					}
				} else {
					_contact = PhoneHelper.getInstance().getContactEntryFromId(contactListRated.get(position)._contactID);
				}
				if (_contact == null) {
					Log.e(TAG, "Contact not found: " + contactListRated.get(position)._contactID);
				} else if (_contact.getPhoneNumbers().size() != 0 ){
					// With exactly one number it dials directly. With several, the chooser dialog
					// takes over and selectedNumber stays empty. With none, the user is told and
					// a device contact is opened instead.
					if ( _contact.getPhoneNumbers().size() <= 1 ){
						selectedNumber = _contact.getPhoneNumber(0).getPhoneNumber();
					}else{
						chooseNumber(_contact);
					}
				}else{
					NotificationHelper.getInstance().toastNotify(getID("string", "the_contact_does_not_have_any_phone_number_"));
					// Only device contacts have a contacts-app page to open, so the user can look
					// at a number-less contact there; directory entries get the toast alone.
					if (!contactListRated.get(position)._contactID.startsWith("c")) {
						Intent soundIntent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactListRated.get(position)._contactID));
						startActivity(soundIntent);
					}
				}
				if ( selectedNumber != null && !selectedNumber.equals("") ){
					callNumber(selectedNumber);
				}

				// drop the leading rating from the displayed text
				String[] words = ( (String) ( (TextView) view ).getText() ).split(" ", 2);
				// Rows read "<score> <display name>", as built in onActivityResult, so splitting
				// at the first space leaves the name; for example "11 Jean-Paul Martin" gives
				// "Jean-Paul Martin".
				String wordChosen = words[1];

				Log.v(TAG, "chosen: " + wordChosen);
				repeatTTS.speak(wordChosen, TextToSpeech.QUEUE_FLUSH, null);
				Toast.makeText(VoiceCommand.this, wordChosen, Toast.LENGTH_SHORT).show();
			}
		});
		contactlist.setOnItemClickListener( new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// speak out the selected word (TextToSpeechAbility / TTS)
				String wordChosen = (String) ( (TextView) view ).getText();
				Log.v(TAG, "chosen: " + wordChosen);
				repeatTTS.speak(wordChosen, TextToSpeech.QUEUE_FLUSH, null);
				Toast.makeText(VoiceCommand.this, wordChosen, Toast.LENGTH_SHORT).show();
			}
		});
		// Fills contactList before the first recognition result arrives, since scoring only walks
		// entries already in it.
		getFriendsIndex();

		ArrayList<String> wordChoiceList = new ArrayList<String>();
		wordChoiceList.add("Voice recognition");
		wordChoiceList.add("Contact matching");

		wordList.setAdapter(new ArrayAdapter<String>(this, getID("layout", "word, voiceReconition")));
		contactfound.setAdapter(new ArrayAdapter<String>(this, getID("layout", "word, contactResult")));

		if ( intActivities.size() != 0 ) {
			// Listening starts as soon as the screen opens, so no tap is needed for the first
			// attempt.
			listenToSpeech();
		}
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume called");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy called");
		if ( repeatTTS != null ) {
			// Shutting the engine down releases its connection to the TTS service; the field is
			// cleared so it is not reused.
			repeatTTS.shutdown();
			repeatTTS = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause called");
		super.onPause();
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "onStart called");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop called");
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.v(TAG, "onBackPressed called");
		finish();
	}

	/**
	 * Broadcasts a launcher request to install a home-screen shortcut that reopens this activity,
	 * with a fixed label and the app icon. The same request is also set as this activity's result.
	 */
	public void doShortCut() {
		System.out.println("doShortCut");
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(VoiceCommand.this, getID("drawable", "ic_cysadex_logo"));

		Intent intent = new Intent();
		Intent shortcutIntent = new Intent(this, VoiceCommand.class);

		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Rbb Call");
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(intent);

		setResult(RESULT_OK, intent);
	}

	private void listenToSpeech() {

		// start the speech recognition intent passing required data
		Intent listenIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		// indicate package
		listenIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());

		// message to display while listening
		listenIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a word!");

		// set speech model
		listenIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

		// specify number of results to retrieve
		listenIntent.putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, 1);
		// Confidence scores and up to 10 alternatives are requested. The result is delivered to
		// onActivityResult under VR_REQUEST.
		listenIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);

		// start listening
		startActivityForResult(listenIntent, VR_REQUEST);
	}

	/**
	 * Clearing the field ends the capture loop in openRecordVoice, which keeps reading only while
	 * this field still refers to its own thread; that thread then stops and releases the recorder
	 * itself. It is called on every activity result.
	 */
	private void closeRecordVoice() {
		thSendVoice = null;
	}

	private void openRecordVoice() {
		// The non-null check keeps a second capture thread from starting while one is running.
		if ( thSendVoice != null ) {
			return;
		}
		thSendVoice = new Thread( new Runnable() {

			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				Log.v(TAG, "Micro on");
				int AudioSampleRate = 8000;
				// At 8000 Hz, 16-bit mono, a 320-byte block holds 160 samples, which is 20 ms of
				// audio.
				byte[] buffer = new byte[320];
				try {
					Log.i(getClass().getSimpleName(), "trying to capture " + String.format("%d", buffer.length) + " bytes");
					record = new AudioRecord(AudioSource.MIC, AudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 20000);
					record.startRecording();
					while ( thSendVoice == Thread.currentThread() ) {
						int nbBytes = record.read(buffer, 0, buffer.length);
						// A short or failed read is logged and skipped, so only full blocks pass.
						if ( nbBytes != buffer.length ) {
							Log.e(TAG, "Read AudioRecord, not the right nbr of data: " + nbBytes);
							continue;
						}
						Log.e(TAG, ".");
					}
				} catch ( Exception e ) {
					Log.e(getClass().getSimpleName(), "Failed to capture audio");
				} finally {
					Log.v(TAG, "Micro off");
					if ( record != null ) {
						try {
							record.stop();
							record.release();
						} catch ( Exception e ) {
							e.printStackTrace();
						}
						record = null;
					}
					thSendVoice = null;
				}
			}
		});

		thSendVoice.setName("RecordVoice");
		thSendVoice.start();
	}

	public void getFriendsIndex() {

		// Cancels a query still running from an earlier call before starting a new one with a
		// fresh signal.
		if ( cancelSignal != null ) {
			cancelSignal.cancel();
		}
		cancelSignal = new CancellationSignal();

		Uri contacts = ContactsContract.Contacts.CONTENT_URI;

		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER };

		// Asks only for device contacts with a non-empty display name and at least one phone
		// number, sorted by name in the device locale.
		Cursor myCursor = getApplicationContext().getContentResolver().query(contacts, projection,
				"((" + ContactsContract.Contacts.DISPLAY_NAME + " " + "NOTNULL" + ") AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '" + "' ) AND ("
						+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " == 1))", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC", cancelSignal);

		String contactUri;
		String name;
		String hasPhone;

		// Cleared first so repeated calls rebuild the list instead of appending duplicates.
		contactList.clear();
		if (RESTFulHelper.getInstance().isCentrexLogin()){
			ArrayList<net.cysadex.android.softphone.contacts.ContactEntry> centrexContactList = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
			if (centrexContactList == null){
				centrexContactList = new ArrayList<net.cysadex.android.softphone.contacts.ContactEntry>();
			}
			for (net.cysadex.android.softphone.contacts.ContactEntry centerContact : centrexContactList) {
				// Directory IDs get a "c" prefix so the click handlers and onActivityResult can
				// tell them apart from device contact IDs.
				contactList.add(new ContactEntry("c"+centerContact.getId(), centerContact.getDisplayName(), true));
			}
		}
		while (myCursor.moveToNext()) {
			try {
				contactUri = myCursor.getString(0);

				name = myCursor.getString(1);

				hasPhone = myCursor.getString(2);
				// HAS_PHONE_NUMBER is read as text, and "1" means true. A row that throws is
				// skipped and the rest are kept.
				contactList.add(new ContactEntry(contactUri, name, hasPhone.equals("1") ? true : false));
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		myCursor.close();

		ArrayList<String> ContactAdapter = new ArrayList<String>();
		for ( ContactEntry cEntry : contactList ) {
			ContactAdapter.add(cEntry._displayName);
		}

		// Names are shown in the same order as contactList, directory entries first.
		contactlist.setAdapter(new ArrayAdapter<String>(this, getID("layout", "word"), ContactAdapter));
	}

	/**
	 * Normalize a name for matching: lower case, accented characters replaced by unaccented ones
	 * and some spellings simplified to a common phonetic form.
	 * 
	 * @param s
	 *            text to normalize
	 * @return the normalized text
	 */
	public String replaceCaracters(String s) {
		// The added trailing space lets rules anchored on a space, such as "st " and "ie ", also
		// match the last word; trim removes it afterwards. Rules apply in order, each to the
		// previous output. For example, "Jean-Paul " becomes "jean-pol " through "au" to "o", then
		// "jean pol" once the hyphen is replaced and the text trimmed. "Stéphanie" becomes
		// "stefani".
		String sWithSpace = s + " ";
		sWithSpace = sWithSpace
				.toLowerCase()
				.replace("st ", "saint ")
				.replace("é", "e")
				.replace("è", "e")
				.replace("ê", "e")
				.replace("î", "i")
				.replace("ï", "i")
				.replace("ä", "a")
				.replace("sh", "ch")
				.replace("à", "a")
				.replace("ç", "c").replace("'", "").replace("`", "").replace("bain", "bin").replace("dain", "din").replace("gain", "gin").replace("pain", "pin")
				.replace("vain", "vin").replace("tain", "tin").replace("aie", "e").replace("ai", "e").replace("pp", "p").replace("rr", "r").replace("ce", "se")
				.replace("ci", "si").replace("y", "i")
				.replace("huan", "one").replace("nn", "n").replace("mm", "m").replace("qua", "ca").replace("kha", "ca").replace("kah", "ca").replace("k", "c")
				.replace("que", "c").replace("gae", "ga").replace("ph", "f").replace("elle", "el").replace("ll", "l").replace("th", "t").replace("eau", "o")
				.replace("au", "o")
				.replace("ie ", "i ").replace("ah", "a")
				.replace("-", " ").trim();
		return sWithSpace;
	}

	@Override
	protected void onActivityResult(int requestCode, int res, Intent data) {
		System.out.println("onActivityResult: " + requestCode);

		// Any returning activity ends a voice capture that may be running.
		closeRecordVoice();
		// A cancelled or failed recognition only clears the recording; the previous match lists
		// stay on screen.
		if ( requestCode == VR_REQUEST && res == RESULT_OK ) {
			ArrayList<String> thresholdMatches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			float[] estimatedScore = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
			// With the flag set, the first alternative's pass overwrites every entry's stored
			// score, including with 0. After it, later alternatives can only raise a score, so
			// each entry keeps its best score over the first three alternatives.
			resetRessemblance = true;
			contactListRated.clear();
			for ( int xx = 0; xx < thresholdMatches.size() && xx < testNbrResult; xx++ ) {
				String word = thresholdMatches.get(xx);
				word = replaceCaracters(word);
				System.out.println("Check with: " + thresholdMatches.get(xx) + " => " + word);
				String[] words = word.split(" ");
				for ( ContactEntry vEntry : contactList ) {
					int rate = vEntry.getRessemblanceValue(words);
					// The contains check stops an entry matched by several alternatives from being
					// listed twice.
					if ( rate != 0 && !contactListRated.contains(vEntry) ) {
						contactListRated.add(vEntry);
					}
				}
				resetRessemblance = false;
			}

			// sort Highest rating first
			Collections.sort(contactListRated, new ContactReverseRessemblanceComparator());
			contactFoundList.clear();
			ArrayList<String> ContactAdapter = new ArrayList<String>();
			// The top score sets the cut-off: entries more than 2 below it are dropped, and the
			// sort allows stopping at the first one. With a top score of 9, entries scoring 9, 8
			// and 7 are kept and the loop stops at 6.
			int threshold = contactListRated.size() > 0 ? contactListRated.get(0)._latestRessemblance : 0;
			for ( ContactEntry vEntry : contactListRated ) {
				if ( threshold - vEntry._latestRessemblance > 2 ) {
					break;
				}
				ContactAdapter.add(vEntry._latestRessemblance + " " + vEntry._displayName);
				contactFoundList.add(vEntry);
				System.out.println("-> " + vEntry._latestRessemblance + " " + vEntry._displayName);
			}

			wordList.setAdapter(new ArrayAdapter<String>(this, getID("layout", "word"), thresholdMatches));
			contactfound.setAdapter(new ArrayAdapter<String>(this, getID("layout", "word"), ContactAdapter));

			// A call is placed without asking only when a single candidate survives the cut-off.
			// That candidate is contactListRated.get(0), because the kept entries are the start of
			// the sorted list.
			if ( contactFoundList.size() == 1 && contactFoundList.get(0)._latestRessemblance > 2 ) {
				String selectedNumber = "";
				net.cysadex.android.softphone.contacts.ContactEntry selectedContact = null;
				if (contactListRated.get(0)._contactID.startsWith("c")) {
					String centrexContactID = contactListRated.get(0)._contactID.substring(1);
					ArrayList<net.cysadex.android.softphone.contacts.ContactEntry> centrexContactList = RESTFulHelper.getInstance().getCentrexCompanyDirectory();
					if (centrexContactList == null) {
						centrexContactList = new ArrayList<net.cysadex.android.softphone.contacts.ContactEntry>();
					}
					for (net.cysadex.android.softphone.contacts.ContactEntry contactEntry : centrexContactList) {
						if (contactEntry.getId().equals(centrexContactID)) {
							selectedContact = contactEntry;
							break;
						}
					}
				} else {
					selectedContact = PhoneHelper.getInstance().getContactEntryFromId(contactListRated.get(0)._contactID);
				}
				if (selectedContact == null) {
					Log.e(TAG, "Contact not found: " + contactListRated.get(0)._contactID);
				} else if (selectedContact.getPhoneNumbers().size() != 0 ){
					if ( selectedContact.getPhoneNumbers().size() <= 1 ){
						selectedNumber = selectedContact.getPhoneNumber(0).getPhoneNumber();
					}else{
						chooseNumber(selectedContact);
					}
				}else{
					NotificationHelper.getInstance().toastNotify(getID("string", "the_contact_does_not_have_any_phone_number_"));
					if (!contactListRated.get(0)._contactID.startsWith("c")) {
						Intent soundIntent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactListRated.get(0)._contactID));
						startActivity(soundIntent);
					}
				}
				if ( selectedNumber != null && !selectedNumber.equals("") ){
					callNumber(selectedNumber);
				}
			}
		}

		// returned from TTS engine
		if ( requestCode == MY_DATA_CHECK_CODE ) {
			// The TTS engine is created whether or not the voice-data check passes, and only once;
			// onInit merely logs the status.
			if ( res == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS ) {

				// the user has the necessary data - create the TTS
				System.out.println("CHECK_VOICE_DATA_PASS");

				if ( repeatTTS == null ) {
					repeatTTS = new TextToSpeech(this, this);
				}
			}
			else {
				if ( repeatTTS == null ) {
					repeatTTS = new TextToSpeech(this, this);
				}
			}
		}
		System.out.println("onActivityResult requestCode");
		super.onActivityResult(requestCode, res, data);
	}

	/**
	 * Shows the numbers of a contact that has several. The one picked is called as a one-number
	 * contact's is; a chooser closed without a pick calls nobody.
	 */
	private void chooseNumber(net.cysadex.android.softphone.contacts.ContactEntry contact) {
		// The dialog's chosen number is read when it closes; null means nothing was picked.
		ContactsPhoneChooserDialogActivity chooser = new ContactsPhoneChooserDialogActivity(this, contact);
		chooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String number = ((ContactsPhoneChooserDialogActivity) dialog).getSelectedNumber();
				if (number != null) {
					callNumber(number);
				}
			}
		});
		chooser.show();
	}

	private void callNumber(String number) {
		// When not registered, the number is stored in LifeCycleHelper and the login activity is
		// opened with a tel: URI for it. Otherwise the call is started against the app's main
		// activity.
		if ( !SIPHelper.getInstance().isRegistered() ) {
			LifeCycleHelper.getInstance().setIntentCallNumber(number);
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("tel:" + number));
			startActivity(intent);
		}
		else {
			PhoneHelper.getInstance().preCallIntent(number, LifeCycleHelper.getInstance().getMainActivity());
		}
	}

	/**
	 * Orders by stored score, highest first, by subtracting a from b. Scores are small
	 * non-negative sums, so the subtraction cannot overflow. Objects that are not ContactEntry
	 * cause a ClassCastException from the cast.
	 */
	public class ContactReverseRessemblanceComparator implements Comparator {

		@Override
		public int compare(Object a, Object b) throws ClassCastException {
			return ( ( ContactEntry ) b )._latestRessemblance - ( ( ContactEntry ) a )._latestRessemblance;
		}
	}

	/**
	 * An inner class so it can use the activity's replaceCaracters and read resetRessemblance. It
	 * keeps the display name both as shown and as normalized words for matching.
	 */
	public class ContactEntry {

		/**
		 * Either a device contact ID or "c" followed by a company-directory ID.
		 */
		public String _contactID;
		public String _displayName;
		public String[] _displayNameSplited;
		public boolean _hasPhone;

		/**
		 * Best score for the current recognition; used for sorting, the cut-off and the displayed
		 * rating.
		 */
		public int _latestRessemblance = 0;

		public ContactEntry(String contactID, String displayName, boolean hasPhone) {
			_contactID = contactID;
			_displayName = displayName;
			String dplName = replaceCaracters(displayName);

			if ( dplName.contains(" ") ) {
				_displayNameSplited = dplName.split(" "); // this is for first name and last name
			}
			else {
				_displayNameSplited = new String[ 1 ];
				_displayNameSplited[ 0 ] = dplName;
			}

			_hasPhone = hasPhone;
		}

		/**
		 * For each spoken word, takes the longest common prefix with any name word; an exact
		 * two-letter match counts as 3. Words scoring above 2 are summed, with a bonus of 2 per
		 * counted word when more than one counts. For example, name "jean pol" and spoken "jean
		 * pol" give 4 + 3 = 7, plus 2 × 2 = 11. Spoken "jeanne", normalized to "jeane", gives 4.
		 */
		public int getRessemblanceValue(String[] vElements) {
			int ress = 0;
			int[] ressemblanceTab = new int[ vElements.length ];

			for ( int ii = 0; ii < vElements.length; ii++ ) {
				ressemblanceTab[ ii ] = 0;
				int thisRess = 0;
				for ( String strSplt : _displayNameSplited ) {
					thisRess = howManyFirstSameLetter(strSplt, vElements[ ii ]);
					// Without this, a two-letter name such as "li" could reach only 2 and would
					// never pass the above-2 test.
					if ( thisRess == 2 && strSplt.length() == 2 && vElements[ ii ].length() == 2 ) {
						thisRess = 3;
					}
					if ( thisRess > ressemblanceTab[ ii ] ) {
						ressemblanceTab[ ii ] = thisRess;
					}
				}
			}
			int cnt = 0;
			for ( int ii = 0; ii < ressemblanceTab.length; ii++ ) {
				if ( ressemblanceTab[ ii ] > 2 ) {
					ress += ressemblanceTab[ ii ];
					cnt++;
				}
			}

			// bonus when several words match
			if ( cnt > 1 ) {
				ress += ( cnt * 2 );
			}

			// Stores the score when a reset is pending or when it beats the stored one. The return
			// value is this call's score alone, which the caller uses to decide whether the entry
			// matched.
			if ( resetRessemblance || ress > _latestRessemblance ) {
				_latestRessemblance = ress;
			}
			return ress;
		}

		/**
		 * Return how many first characters are similar across two strings.
		 * 
		 * @param aString
		 *            first string
		 * @param anotherString
		 *            second string
		 * @return length of first similar characters
		 */
		private int howManyFirstSameLetter(String aString, String anotherString) {
			// Counts equal characters from the start, stopping at the first difference or at the
			// end of the shorter string. The comparison is case-sensitive, so "dupont" and
			// "dupond" give 5.
			int result = 0;
			while ( result < aString.length() && result < anotherString.length() ) {
				if ( aString.charAt(result) == anotherString.charAt(result) ) {
					result++;
				}
				else {
					break;
				}
			}
			return result;
		}
	}

	@Override
	public void onInit(int status) {
		System.out.println("onInit GO: " + status);
	}

	public String getString(String name) {
		// getIdentifier returns 0 when no resource has this name, and that case returns the text
		// "Not found".
		int id = getResources().getIdentifier(name, "string", getPackageName());
		if ( id == 0 ) {
			Log.e(TAG, "Cannot find resource String: " + name);
			return "Not found";
		}
		return getResources().getString(id);
	}

	public int getID(String group, String name) {
		// Resources are looked up by name at run time, and 0 is returned when no resource of that
		// type and name exists.
		int id = getResources().getIdentifier(name, group, getPackageName());
		return id;
	}
}
