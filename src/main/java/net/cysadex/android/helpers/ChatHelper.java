/*
 * Builds ChatMessage objects from a set of sibling files that share one base name under the app's
 * "conversation" directory. It also decides whether a newly arrived message should raise a
 * notification, normalizes dialed numbers, and reads or rewrites chat files. In getChatMessage,
 * text, audio, a .vm properties file and fax files are probed in a fixed order, and later probes
 * can override the type chosen by earlier ones. refreshAndShowNotification first asks
 * refreshChatUIs whether an open conversation absorbed the message, then weighs that against the
 * visible pager page, mute state, call type and preferences. Access to the "chat" directory files
 * and the ".indexChat" index goes through one single-permit semaphore.
 */
package net.cysadex.android.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import android.content.Context;

import net.cysadex.android.softphone.chat.ChatMessage;
import net.cysadex.android.softphone.chat.ChatMessageType;

public class ChatHelper  {

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static ChatHelper INSTANCE = null;

	ConcurrentMap<String, ChatMessage> _mapBaseFilesnameChatMessage = new ConcurrentHashMap<String, ChatMessage>();
	/**
	 * Its keys are the ids that generateRandomNumberId treats as already taken.
	 */
	ConcurrentMap<Integer, ChatMessage> _mapIDChatMessage = new ConcurrentHashMap<Integer, ChatMessage>();
	ConcurrentMap<String, CopyOnWriteArrayList<ChatMessage>> _mapNumberChatMessage = new ConcurrentHashMap<String, CopyOnWriteArrayList<ChatMessage>>();

	private long[] vibPattern = { 0, 200, 500 };

	/**
	 * Index file in app private storage; each line starts with a numeric message id, then ':' and
	 * the rest of the entry.
	 */
	private static final String filenameIndexTimeNumber = ".indexChat";

	/**
	 * One permit, so at most one holder at a time among deleteConfigChatMessageIds, deleteFileChat
	 * and readFileChat called with bAcquire true.
	 */
	Semaphore _filesAccess = new Semaphore(1);

	private ChatHelper() {
	}

	public static ChatHelper getInstance() {
		
		if (INSTANCE == null) {
			INSTANCE = new ChatHelper();
		}

		return INSTANCE;
	}
	
	/**
	 * Draws from 0..99999 until the value is neither -1 nor a key of _mapIDChatMessage; since
	 * nextInt(100000) never returns -1, the sentinel only forces the first draw.
	 */
	private int generateRandomNumberId() {
		int randomNbr = -1;

		while (randomNbr == -1 || _mapIDChatMessage.containsKey(randomNbr)) {
			Random rand = new Random();
			randomNbr = rand.nextInt(100000);
		}
		return randomNbr;

	}
	
	/**
	 * Each probe has its own try block, so a failure reading one file does not stop the others.
	 * Each audio extension found overwrites audioFilename, so .m4a beats .mp3, which beats .wav,
	 * and an "audioFile" key in the .vm file beats all three.
	 */
	public ChatMessage getChatMessage(int id, String conversationID, Long time, String baseFilename, boolean isOld) {

		ChatMessage chatMessage = new ChatMessage(id, conversationID, time, baseFilename);

		// All per-message files live directly in filesDir/conversation, named baseFilename plus an
		// extension.
		File rootDir = new File(LifeCycleHelper.getInstance().getAppContext()
				.getFilesDir(), "conversation");

		try {
			if (new File(rootDir + File.separator + baseFilename + ".txt")
					.exists()) {

				// The whole file is decoded as UTF-8; an empty file becomes null, so the type
				// decision further down treats it as having no text.
				chatMessage.message = new String(readAllBytes(new File(rootDir
						+ File.separator + baseFilename + ".txt")), "UTF-8");
				if (chatMessage.message.equals("")) {
					chatMessage.message = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File file = new File(rootDir + File.separator + baseFilename + ".wav");
			if (file.exists()) {
				chatMessage.audioFilename =  baseFilename + ".wav";
				System.out.println(" voicemail:" +chatMessage.audioFilename + " path:" + file.getAbsoluteFile());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			File file = new File(rootDir + File.separator + baseFilename + ".mp3");
			if (file.exists()) {
				chatMessage.audioFilename =  baseFilename + ".mp3";
				System.out.println(" audioFilename:" +chatMessage.audioFilename + " path:" + file.getAbsoluteFile());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			File file = new File(rootDir + File.separator + baseFilename + ".m4a");
			if (file.exists()) {
				chatMessage.audioFilename =  baseFilename + ".m4a";
				System.out.println(" voicemail:" +chatMessage.audioFilename + " path:" + file.getAbsoluteFile());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The .vm file is a java.util.Properties file of metadata keys for this message.
		try {
			File file = new File(rootDir + File.separator + baseFilename + ".vm");
			if (file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				Properties properties = new Properties();
				properties.load(inputStream);
				inputStream.close();
				// Own number comes from the "mynumber" preference, falling back to RESTFulHelper
				// when that preference is unset.
				String myPhoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
				if (myPhoneNumber == null)
				{
					myPhoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
				}

				// VM_CIDNUM marks the message as our own if it equals the full own number, or,
				// when the own number contains "@", the part before "@" (e.g. "100@host" matches
				// "100"). Otherwise, when it contains ",", the part after the first comma is
				// compared. If none match, isFromPeer keeps its constructor value.
				if (properties.getProperty("VM_CIDNUM") != null)
				{
					if (properties.getProperty("VM_CIDNUM").equals(myPhoneNumber))
					{
						chatMessage.isFromPeer = false;
					}
					else if (myPhoneNumber.contains("@"))
					{
						if (properties.getProperty("VM_CIDNUM").equals(myPhoneNumber.split("@")[0]))
						{
							chatMessage.isFromPeer = false;
						}
					}
					else if (myPhoneNumber.contains(","))
					{
						String [] strArray = myPhoneNumber.split(",");
						if (strArray.length > 1 && properties.getProperty("VM_CIDNUM").equals(strArray[1]))
						{
							chatMessage.isFromPeer = false;
						}
					}
				}
				if (properties.getProperty("filename") != null)
					chatMessage.attachedFilename = properties.getProperty("filename");

				if (properties.getProperty("audioFile") != null)
					chatMessage.audioFilename = properties.getProperty("audioFile");
				
				// Only the presence of VM_REF matters, not its value; VOICEMAIL set here blocks
				// the "type" mapping below and the content-based typing after the .vm block.
				if (properties.getProperty("VM_REF") != null)
					chatMessage._type = net.cysadex.android.softphone.chat.ChatMessageType.VOICEMAIL;
				
				if (properties.getProperty("type") != null && properties.getProperty("type").equals("v2t"))
					chatMessage.isV2T = true;
				
				if (properties.getProperty("VM_CIDNAME") != null)
					chatMessage.fromName = properties.getProperty("VM_CIDNAME");
				
				if (properties.getProperty("senderror") != null)
					chatMessage.senderror = properties.getProperty("senderror");
				
				// "type" only applies when VM_REF did not already make this a VOICEMAIL: "CALL"
				// gives CALL and "v2t" gives AUDIO_TEXT.
				if (properties.getProperty("type") != null && chatMessage._type != ChatMessageType.VOICEMAIL)
				{
					if (properties.getProperty("type").equals("CALL"))
					{
						chatMessage._type = ChatMessageType.CALL;
					}
					else if (properties.getProperty("type").equals("v2t"))
					{
						chatMessage._type = ChatMessageType.AUDIO_TEXT;
					}
				}
				
				if (properties.getProperty("CALL_TYPE") != null)
					chatMessage.callLogType = properties.getProperty("CALL_TYPE");
				
				// "duration" takes precedence over VM_DUR. A non-numeric value throws
				// NumberFormatException, which the outer catch logs, so FAX_PAGES is not read in
				// that case.
				if (properties.getProperty("duration") != null)
				{
					chatMessage.durationSec = Integer.valueOf(properties.getProperty("duration"));
					System.out.println(" durationSec:" + chatMessage.durationSec);
				}
				else
				{
					if (properties.getProperty("VM_DUR") != null)
					{
						chatMessage.durationSec = Integer.valueOf(properties.getProperty("VM_DUR"));
						System.out.println(" VM_DUR:" + chatMessage.durationSec);  
					}
				}
				
				if (properties.getProperty("FAX_PAGES") != null)
				{
					chatMessage.nbrPages = Integer.valueOf(properties.getProperty("FAX_PAGES"));
					System.out.println(" nbrPages:" + chatMessage.nbrPages);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Content-based typing for anything not a voicemail: text plus audio gives AUDIO_TEXT,
		// text alone TEXT, audio alone AUDIO. This also overrides a CALL type read from the .vm
		// file, e.g. type=CALL plus a .txt file ends as TEXT.
		if (chatMessage._type != net.cysadex.android.softphone.chat.ChatMessageType.VOICEMAIL)
		{
			if (chatMessage.message != null && chatMessage.audioFilename != null)
				chatMessage._type = net.cysadex.android.softphone.chat.ChatMessageType.AUDIO_TEXT;
			else if (chatMessage.message != null)
				chatMessage._type = net.cysadex.android.softphone.chat.ChatMessageType.TEXT;
			else if (chatMessage.audioFilename != null)
				chatMessage._type = net.cysadex.android.softphone.chat.ChatMessageType.AUDIO;
		}
		// A non-empty attachment list forces FILE, even over VOICEMAIL.
		if (chatMessage.attachedFilenameList.size() > 0)
			chatMessage._type = net.cysadex.android.softphone.chat.ChatMessageType.FILE;
		
		// A .tiff or .pdf file forces FAX over every earlier choice; .pdf is probed last, so when
		// both exist fax names the .pdf.
		try {
			File file = new File(rootDir + File.separator + baseFilename + ".tiff");
			if (file.exists()) {
				chatMessage._type = net.cysadex.android.softphone.chat.ChatMessageType.FAX;
				chatMessage.fax = baseFilename + ".tiff";
				System.out.println(" voicemail:" +chatMessage.audioFilename + " path:" + file.getAbsoluteFile());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			File file = new File(rootDir + File.separator + baseFilename + ".pdf");
			if (file.exists()) {
				chatMessage._type = net.cysadex.android.softphone.chat.ChatMessageType.FAX;
				chatMessage.fax = baseFilename + ".pdf";
				System.out.println(" voicemail:" +chatMessage.audioFilename + " path:" + file.getAbsoluteFile());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return chatMessage;
	}
	
	/**
	 * bSilent only suppresses plain chat and channel notifications; TRASNCRIPTION and missed-call
	 * notifications ignore it.
	 */
	public void refreshAndShowNotification(boolean bSilent, String strFromNumber, ChatMessage chatMessage) {
System.out.println("refreshAndShowNotification");
		boolean bUpdated;
		boolean bShowNotification;

		// refreshChatUIs is always called with bSilent true here, so on this path it never adds
		// the message to the model itself.
		bUpdated = refreshChatUIs(true, chatMessage, strFromNumber);

		System.out.println("refreshAndShowNotification " + bUpdated + "");

		// Notification is suppressed only when the main activity or its pager is missing, or the
		// pager shows page 0 or 1, and in addition the open conversation absorbed the message
		// (bUpdated false) or the conversation is muted. For example, page 2 with a muted
		// conversation still notifies.
		if ((LifeCycleHelper.getInstance().getMainActivity() == null
				|| LifeCycleHelper.getInstance().getMainActivity().getViewPager() == null
				|| LifeCycleHelper.getInstance().getMainActivity().getViewPager()
						.getCurrentItem() == 0
				|| LifeCycleHelper.getInstance().getMainActivity().getViewPager()
						.getCurrentItem() == 1) && (!bUpdated || (ChatModelHelper.getInstance()
				.getAUIConversation(chatMessage.conversationID) != null && ChatModelHelper
				.getInstance().getAUIConversation(chatMessage.conversationID)
				.isMuted()))) {
			bShowNotification = false;
		} else {
			bShowNotification = true;
		}

		// Among CALL messages only those with callLogType "incoming_missed" may notify; every
		// other call type is forced silent.
		if (chatMessage._type == net.cysadex.android.softphone.chat.ChatMessageType.CALL
				&& chatMessage.callLogType.equals("incoming_missed")) {
			// nothing
		} else if (chatMessage._type == net.cysadex.android.softphone.chat.ChatMessageType.CALL) {
			bShowNotification = false;
		}

		if (RESTFulHelper.getInstance().isLogedIn())
		{
			ChatModelHelper.getInstance().getAUIConversation(chatMessage.conversationID);
		}

		// Messages we sent ourselves (isFromPeer false) never notify.
		if (bShowNotification && chatMessage.isFromPeer) {
			if (chatMessage != null) {
				// TRASNCRIPTION and ordinary messages are gated by APBlockChatNotifications, calls
				// by APBlockMissedCallNotifications; both preferences default to false, meaning
				// not blocked.
				if (chatMessage._type == ChatMessageType.TRASNCRIPTION) {
					if (!PreferenceHelper.getInstance()
							.getBooleanPreference(
									"APBlockChatNotifications",
									false)) {
						NotificationHelper.getInstance().statusNewTransciptionMessage(
								chatMessage);
					}
				} else if (chatMessage._type == ChatMessageType.CALL) {
					if (!PreferenceHelper.getInstance()
							.getBooleanPreference(
									"APBlockMissedCallNotifications",
									false)) {
						NotificationHelper.getInstance().statusNotifyMissedCall(
								chatMessage);
					}
				} else if (!bSilent) {
					if (!PreferenceHelper.getInstance()
							.getBooleanPreference(
									"APBlockChatNotifications",
									false)) {
						if (chatMessage.isChannel)
						{
							NotificationHelper.getInstance().statusNewChannelMessage(chatMessage);
						}
						else
						{
							NotificationHelper.getInstance().statusNewChatMessage(chatMessage);
						}
					}
				}

			} else {
				System.out.println("No statusNewChatMessage chatMsg == null");
			}
		}

		// Timeline resync runs after the notification decision; its exceptions are only logged, so
		// the notification already posted stands.
		if (LifeCycleHelper.getInstance().getMainActivity() != null) {
			try {

				LifeCycleHelper.getInstance().getMainActivity()
						.resynchronizeTimeLines();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	

	/**
	 * Does nothing unless logged in with a live main activity; then resyncs timelines, favorites
	 * and the app, in that order.
	 */
	public void refreshTL() {
		if (RESTFulHelper.getInstance().isLogedIn()
				&& LifeCycleHelper.getInstance().getMainActivity() != null) {
			LifeCycleHelper.getInstance().getMainActivity()
					.resynchronizeTimeLines();
			LifeCycleHelper.getInstance().getMainActivity().synchronizeFavorites();
			LifeCycleHelper.getInstance().getMainActivity().refreshApp();
		}

	}
	
	
	/**
	 * Returns false only when the last chat dialog shows this same conversation and the app is in
	 * the foreground. In that case it pulls server messages and zeroes the unread count. It
	 * returns true in every other case, including exceptions. With no chat dialog and bSilent
	 * false, it hands the message to ChatModelHelper.addNewMessage, which notifies observers.
	 */
	public boolean refreshChatUIs(boolean bSilent, ChatMessage chatMessage, String numberE164) {
		boolean bUpdated;

		String conversationID = chatMessage.conversationID;
		try {
			// If we have the right conversation opened, let's refresh it.
			if (LifeCycleHelper.getInstance().getLastChatDialogActivity() == null) {
				bUpdated = true;
				if (!bSilent
						&& ChatModelHelper.getInstance().getAUIConversation(
								conversationID) == null) {
					ChatModelHelper.getInstance().addNewMessage(true,
							chatMessage);
				}
			} else if (LifeCycleHelper.getInstance().getLastChatDialogActivity()
					.getConversationID() != null
					&& LifeCycleHelper.getInstance()
							.getLastChatDialogActivity().getConversationID()
							.equals(conversationID)) {
				if (!LifeCycleHelper.getInstance().isAppBackgroundState()) {
					// The conversation is displayed in the foreground
					bUpdated = false;
					try {
						// The fetch and the unread reset each have their own try, so a failed
						// fetch still clears the count.
						ConversationHelper.getInstance().getServerChatMessages(
								conversationID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						ChatModelHelper.getInstance().getAUIConversation(
								conversationID).setNewMessagesCount(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					bUpdated = true;
				}
			} else {
				bUpdated = true;
			}
		} catch (Exception e) {
			bUpdated = true;
			e.printStackTrace();
		}
		return bUpdated;
	}
	
	/**
	 * Strips whitespace, '+', '(', ')' and '-'. The leading digit run becomes the number; after
	 * the first non-digit, the next digit run becomes the extension, ending at the following
	 * non-digit. Example: "+1 (555) 123-4567 x 89" becomes "15551234567x89", giving number
	 * "15551234567" and extension "89", and returns "15551234567,89".
	 */
	public String getCleanNumber(String number)
	{
		String strCleanNumber = number;
		
		//Remove spaces
		strCleanNumber = strCleanNumber.replaceAll("\\s+","");
		strCleanNumber = strCleanNumber.replace("+", "");
		strCleanNumber = strCleanNumber.replace("(", "");
		strCleanNumber = strCleanNumber.replace(")", "");
		strCleanNumber = strCleanNumber.replace("-", "");
		
		char[] c = strCleanNumber.toCharArray();
		boolean bCallNumber = true;
		String strNewNbr = "";
		String strExt = "";
		boolean bPreviousWasNbr = false;
		for (int i = 0; i < c.length; i++)
		{
			if (bCallNumber)
			{
				if (Character.isDigit(c[i])) 
				{
					strNewNbr += c[i];
				}
				else
				{
					bCallNumber = false;
				}
			}
			else
			{
				if (Character.isDigit(c[i]))
				{
					if (!bPreviousWasNbr)
					{
						// Once an extension digit has been seen, the next non-digit ends the scan;
						// non-digits before the extension are skipped.
						bPreviousWasNbr = true;
					}
					strExt += c[i];
				}
				else
				{
					if (bPreviousWasNbr)
					{
						break;
					}
				}
			}
		}
		
		// A 10-digit number gets a leading "1", e.g. "5551234567" becomes "15551234567".
		if (strNewNbr.length() == 10)
		{
			strNewNbr = "1" + strNewNbr;
		}
		
		// Extensions "99" and "98" are appended with no separator ("5551234567x98" becomes
		// "1555123456798"); any other non-empty extension is appended after a comma.
		if (strExt.equals("99"))
		{
			strNewNbr += strExt;
		}
		else if (strExt.equals("98"))
		{
			strNewNbr += strExt;
		}
		else if (!strExt.equals(""))
		{
			strNewNbr += "," + strExt;
		}
		// Whether or not they differ, the value returned equals strNewNbr; input with no leading
		// digit yields "".
		if (!strNewNbr.equals(strCleanNumber))
		{
			strCleanNumber = strNewNbr;
		}
		return strCleanNumber;
	}
	
	///////////////////
	//private methods//
	///////////////////

	private void deleteConfigChatMessageId(Integer idChatMessage) throws Exception {
		// Wraps the one id in a list so it goes through the same rewrite path as a batch delete.
		ArrayList<Integer> alMessageId = new ArrayList<Integer>();
		alMessageId.add(idChatMessage);
		deleteConfigChatMessageIds(alMessageId);
	}

	/**
	 * Reads the whole index under the semaphore, keeps each line whose id before the first ':' is
	 * not in the list, and rewrites the file. A line whose id is not an integer, including the
	 * single blank line of an empty file, makes Integer.valueOf throw, which propagates before the
	 * rewrite.
	 */
	private void deleteConfigChatMessageIds(ArrayList<Integer> listMessageId) throws Exception {
		try {
			System.out.println("deleteConfigChatMessageIds:" + listMessageId);

			_filesAccess.acquire();
			FileInputStream fin = LifeCycleHelper.getInstance().getAppContext().openFileInput(filenameIndexTimeNumber);

			String strContent = "";
			String strAllContent = "";

			// Read all from input
			int c;
			while ((c = fin.read()) != -1) {
				strContent += Character.toString((char) c);
			}
			fin.close();

			// Keep only the lines whose id is not in the list
			String[] strArrayOfLines = strContent.split("\n");
			for (String line : strArrayOfLines) {
				String[] strArray = line.trim().split(":", 2);
				// contains compares boxed Integers with equals, so matching is by value.
				if (!listMessageId.contains(Integer.valueOf(strArray[0]))) {
					strAllContent += line.trim() + "\n";
				} else {
					// Not Copy the line
					System.out.println("deleteTimeFromNumber " + Integer.valueOf(strArray[0])
							+ " " + strArray[1]);
				}
			}

			// A failed write is only logged; the outer finally still returns the permit.
			try {
				FileOutputStream outputStream = LifeCycleHelper.getInstance().getAppContext()
						.openFileOutput(filenameIndexTimeNumber,
								Context.MODE_PRIVATE);
				outputStream.write(strAllContent.getBytes());
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} finally {
			_filesAccess.release();
		}
	}
	
	//Remove the chat from the send chat files
	public void deleteFileChat(String strFilename) throws Exception {
		try {

			_filesAccess.acquire();

			// Deletes filesDir/chat/strFilename; File.delete returns false for a missing file and
			// that result is not checked, so nothing is thrown.
			File rootDir = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "chat");
			File file = new File(rootDir + File.separator + strFilename);
			file.delete();

		} finally {
			_filesAccess.release();
		}
	}

	/**
	 * bAcquire false exists for callers that already hold the permit: a one-permit Semaphore is
	 * not reentrant, so acquiring it again on the same thread would block forever.
	 */
	public byte[] readFileChat(String strFilename, boolean bAcquire) throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			if (bAcquire) {
				_filesAccess.acquire();
			}

			File rootDir = new File(LifeCycleHelper.getInstance().getAppContext()
					.getFilesDir(), "chat");

			File file = new File(rootDir + File.separator + strFilename);
			FileInputStream in = new FileInputStream(file);
			int c;
			byte[] buffer = new byte[2048];
			while ((c = in.read(buffer)) != -1) {
				baos.write(buffer, 0, c);
			}
			in.close();
			
		} finally {
			if (bAcquire) {
				_filesAccess.release();
			}
		}

		return baos.toByteArray();
	}

	/**
	 * Reads the file in 2048-byte chunks and closes the stream in finally; getChatMessage uses it
	 * without taking the semaphore.
	 */
	private byte[] readAllBytes(File file) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[2048];
			int c;
			while ((c = in.read(buffer)) != -1) {
				out.write(buffer, 0, c);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
	
	/**
	 * Math.random()*26 lies in [0,26), so floor plus 97 gives 97..122, the letters 'a' to 'z' (0.5
	 * gives 13+97=110, 'n'); charCount 0 returns "".
	 */
	public String generateRandomCharString(int charCount) {
		char[] chars = new char[charCount];
		char c;

		for (int i = 0; i < charCount; i++) {
			c = (char) (Math.floor(Math.random() * 26) + 97);
			chars[i] = c;
		}
		return new String(chars);
	}

}
