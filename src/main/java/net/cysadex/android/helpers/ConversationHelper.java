/*
 * Holds the app's shared conversation state as an Observable singleton. Timeline and favorites
 * lists are parsed from pipe-separated server replies and cached as serialized files. Chat
 * messages are rebuilt from file groups under conversation/<id>/ that share a base name
 * <seconds>_<own number>_<five letters>. getChatMessage turns one group (a .vm properties file
 * plus optional .txt, audio, fax and attachment files) into a ChatMessage, which is indexed by
 * base name, numeric id and conversation. Outgoing messages are written to disk, indexed, then
 * uploaded; failures are persisted and replayed by resendFailedMessages, and a one-permit
 * semaphore orders file writes against the one-time folder restore.
 */
package net.cysadex.android.helpers;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import net.cysadex.android.softphone.TimeLineEntity;
import net.cysadex.android.softphone.TimeLineEntity.EDataType;
import net.cysadex.android.softphone.TimeLineEntity.EEntityType;
import net.cysadex.android.softphone.chat.ChatMessage;
import net.cysadex.android.softphone.chat.ChatMessageType;
import net.cysadex.android.softphone.chat.FailedChatMessage;
import net.cysadex.android.softphone.chat.FailedChatMessage.EChatMessageType;
import net.cysadex.android.softphone.chat.model.UIChatMessage;
import net.cysadex.android.softphone.contacts.FavoriteEntry;
import net.cysadex.android.util.RBBUtils;

/**
 * Observers are told of a change only after setChanged, so every reload below calls it just before
 * notifyObservers. They receive no argument and must read the lists again through the getters.
 */
public class ConversationHelper extends Observable {

	/**
	 * Created lazily by getInstance, which is synchronized on the class, so concurrent first calls
	 * share one instance.
	 */
	private static ConversationHelper mInstance = null;
	/**
	 * Conversation IDs whose folder restoreConversationMessages has already loaded. Nothing in
	 * this class removes an entry, so each folder is read from disk at most once for the life of
	 * this instance.
	 */
	private volatile CopyOnWriteArrayList<String> mListConversationIDRestored = new CopyOnWriteArrayList<String>();
	private volatile ConcurrentMap<String, Properties> mMapConversationPropsByID = new ConcurrentHashMap<String, Properties>();
	/**
	 * Base name to message. When a file group is read again, this index lets the new ChatMessage
	 * take over the id of the earlier one.
	 */
	private volatile ConcurrentMap<String, ChatMessage> mMapChatMsgByBasefileName = new ConcurrentHashMap<String, ChatMessage>();
	/**
	 * Conversation ID to its message list. CopyOnWriteArrayList lets callers iterate while uploads
	 * and downloads add or remove entries, and addIfAbsent uses ChatMessage equality to skip an
	 * entry already present.
	 */
	private volatile ConcurrentMap<String, CopyOnWriteArrayList<ChatMessage>> mMapChatMsgsByConversationID = new ConcurrentHashMap<String, CopyOnWriteArrayList<ChatMessage>>();
	private volatile CopyOnWriteArrayList<String> _newMsgNumberList = new CopyOnWriteArrayList<String>();
	/**
	 * Numeric id to message. Ids come from generateRandomNumberId, and deleteCachedMessage and the
	 * failed-message replays remove entries by them.
	 */
	private ConcurrentMap<Integer, ChatMessage> mMapChatMsgByMsgID = new ConcurrentHashMap<Integer, ChatMessage>();
	/**
	 * Single permit shared by writeToFileChat, restoreConversationMessages and blocking reads. A
	 * Semaphore has no owner, so a thread that holds the permit and asks again waits forever; this
	 * is why code running inside the restore reads with blocking false.
	 */
	private Semaphore mFileLock = new Semaphore(1);
	/**
	 * Number of timeline entities with a non-zero unread count, recomputed from zero by both
	 * timeline loads.
	 */
	private int mUnreadTimeLineCount;
	/**
	 * Root folder under the app files directory, holding one subfolder per conversation ID plus
	 * the TEMP folder.
	 */
	public static final String conversationDirectory = "conversation";
	/**
	 * Conversation ID to timeline entity, filled by deserializeTimeline and by both timeline
	 * loads.
	 */
	private ConcurrentMap<String, TimeLineEntity> mMapTimeLineEntities = new ConcurrentHashMap<String, TimeLineEntity>();
	private CopyOnWriteArrayList<TimeLineEntity> mTimeLineEntities = new CopyOnWriteArrayList<TimeLineEntity>();
	/**
	 * Entities of mTimeLineEntities whose isStarred is true, rebuilt in feed order on each load.
	 */
	private CopyOnWriteArrayList<TimeLineEntity> mStarredTimeLineEntities = new CopyOnWriteArrayList<TimeLineEntity>();
	private CopyOnWriteArrayList<FavoriteEntry> mFavoritesEntries = new CopyOnWriteArrayList<FavoriteEntry>();
	/**
	 * Phone number to favorite entry, rebuilt together with mFavoritesEntries.
	 */
	private ConcurrentMap<String, FavoriteEntry> mMapFavoritesEntities = new ConcurrentHashMap<String, FavoriteEntry>();
	private int mUnreadFavoriteCount;
	/**
	 * Names of the Java-serialized cache files in the app files directory; each file holds one
	 * whole CopyOnWriteArrayList.
	 */
	private static String TIMELINE_SER = "TIMELINE_SER";
	private static String FAVORITE_SER = "FAVORITE_SER";
	private static String FAILED_CHAT_MESSAGES_SER = "FAILED_CHAT_MESSAGES_SER";
	/**
	 * Subfolder of conversation/ for one-off messages that are uploaded and never indexed in any
	 * conversation.
	 */
	private static final String TEMP_FOLDER = "TEMP";
	/**
	 * Field positions in one '|'-separated timeline feed line. parseTimeLineFeed reads the same
	 * positions by literal index, so a change to the format must update both.
	 */
	public static final int INDEX_COLUMN_CONV_ID = 0;
	public static final int INDEX_COLUMN_CONV_NAME = 1;
	public static final int INDEX_COLUMN_CONV_NUMBER = 2;
	public static final int INDEX_COLUMN_MSG_TYPE = 3;
	public static final int INDEX_COLUMN_CONV_STARED = 4;
	public static final int INDEX_COLUMN_CONV_MUTED = 5;
	public static final int INDEX_COLUMN_CONV_UNREAD_COUNT = 6;
	public static final int INDEX_COLUMN_LASTTIME_EVENT = 7;
	public static final int INDEX_COLUMN_3RD_ICON_NUMBER = 8;
	public static final int INDEX_COLUMN_2ND_ICON_NUMBER = 9;
	public static final int INDEX_COLUMN_1ST_ICON_NUMBER = 10;
	public static final int INDEX_COLUMN_LAST_OWNER_NAME_EVENT = 11;
	public static final int INDEX_COLUMN_LAST_OWNER_NUMBER_EVENT = 12;
	public static final int INDEX_COLUMN_MSG_DESC_TYPE = 13;
	public static final int INDEX_COLUMN_MSG_DESC_DATA = 14;

	/**
	 * Private, so the only instance is the one getInstance hands out.
	 */
	private ConversationHelper() {
	}

	/**
	 * Sends 'conversation gettimelinefeeds <deviceId> <vmid>' and returns the raw reply, which
	 * synchronizeTimeLineFeed can parse. A vmid preference that is not set is concatenated as the
	 * text null.
	 */
	public String getTimeLineFeed() throws Exception {
		String dataMessage = "conversation gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " "
				+ PreferenceHelper.getInstance().getStringPreference("vmid", null);
		String response = PushAppHelper.getInstance().sendToServer(dataMessage);
		return response;
	}

	/**
	 * Returns null for an ID that no load has put into the map.
	 */
	public TimeLineEntity getTimeLineEntityByID(String id) {
		return mMapTimeLineEntities.get(id);
	}

    public FavoriteEntry getFavoriteEntryByNumber(String number){
        return mMapFavoritesEntities.get(number);
    }

	/**
	 * Restores both caches from disk, then asks UserHelper for the small picture of every number
	 * the timeline shows: the conversation number for DIRECT entities, and the three icon numbers
	 * for all others. The returned drawables are discarded here, and a number that appears twice
	 * is requested twice. An exception stops the remaining requests but keeps the restored lists.
	 */
	public void loadCachedMainActivity() {
		deserializeTimeline();
        deserializeFavorites();
		try {
			List<String> listNumbers = new ArrayList<String>();
			for (TimeLineEntity entity : mTimeLineEntities) {
				if (entity.getEEntityType().equals(EEntityType.DIRECT)) {
					listNumbers.add(entity.getConversationNumber());
				} else {
					listNumbers.add(entity.getFirstIconeNumber());
					listNumbers.add(entity.getSecondIconeNumber());
					listNumbers.add(entity.getThirdIconeNumber());
				}
			}
			for (String number : listNumbers) {
				UserHelper.getInstance().getSmallPictureDrawable(number, LifeCycleHelper.getInstance().getAppContext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Replaces mFavoritesEntries with the list read from FAVORITE_SER and adds each entry to the
     * number map without clearing it first. On any failure, including a missing file (which,
     * unlike the timeline case, is logged), it returns false and leaves the list untouched.
     */
    public boolean deserializeFavorites() {
        final Context context = LifeCycleHelper.getInstance().getAppContext();
        File file = context.getFilesDir();
        try {
            FileInputStream fis = new FileInputStream(new File(file + File.separator + FAVORITE_SER));
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // Because of erasure, only the raw list type is checked here. Any other stored
                // type makes the cast throw, and the method returns false.
                mFavoritesEntries = (CopyOnWriteArrayList<FavoriteEntry>) ois.readObject();
                ois.close();
            } finally {
                // Closing in finally releases the file even when readObject throws.
                fis.close();
            }
            if (mFavoritesEntries != null) {
                for (FavoriteEntry entry : mFavoritesEntries) {
                    mMapFavoritesEntities.put(entry.getPhoneNumber(), entry);
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

	/**
	 * Swaps in a new list object, so a List obtained earlier from getTimeLineEntities keeps
	 * pointing to the old one. A missing TIMELINE_SER file returns false without logging, which is
	 * what a first run produces. Other errors are logged.
	 */
	public boolean deserializeTimeline() {
		final Context context = LifeCycleHelper.getInstance().getAppContext();
		File file = context.getFilesDir();
		try {
			FileInputStream fis = new FileInputStream(new File(file + File.separator + TIMELINE_SER));
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				mTimeLineEntities = (CopyOnWriteArrayList<TimeLineEntity>) ois.readObject();
				ois.close();
			} finally {
				fis.close();
			}
			if (mTimeLineEntities != null) {
				for (TimeLineEntity entity : mTimeLineEntities) {
					mMapTimeLineEntities.put(entity.getConversationID(), entity);
				}
			}
			return true;
		} catch (FileNotFoundException fileNotFoundException) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

    /**
     * Rewrites FAILED_CHAT_MESSAGES_SER with the whole current list, so after each add and at the
     * end of each replay the file matches memory. Returns false on any failure.
     */
    private boolean serializeFailedChatMessages() {
        final Context context = LifeCycleHelper.getInstance().getAppContext();
        File file = context.getFilesDir();
        try {
            FileOutputStream fos = new FileOutputStream(new File(file + File.separator + FAILED_CHAT_MESSAGES_SER));
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mFailedChatMessageList);
            oos.close();
            fos.close();
            return true;
        } catch (FileNotFoundException fileNotFoundException) {

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces the in-memory list with the file's content, dropping any entry that was added in
     * memory but not yet written. Both replay methods call it first so that they work from the
     * persisted set.
     */
    public boolean deserializeFailedChatMessages() {
        final Context context = LifeCycleHelper.getInstance().getAppContext();
        File file = context.getFilesDir();
        try {
            FileInputStream fis = new FileInputStream(new File(file + File.separator + FAILED_CHAT_MESSAGES_SER));
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                mFailedChatMessageList = (CopyOnWriteArrayList<FailedChatMessage>) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
            return true;
        } catch (FileNotFoundException fileNotFoundException) {

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Called only by synchronizeFavorites, after the list has been refilled.
     */
    private boolean serializeFavorites() {
        final Context context = LifeCycleHelper.getInstance().getAppContext();
        File file = context.getFilesDir();
        try {
            FileOutputStream fos = new FileOutputStream(new File(file + File.separator + FAVORITE_SER));
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(mFavoritesEntries);
            oos.close();
            fos.close();
            return true;
        } catch (FileNotFoundException fileNotFoundException) {

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

	/**
	 * Called only by synchronizeTimeLineFeed; the cached load does not rewrite the file.
	 */
	private boolean serializeTimeline() {
		final Context context = LifeCycleHelper.getInstance().getAppContext();
		File file = context.getFilesDir();
		try {
			FileOutputStream fos = new FileOutputStream(new File(file + File.separator + TIMELINE_SER));
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mTimeLineEntities);
			oos.close();
			fos.close();
			return true;
		} catch (FileNotFoundException fileNotFoundException) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Recomputes the starred list and both unread counts from the list last installed by
	 * deserializeTimeline or by a sync, then notifies observers. It does not read the disk, so
	 * calling it before loadCachedMainActivity works on whatever is in memory, possibly an empty
	 * list.
	 */
	public void loadCachedTimeLineFeed() {
		try {
			ChatModelHelper.getInstance().initWithTimeLine(mTimeLineEntities);
			mUnreadTimeLineCount = 0;
			mUnreadFavoriteCount = 0;
			mStarredTimeLineEntities.clear();
			// Example: A starred with 2 unread, B unstarred with 0 and C starred with 0 give
			// mStarredTimeLineEntities [A, C], mUnreadTimeLineCount 1 and mUnreadFavoriteCount 1.
			// The counts are of entities with unread messages, not of messages.
			for (TimeLineEntity entity : mTimeLineEntities) {
				if (entity.isStarred()) {
					mStarredTimeLineEntities.add(entity);
					if (entity.getUnreadCount() != 0) {
						mUnreadFavoriteCount++;
					}
				}
				if (entity.getUnreadCount() != 0) {
					mUnreadTimeLineCount++;
				}
				mMapTimeLineEntities.put(entity.getConversationID(), entity);
			}
			setChanged();
			notifyObservers();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes the timeline and failed-message cache files and empties the timeline and starred
	 * lists. The favorites file and lists, the entity map, the unread counts and the in-memory
	 * failed list are left as they are, and observers are not notified.
	 */
	public void clearCachedElements() {
		final Context context = LifeCycleHelper.getInstance().getAppContext();
		File file = context.getFilesDir();
		try {
			File f = new File(file + File.separator + TIMELINE_SER);
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			File f = new File(file + File.separator + FAILED_CHAT_MESSAGES_SER);
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		mTimeLineEntities.clear();
		mStarredTimeLineEntities.clear();
	}

    /**
     * Parsing runs before anything is cleared, so a reply that makes parseFavorites throw, such as
     * null, leaves the previous favorites in place. On success the list and the number map are
     * rebuilt together, written to FAVORITE_SER, and observers are notified. Because the method is
     * synchronized, two replies cannot interleave their rebuilds.
     */
    public synchronized void synchronizeFavorites(String responseData) {
        try {
            List<FavoriteEntry> entries = parseFavorites(responseData);
            mFavoritesEntries.clear();
            mMapFavoritesEntities.clear();
            mFavoritesEntries.addAll(entries);
            if (mFavoritesEntries != null) {
                for (FavoriteEntry entry : mFavoritesEntries) {
                    mMapFavoritesEntities.put(entry.getPhoneNumber(), entry);
                }
            }
            serializeFavorites();
            setChanged();
            notifyObservers();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Follows the same order as the cached load, but from a fresh server reply: parse first, hand
	 * the entities to ChatModelHelper, reset and recount, then refill mTimeLineEntities, write
	 * TIMELINE_SER and notify. Lines that failed to parse were already dropped by
	 * parseTimeLineFeed, so the new list can be shorter than the reply.
	 */
	public synchronized void synchronizeTimeLineFeed(String responseData) {
		try {
            long start = System.currentTimeMillis();
			List<TimeLineEntity> entities = parseTimeLineFeed(responseData);
			ChatModelHelper.getInstance().initWithTimeLine(entities);
			mTimeLineEntities.clear();
			mStarredTimeLineEntities.clear();
			mUnreadTimeLineCount = 0;
			mUnreadFavoriteCount = 0;
			for (TimeLineEntity entity : entities) {
				if (entity.isStarred()) {
					mStarredTimeLineEntities.add(entity);
					if (entity.getUnreadCount() != 0) {
						mUnreadFavoriteCount++;
					}
				}
				if (entity.getUnreadCount() != 0) {
					mUnreadTimeLineCount++;
				}
				mMapTimeLineEntities.put(entity.getConversationID(), entity);
			}
			// The shared list is refilled only after the loop, so a reader iterating it between
			// clear and addAll sees it empty.
			mTimeLineEntities.addAll(entities);
			serializeTimeline();
			setChanged();
			notifyObservers();
            System.out.println("Perfs synchronizeTimeLineFeed "+(System.currentTimeMillis()-start)+"ms");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized int getUnreadTimeLineCount() {
		return mUnreadTimeLineCount;
	}

	public synchronized int getUnreadFavoriteCount() {
		return 0;
	}

	/**
	 * Returns the live CopyOnWriteArrayList, not a copy. Iteration sees a snapshot and does not
	 * throw on concurrent changes, but a later deserializeTimeline points the field at a different
	 * list.
	 */
	public synchronized List<TimeLineEntity> getTimeLineEntities() {
		return mTimeLineEntities;
	}

	public synchronized List<TimeLineEntity> getStarredTimeLineEntities() {
        return mStarredTimeLineEntities;
    }

    public synchronized List<FavoriteEntry> getFavoriteContacts(){
        return mFavoritesEntries;
    }

    /**
     * A reply starting with 'empty' gives an empty list. Otherwise each line is split on '|': one
     * field gives a number with an empty second value, two fields give both, and a third is parsed
     * as the order. Example: '5551000|Home|2' yields order 2, while '5551000|Home|x' logs the
     * NumberFormatException and keeps order 0. A blank line in the middle splits to one empty
     * field and yields an entry with an empty number.
     */
    public List<FavoriteEntry> parseFavorites(String responseData) {
        List<FavoriteEntry> retour = new ArrayList<FavoriteEntry>();
        if (!responseData.startsWith("empty")) {
            String[] lines = responseData.split("\n");
            for (String line : lines) {
                try {
                    // The pipe is escaped because split takes a regular expression, in which a
                    // bare | would split between every character.
                    String[] lineSplit = line.split("\\|");
                    if (lineSplit.length == 1) {
                        retour.add(new FavoriteEntry(lineSplit[0], ""));
                    } else if (lineSplit.length == 2) {
                        retour.add(new FavoriteEntry(lineSplit[0], lineSplit[1]));
                    }else if (lineSplit.length > 2) {
                        FavoriteEntry entry=new FavoriteEntry(lineSplit[0], lineSplit[1]);
                        int order=0;
                        try{
                            order=Integer.parseInt(lineSplit[2]);
                        }catch(Exception ed){
                            ed.printStackTrace();
                        }
                        entry.setOrder(order);
                        retour.add(entry);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retour;
    }

	/**
	 * A line needs at least 13 fields (indexes 0 to 12). A shorter line, a non-numeric timestamp
	 * or unread count, or an unknown entity type throws inside the per-line try, and that line is
	 * skipped. Index 13 is read in its own try, so a missing or unknown data type is only logged.
	 * split drops trailing empty strings, so an empty last field lowers the count by one, and an
	 * empty description never reaches setDataDesc.
	 */
	public List<TimeLineEntity> parseTimeLineFeed(String responseData) {
		List<TimeLineEntity> retour = new ArrayList<TimeLineEntity>();
		if (!responseData.startsWith("empty")) {
			String[] lignes = responseData.split("\n");
			for (String line : lignes) {
				try {
					String[] lineSplit = line.split("\\|");
					TimeLineEntity entity = new TimeLineEntity();
					entity.setConversationID(lineSplit[0]);
					entity.setConversationName(lineSplit[1]);
					entity.setConversationNumber(lineSplit[2]);
					entity.setLastEventTimeStamp(Long.parseLong(lineSplit[7]));
					entity.setThirdIconeNumber(lineSplit[8]);
					entity.setSecondIconeNumber(lineSplit[9]);
					entity.setFirstIconeNumber(lineSplit[10]);
					entity.setLastEventOwnerName(lineSplit[11]);
					entity.setLastEventOwnerNumber(lineSplit[12]);
					entity.setEEntityType(EEntityType.valueOf(lineSplit[3]));
					// Only the exact upper-case words count: fields 4 and 5 holding 'STAR' and
					// 'none' make the entity starred and not muted.
					entity.setStarred(lineSplit[4].equals("STAR"));
					entity.setMuted(lineSplit[5].equals("MUTED"));
					entity.setUnreadCount(Integer.parseInt(lineSplit[6]));
                    try {
                        entity.setEDataType(EDataType.valueOf(lineSplit[13]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
					if (lineSplit.length == 15) {
						entity.setDataDesc(lineSplit[14]);
					}
					retour.add(entity);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return retour;
	}

	/**
	 * Synchronized on the class, so the check and the creation happen as one step.
	 */
	public static synchronized ConversationHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ConversationHelper();
		}
		return mInstance;
	}

    /**
     * Uploads that failed and wait for a resend. Every add is followed by
     * serializeFailedChatMessages so the list survives restarts, and both replay methods reload it
     * from that file first.
     */
    private CopyOnWriteArrayList<FailedChatMessage> mFailedChatMessageList=new CopyOnWriteArrayList<FailedChatMessage>();

	/**
	 * Loads the conversation folder from disk on the first open only, then zeroes the UI
	 * conversation's new-message count and marks it as last opened. If ChatModelHelper has no
	 * conversation for boxNumber, the reset throws and is caught, so setLastOpenedID is skipped.
	 * Nothing is rethrown despite the throws clause.
	 */
	public void openConversation(String boxNumber) throws Exception {
		try {
			System.out.println("openConversation");
			restoreConversationMessages(boxNumber);
			ChatModelHelper.getInstance().getAUIConversation(boxNumber).setNewMessagesCount(0);
			ChatModelHelper.getInstance().setLastOpenedID(boxNumber);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A msgID of 0 means the id is unknown, and it is taken from the message indexed under
	 * baseFilename, if any. Only the in-memory indexes change; files in the conversation folder
	 * stay where they are. Returns true in every case, even when nothing matched.
	 */
	public boolean deleteCachedMessage(String boxNumber, String baseFilename, int msgID) {
        if(msgID==0&&mMapChatMsgByBasefileName.containsKey(baseFilename)){
            msgID=mMapChatMsgByBasefileName.get(baseFilename).id;
        }
		// remove from dico baseFilename->ChatMessage
		mMapChatMsgByBasefileName.remove(baseFilename);
		// remove from dico id->ChatMessage
		mMapChatMsgByMsgID.remove(msgID);
		// remove from dico boxNumber->CopyOnWriteArrayList<ChatMessage>
		if (mMapChatMsgsByConversationID.get(boxNumber) != null) {
			ChatMessage foundMsg=null;
			// Keeps the last message with this base name. If none matches, remove(null) returns
			// false and the list is unchanged.
			for(ChatMessage msg:mMapChatMsgsByConversationID.get(boxNumber)){
				if(msg.baseFilesname.equals(baseFilename)){
					foundMsg=msg;
				}
			}
			mMapChatMsgsByConversationID.get(boxNumber).remove(foundMsg);
		}
		return true;
	}

    /**
     * Resends only the first persisted failed message whose id equals chatMsg.id, then returns
     * right after the UI refresh. All non-matching entries are put back in the in-memory list
     * and persisted.
     */
    public void resendFailedMessages(ChatMessage chatMsg){
        // Starts from the persisted list, so entries that exist only in memory are dropped. It
        // then empties the in-memory list so it can be rebuilt from the copy. An entry whose
        // resend fails again is added back by the upload method itself.
        deserializeFailedChatMessages();
        List<FailedChatMessage> tmpList=new ArrayList<FailedChatMessage>();
        tmpList.addAll(mFailedChatMessageList);
        mFailedChatMessageList.clear();
        for(FailedChatMessage failedMsg:tmpList){
            if(failedMsg.getIDToDelete()==chatMsg.id){
                mMapChatMsgByMsgID.remove(failedMsg.getIDToDelete());
                // remove from dico baseFilename->ChatMessage
                mMapChatMsgByBasefileName.remove(failedMsg.getBaseFileNameToDelete());
                // remove from dico boxNumber->CopyOnWriteArrayList<ChatMessage>
                ChatMessage foundMsg=null;
                // This lookup is outside the try. If the conversation has no message list, it
                // throws NullPointerException out of the method after the in-memory failed list
                // was cleared but before the file is rewritten, so the disk copy still holds every
                // entry.
                for(ChatMessage msg:mMapChatMsgsByConversationID.get(failedMsg.getConversationID())){
                    if(msg.baseFilesname.equals(failedMsg.getBaseFileNameToDelete())){
                        foundMsg=msg;
                    }
                }
                mMapChatMsgsByConversationID.get(failedMsg.getConversationID()).remove(foundMsg);
                try {

                    // Text is resent as a new message: the old file group is deleted, and
                    // saveUploadNewMessage writes the text again under a fresh base name with
                    // sendfailed=-1 in its .vm.
                    if (failedMsg.getChatMessageType() == EChatMessageType.TEXT) {
                        RBBUtils.deleteFiles(failedMsg.getConversationID(), failedMsg.getBaseFileNameToDelete());
                        saveUploadNewMessage(failedMsg.getConversationID(), failedMsg.getTextSent(), true);
                    } else if (failedMsg.getChatMessageType() == EChatMessageType.AUDIO) {
                        // Audio keeps its recording. The files are renamed from the recorder base
                        // name to a new one built as in saveUploadNewMessage, for example
                        // 1000_5551234_ plus five letters from server seconds 1000 and stored
                        // number '5551234,5559876', and are then registered and uploaded again.
                        long createdTimeUTC = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
                        String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
                        if (phoneNumber == null) {
                            phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
                        }
                        String newBaseFileName = createdTimeUTC + "_" + phoneNumber.split(",")[0] + "_" + generateRandomCharString(5);
                        RBBUtils.renameFiles(failedMsg.getConversationID(), failedMsg.getRecorderBaseFileName(), newBaseFileName);
                        saveUploadNewAudioFromMe(failedMsg.getConversationID(), newBaseFileName, failedMsg.getRecorderDurationSec(), true);
                    }else if (failedMsg.getChatMessageType() == EChatMessageType.FILE) {
                        long createdTimeUTC = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
                        String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
                        if (phoneNumber == null) {
                            phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
                        }
                        String newBaseFileName = createdTimeUTC + "_" + phoneNumber.split(",")[0] + "_" + generateRandomCharString(5);
                        RBBUtils.renameFiles(failedMsg.getConversationID(), failedMsg.getRecorderBaseFileName(), newBaseFileName);
                        retryUploadNewFileFromMe(failedMsg.getConversationID(), failedMsg.getChatMessage().attachedFilenameList.get(0),""+failedMsg.getChatMessage().attachedFileSizeList.get(0),newBaseFileName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The UI refresh runs on the calling thread: the main activity resyncs timelines,
                // the last chat screen is flagged for refresh, and the app is refreshed.
                if (LifeCycleHelper.getInstance().getMainActivity() != null && LifeCycleHelper.getInstance().getMainActivity() != null) {
                    LifeCycleHelper.getInstance().getMainActivity().synchronizeTimeLines();
                    if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                        LifeCycleHelper.getInstance().getLastChatDialogActivity().setNeedRefresh(true);
                    }
                    LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                }
                // Entries after the match are appended in their original order without being
                // examined, then the file is rewritten. An entry the resend just re-added sits
                // before them.
                mFailedChatMessageList.addAll(tmpList.subList(tmpList.indexOf(failedMsg) + 1, tmpList.size()));
                serializeFailedChatMessages();
                return;
            }else{
                mFailedChatMessageList.add(failedMsg);
            }
        }
        // Reached only when no entry matched; the rebuilt list equals the loaded one and is
        // written back.
        serializeFailedChatMessages();
    }

	/**
	 * Replays every persisted failed message, oldest base name first, pausing one second after
	 * each, so n entries take at least n seconds and would block the UI if run on the main thread.
	 * Afterwards the list holds only the entries whose resend failed again, each added by the
	 * upload method that failed.
	 */
	public void resendFailedMessages(){
        deserializeFailedChatMessages();
        List<FailedChatMessage> tmpList=new ArrayList<FailedChatMessage>();
        tmpList.addAll(mFailedChatMessageList);
        mFailedChatMessageList.clear();
        // Base names start with the creation seconds, but the comparison is on strings: '1000_…'
        // sorts before '999_…'. The order is chronological only while all timestamps have the same
        // number of digits.
        Collections.sort(tmpList, new Comparator<FailedChatMessage>() {
            @Override
            public int compare(FailedChatMessage failedChatMessage, FailedChatMessage failedChatMessage2) {
                return failedChatMessage.getBaseFileNameToDelete().compareTo(failedChatMessage2.getBaseFileNameToDelete());
            }
        });
        for(FailedChatMessage failedMsg:tmpList){
            try {
                // Index removal has its own try, so a conversation without a message list
                // (NullPointerException at the lookup) still gets its resend attempt below.
                mMapChatMsgByMsgID.remove(failedMsg.getIDToDelete());
                // remove from dico baseFilename->ChatMessage
                mMapChatMsgByBasefileName.remove(failedMsg.getBaseFileNameToDelete());
                ChatMessage foundMsg=null;
                for(ChatMessage msg:mMapChatMsgsByConversationID.get(failedMsg.getConversationID())){
                    if(msg.baseFilesname.equals(failedMsg.getBaseFileNameToDelete())){
                        foundMsg=msg;
                    }
                }
                // remove from dico boxNumber->CopyOnWriteArrayList<ChatMessage>
                mMapChatMsgsByConversationID.get(failedMsg.getConversationID()).remove(foundMsg);
                System.out.println(mMapChatMsgsByConversationID.get(failedMsg.getConversationID()).size());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {

                if (failedMsg.getChatMessageType() == EChatMessageType.TEXT) {
                    RBBUtils.deleteFiles(failedMsg.getConversationID(), failedMsg.getBaseFileNameToDelete());
                    saveUploadNewMessage(failedMsg.getConversationID(), failedMsg.getTextSent(), true);
                } else if (failedMsg.getChatMessageType() == EChatMessageType.AUDIO) {
                    long createdTimeUTC = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
                    String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
                    if (phoneNumber == null) {
                        phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
                    }
                    String newBaseFileName = createdTimeUTC + "_" + phoneNumber.split(",")[0] + "_" + generateRandomCharString(5);
                    RBBUtils.renameFiles(failedMsg.getConversationID(), failedMsg.getRecorderBaseFileName(), newBaseFileName);
                    saveUploadNewAudioFromMe(failedMsg.getConversationID(), newBaseFileName, failedMsg.getRecorderDurationSec(), true);
                }else if (failedMsg.getChatMessageType() == EChatMessageType.FILE) {
                    long createdTimeUTC = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
                    String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
                    if (phoneNumber == null) {
                        phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
                    }
                    String newBaseFileName = createdTimeUTC + "_" + phoneNumber.split(",")[0] + "_" + generateRandomCharString(5);
                    RBBUtils.renameFiles(failedMsg.getConversationID(), failedMsg.getBaseFileNameToDelete(), newBaseFileName);
                    retryUploadNewFileFromMe(failedMsg.getConversationID(), failedMsg.getChatMessage().attachedFilenameList.get(0),""+failedMsg.getChatMessage().attachedFileSizeList.get(0),newBaseFileName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The pause follows every entry, including the last one and those whose resend threw.
            SystemClock.sleep(1000);
        }
        if (LifeCycleHelper.getInstance().getMainActivity() != null && LifeCycleHelper.getInstance().getMainActivity() != null) {
            LifeCycleHelper.getInstance().getMainActivity().synchronizeTimeLines();
            if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                LifeCycleHelper.getInstance().getLastChatDialogActivity().setNeedRefresh(true);
                // refreshUI is posted to that activity's UI thread. The runnable reads the
                // activity again because LifeCycleHelper may hold a different one, or none, by the
                // time it runs.
                LifeCycleHelper.getInstance().getLastChatDialogActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                                    LifeCycleHelper.getInstance().getLastChatDialogActivity().refreshUI();
                                }
                            }
                        }
                );
            }
            if(LifeCycleHelper.getInstance().getMainActivity()!=null) {
                LifeCycleHelper.getInstance().getMainActivity().refreshApp();
            }
        }
        // Writes only the entries that resends added back during this call.
        serializeFailedChatMessages();
    }

	/**
	 * All server commands share one shape: 'conversation <verb> <deviceId> <vmid>' followed by
	 * optional arguments separated by single spaces, and the raw reply is returned unparsed.
	 * Nothing here quotes or escapes an argument. This form names no conversation.
	 */
	public String setAllRead() throws Exception {
		String dataMessage = "conversation setallread " + PhoneHelper.getInstance().getDeviceId() + " "
				+ PreferenceHelper.getInstance().getStringPreference("vmid", null);
		String response = PushAppHelper.getInstance().sendToServer(dataMessage);
		return response;
	}

	/**
	 * Adds the conversation ID as the last argument, for example 'conversation setallread D V c1'.
	 */
	public String setAllRead(String conversationID) throws Exception {
		String dataMessage = "conversation setallread " + PhoneHelper.getInstance().getDeviceId() + " "
				+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
						+ conversationID;
		String response = PushAppHelper.getInstance().sendToServer(dataMessage);
		return response;
	}

	/**
	 * The boolean is appended by string concatenation, so starring c1 sends 'conversation star D V
	 * c1 true' and unstarring ends in false.
	 */
	public String starConversation(String conversationID, boolean isStared) throws Exception {
		String dataMessage = "conversation star " + PhoneHelper.getInstance().getDeviceId() + " "
				+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + conversationID + " " + isStared;
		String response = PushAppHelper.getInstance().sendToServer(dataMessage);
		return response;
	}

	/**
	 * Same layout as starConversation, with the verb mute.
	 */
	public String muteConversation(String conversationID, boolean isMuted) throws Exception {
		String dataMessage = "conversation mute " + PhoneHelper.getInstance().getDeviceId() + " "
				+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + conversationID
				+ " " + isMuted;
		String response = PushAppHelper.getInstance().sendToServer(dataMessage);
		return response;
	}

	/**
	 * Same layout as starConversation, with the verb hide.
	 */
	public String hideConversation(String conversationID, boolean isHidden) throws Exception {
		String dataMessage = "conversation hide " + PhoneHelper.getInstance().getDeviceId() + " "
				+ PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + conversationID
				+ " " + isHidden;
		String response = PushAppHelper.getInstance().sendToServer(dataMessage);
		return response;
	}

    /**
     * Sends the peer number as the last argument and returns the server's raw reply.
     */
    public String openDirectMessage(String number) throws Exception {
        String dataMessage = "conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " "
                + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + number;
        String response = PushAppHelper.getInstance().sendToServer(dataMessage);
        return response;
    }

	/**
	 * Takes no conversation argument, only the device ID and vmid.
	 */
	public String get10LastEventCallParticipants() throws Exception {
		String dataMessage = "conversation get10LastEventCallParticipants " + PhoneHelper.getInstance().getDeviceId()
				+ " " + PreferenceHelper.getInstance().getStringPreference("vmid", null);
		String response = PushAppHelper.getInstance().sendToServer(dataMessage);
		return response;
	}

	public String getConversationIcon3Participants(String conversationID) throws Exception {
		String dataMessage = "conversation getConversationIcon3Participants " + PhoneHelper.getInstance().getDeviceId()
				+ " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " "
						+ conversationID;
		String response = PushAppHelper.getInstance().sendToServer(dataMessage);
		return response;
	}

	/**
	 * Writes the text to <base>.txt and a .vm holding type=text, the destination, the stored own
	 * number and an optional display name, indexes the message, then uploads the folder's file
	 * group. The base name uses only the part of the stored number before the first comma, while
	 * VM_CIDNUM keeps the whole value. When isTempfile is true the .vm also carries sendfailed=-1.
	 */
	public ChatMessage saveUploadNewMessage(String conversationID, String message, boolean isTempfile) throws Exception {
		long createdTimeUTC = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
		String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		// The stored preference wins when present. Otherwise the number comes from RESTFulHelper,
		// and a null from there makes the split below throw.
		if (phoneNumber == null) {
			phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
		}
		// Example: server time 1000500 ms and stored number '5551234,5559876' give 1000_5551234_
		// plus five random lowercase letters. Later code parses the seconds prefix back out of the
		// base name.
		String baseFileName = createdTimeUTC + "_" + phoneNumber.split(",")[0] + "_" + generateRandomCharString(5);
		String wavMessageFilename = baseFileName + ".txt";
		this.writeToFileChat(conversationID, wavMessageFilename, message.getBytes("UTF-8"));
		String name = RESTFulHelper.getInstance().getDisplayName();
		String numberDest = conversationID;
		// For a direct chat the destination is the peer's number; a conversation unknown to
		// ChatModelHelper falls back to the conversation ID.
		if (ChatModelHelper.getInstance().getAUIConversation(conversationID) != null && ChatModelHelper.getInstance().getAUIConversation(conversationID).isChatDirect()) {
			numberDest = ChatModelHelper.getInstance().getAUIConversation(conversationID).getChatNumber();
		}
        String tmpAsterix="";
		if (isTempfile) {
            tmpAsterix="\nsendfailed=-1\n";
			this.writeToFileChat(conversationID, baseFileName + ".vm", ("type=text" + "\n" + "VM_CIDNUMDEST=" + numberDest + "\nVM_CIDNUM=" + phoneNumber + (name != null ? "\nVM_CIDNAME="+ name : "") + tmpAsterix).getBytes("UTF-8"));
		} else {
			this.writeToFileChat(conversationID, baseFileName + ".vm", ("type=text" + "\n" + "VM_CIDNUMDEST=" + numberDest + "\nVM_CIDNUM=" + phoneNumber + (name != null ? "\nVM_CIDNAME="+ name : "") + "\n").getBytes("UTF-8"));
		}
		int id = generateRandomNumberId();
		final ChatMessage chatMessage = getChatMessage(id, conversationID, createdTimeUTC, baseFileName);
		// Creates the conversation's list on first use, before the message is added.
		if (!mMapChatMsgsByConversationID.containsKey(conversationID)) {
			mMapChatMsgsByConversationID.put(conversationID, new CopyOnWriteArrayList<ChatMessage>());
		}
		mMapChatMsgsByConversationID.get(conversationID).addIfAbsent(chatMessage);
		mMapChatMsgByMsgID.put(id, chatMessage);
        mMapChatMsgByBasefileName.put(baseFileName, chatMessage);
		// The UI conversation's last uploaded message changes only while the app is in the
		// foreground and only if ChatModelHelper knows the conversation.
		if (!LifeCycleHelper.getInstance().isAppBackgroundState()) {
			if (ChatModelHelper.getInstance().getAUIConversation(conversationID)!=null)
            {
                ChatModelHelper.getInstance().getAUIConversation(conversationID).setLastUploadedMessage(new UIChatMessage(chatMessage));
            }
		}
        // The upload runs on the calling thread after the message is already in the maps. A false
        // result leaves the message in place and adds a FailedChatMessage carrying the text, which
        // is written to disk at once.
        boolean isUploadSuccess = PushAppHelper.getInstance().uploadNewMsgFromMe(conversationID, baseFileName, conversationDirectory + File.separator + conversationID);
        if (!isUploadSuccess) {
            FailedChatMessage failedChatMessage = new FailedChatMessage(message, conversationID, baseFileName, id, chatMessage);
            mFailedChatMessageList.add(failedChatMessage);
            serializeFailedChatMessages();

        }
		return chatMessage;
	}

	/**
	 * Sends a one-off text without keeping it. The .txt and .vm go to conversation/TEMP, nothing
	 * is added to the maps or the failed list, and uploadNewMsgThenDelete receives numberDest as
	 * the conversation. There is no sendfailed line and no direct-chat lookup of the destination.
	 */
	public void uploadAndDeleteMessage(String numberDest, String message) throws Exception {
		long createdTimeUTC = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
		String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (phoneNumber == null) {
			phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
		}
		String baseFileName = createdTimeUTC + "_" + phoneNumber.split(",")[0] + "_" + generateRandomCharString(5);
		String wavMessageFilename = baseFileName + ".txt";
		this.writeToFileChat(TEMP_FOLDER, wavMessageFilename, message.getBytes("UTF-8"));
		String name = RESTFulHelper.getInstance().getDisplayName();
		this.writeToFileChat(TEMP_FOLDER, baseFileName + ".vm", ("type=text" + "\n" + "VM_CIDNUMDEST=" + numberDest + "\nVM_CIDNUM=" + phoneNumber + (name == null ? "" : "\nVM_CIDNAME=" + name) + "\n").getBytes("UTF-8"));
		PushAppHelper.getInstance().uploadNewMsgThenDelete(numberDest, baseFileName, conversationDirectory + File.separator + TEMP_FOLDER);
	}

	/**
	 * Describes again an attachment whose payload is already stored under baseFileName. Only the
	 * .vm is written, always with sendfailed=-1, and the creation seconds are read back from the
	 * name, so '1000_5551234_abcde' gives 1000. ChatModelHelper must already know boxNumber,
	 * because setLastUploadedMessage is called on its conversation without a null check.
	 */
	public ChatMessage retryUploadNewImageFromMe(String boxNumber, String fileName, String fileSize, String baseFileName)
			throws Exception {
		String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (phoneNumber == null) {
			phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
		}
		String name = RESTFulHelper.getInstance().getDisplayName();
		String message = "";
		message += "file0=" + fileName + "\n";
		message += "filesize0=" + fileSize + "\n";
		// write vm propertyfile
        String numberDest = boxNumber;
        if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null
                && ChatModelHelper.getInstance().getAUIConversation(boxNumber).isChatDirect()) {
            numberDest = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getChatNumber();
        }
		// With no display name this leaves an empty line, which Properties.load skips. No type
		// line is written, so getChatMessage classifies the message as FILE from file0.
		String tmpMessage = "VM_CIDNUMDEST=" + numberDest + "\n" + "VM_CIDNUM=" + phoneNumber + "\n" + (name != null ? "VM_CIDNAME="+ name : "") + "\n" + message+"sendfailed=-1\n";
        writeToFileChat(boxNumber, baseFileName+".vm", tmpMessage.getBytes("UTF-8"));
        long createdTimeUTC = Long.valueOf(baseFileName.split("_", 2)[0]);
		int id = generateRandomNumberId();
		final ChatMessage chatMessage = getChatMessage(id, boxNumber, createdTimeUTC, baseFileName);
		if (!mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			mMapChatMsgsByConversationID.put(boxNumber, new CopyOnWriteArrayList<ChatMessage>());
		}
		mMapChatMsgsByConversationID.get(boxNumber).addIfAbsent(chatMessage);
		mMapChatMsgByMsgID.put(id, chatMessage);
        mMapChatMsgByBasefileName.put(baseFileName, chatMessage);
		// The chat screens are refreshed before the upload starts, so the message is visible while
		// the upload is pending or failing.
		ChatHelper.getInstance().refreshChatUIs(false, chatMessage, phoneNumber);
		ChatModelHelper.getInstance().getAUIConversation(boxNumber).setLastUploadedMessage(new UIChatMessage(chatMessage));
		boolean isUploadSuccess = PushAppHelper.getInstance().uploadNewMsgFromMe(boxNumber, baseFileName, conversationDirectory + File.separator + boxNumber);
        if (!isUploadSuccess) {
            FailedChatMessage failedChatMessage = new FailedChatMessage(boxNumber, baseFileName, id, chatMessage);
            mFailedChatMessageList.add(failedChatMessage);
            serializeFailedChatMessages();
        }
		return chatMessage;
	}

    /**
     * Same flow as retryUploadNewImageFromMe, but the .vm starts with type=file and the outcome
     * goes to sendDeviceStats as 'filetransfersend transfer <size> ok' or '... error'; a failing
     * stats call is only logged. Both replay methods use this path for FILE entries, after
     * renaming the stored files to the new base name.
     */
    public ChatMessage retryUploadNewFileFromMe(String boxNumber, String fileName, String fileSize, String baseFileName)
            throws Exception {
        String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
        if (phoneNumber == null) {
            phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
        }
        String name = RESTFulHelper.getInstance().getDisplayName();
        String message = "";
        message += "file0=" + fileName + "\n";
        message += "filesize0=" + fileSize + "\n";
        // write vm propertyfile
        String numberDest = boxNumber;
        if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null
                && ChatModelHelper.getInstance().getAUIConversation(boxNumber).isChatDirect()) {
            numberDest = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getChatNumber();
        }
         String tmpMessage = "type=file\nVM_CIDNUMDEST=" + numberDest + "\n" + "VM_CIDNUM=" + phoneNumber + "\n" + (name != null ? "VM_CIDNAME="+ name : "") + "\n" + message+"sendfailed=-1\n";
        writeToFileChat(boxNumber, baseFileName+".vm", tmpMessage.getBytes("UTF-8"));
        // Long.valueOf throws NumberFormatException for a base name whose prefix is not numeric.
        // The exception reaches the caller after the .vm was already written.
        long createdTimeUTC = Long.valueOf(baseFileName.split("_", 2)[0]);
        int id = generateRandomNumberId();
        final ChatMessage chatMessage = getChatMessage(id, boxNumber, createdTimeUTC, baseFileName);
        if (!mMapChatMsgsByConversationID.containsKey(boxNumber)) {
            mMapChatMsgsByConversationID.put(boxNumber, new CopyOnWriteArrayList<ChatMessage>());
        }
        mMapChatMsgsByConversationID.get(boxNumber).addIfAbsent(chatMessage);
        mMapChatMsgByMsgID.put(id, chatMessage);
        mMapChatMsgByBasefileName.put(baseFileName, chatMessage);
        ChatHelper.getInstance().refreshChatUIs(false, chatMessage, phoneNumber);
        ChatModelHelper.getInstance().getAUIConversation(boxNumber).setLastUploadedMessage(new UIChatMessage(chatMessage));
        boolean isUploadSuccess = PushAppHelper.getInstance().uploadNewMsgFromMe(boxNumber, baseFileName, conversationDirectory + File.separator + boxNumber);
        if (!isUploadSuccess) {
            FailedChatMessage failedChatMessage = new FailedChatMessage(boxNumber, baseFileName, id, chatMessage);
            mFailedChatMessageList.add(failedChatMessage);
            serializeFailedChatMessages();
            try {
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer "+fileSize+" error");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer "+fileSize+" ok");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chatMessage;
    }

	/**
	 * Copies the picture to <base>.file0 and the thumbnail to <base>.file0_preview, then writes a
	 * type=file .vm naming the original file and its byte length. copy runs before
	 * writeToFileChat, which is what creates the folder, so the folder must already exist;
	 * otherwise createNewFile throws IOException before anything is indexed.
	 */
	public ChatMessage saveUploadNewImageFromMe(String boxNumber, File imageFile, File thumbnailToSend) throws Exception {
		String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (phoneNumber == null) {
			phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
		}
		String name = RESTFulHelper.getInstance().getDisplayName();
		long createdTimeUTC = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
		// Generate filename
		String baseFileName = createdTimeUTC + "_" + phoneNumber.split(",")[0] + "_" + generateRandomCharString(5);
		// Get the current directory
		File parentDirectory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);
		// extraire le nom de fichier
		String message = "";
		message += "file0=" + imageFile.getName() + "\n";
		File destFile = new File(parentDirectory + File.separator + baseFileName + ".file0");
		File destFileThumbnail = new File(parentDirectory + File.separator + baseFileName + ".file0_preview");
		message += "filesize0=" + imageFile.length() + "\n";
		copy(imageFile, destFile);
		copy(thumbnailToSend, destFileThumbnail);
		// write vm propertyfile
        String numberDest = boxNumber;
        if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null
                && ChatModelHelper.getInstance().getAUIConversation(boxNumber).isChatDirect()) {
            numberDest = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getChatNumber();
        }
		String tmpMessage = "type=file\nVM_CIDNUMDEST=" + numberDest + "\n" + "VM_CIDNUM=" + phoneNumber + "\n" + (name != null ? "VM_CIDNAME="+ name : "") + "\n" + message;
		writeToFileChat(boxNumber, baseFileName + ".vm", tmpMessage.getBytes("UTF-8"));
        // Parsed back from the name just built, so it equals createdTimeUTC.
        long timestamp = Long.valueOf(baseFileName.split("_", 2)[0]);
        int id = generateRandomNumberId();
        final ChatMessage chatMessage = getChatMessage(id, boxNumber, timestamp, baseFileName);
        if (!mMapChatMsgsByConversationID.containsKey(boxNumber)) {
            mMapChatMsgsByConversationID.put(boxNumber, new CopyOnWriteArrayList<ChatMessage>());
        }
        mMapChatMsgsByConversationID.get(boxNumber).addIfAbsent(chatMessage);
        mMapChatMsgByMsgID.put(id, chatMessage);
        mMapChatMsgByBasefileName.put(baseFileName, chatMessage);
        ChatHelper.getInstance().refreshChatUIs(false, chatMessage, phoneNumber);
        ChatModelHelper.getInstance().getAUIConversation(boxNumber).setLastUploadedMessage(new UIChatMessage(chatMessage));

		boolean isUploadSuccess = PushAppHelper.getInstance().uploadNewMsgFromMe(boxNumber, baseFileName, conversationDirectory + File.separator + boxNumber);
        if (!isUploadSuccess) {
            FailedChatMessage failedChatMessage = new FailedChatMessage(boxNumber, baseFileName, id, chatMessage);
            mFailedChatMessageList.add(failedChatMessage);
            serializeFailedChatMessages();
            try {
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer "+imageFile.length()+" error");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer "+imageFile.length()+" ok");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return chatMessage;
	}

	/**
	 * Numbers attachments in argument order. Two files a.pdf (300 bytes) and b.png (40 bytes)
	 * become <base>.file0 and <base>.file1 with .vm lines file0=a.pdf, filesize0=300, file1=b.png,
	 * filesize1=40, and getChatMessage reads these back until the first missing index. Only the
	 * first file's size is reported in the device stats; with no files at all, the .vm lists none
	 * and the stats step throws and is logged.
	 */
	public ChatMessage saveUploadNewFilesFromMe(String boxNumber, File... fileList) throws Exception {
		String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (phoneNumber == null) {
			phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
		}
		String name = RESTFulHelper.getInstance().getDisplayName();
		long createdTimeUTC = PushAppHelper.getInstance().currentTimeMillisServerEpochTimeUTC() / 1000;
		// Generate filename
		String baseFileName = createdTimeUTC + "_" + phoneNumber.split(",")[0] + "_" + generateRandomCharString(5);
		// Get the current directory
		File parentDirectory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);
		// extraire le nom de fichier
		String message = "";
		for (int i = 0; i < fileList.length; i++) {
			message += "file" + i + "=" + fileList[i].getName() + "\n";
			File src = new File(fileList[i].getPath());
			File destFile = new File(parentDirectory + File.separator + baseFileName + ".file" + i);
			message += "filesize" + i + "=" + src.length() + "\n";
			copy(src, destFile);
		}
		// write vm propertyfile
        String numberDest = boxNumber;
        if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null
                && ChatModelHelper.getInstance().getAUIConversation(boxNumber).isChatDirect()) {
            numberDest = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getChatNumber();
        }
		String tmpMessage = "type=file\nVM_CIDNUMDEST=" + numberDest + "\n" + "VM_CIDNUM=" + phoneNumber + "\n" + (name == null ? "" : "VM_CIDNAME="+ name) + "\n" + message;
		writeToFileChat(boxNumber, baseFileName + ".vm", tmpMessage.getBytes("UTF-8"));
		long timestamp = Long.valueOf(baseFileName.split("_", 2)[0]);
		int id = generateRandomNumberId();
		final ChatMessage chatMessage = getChatMessage(id, boxNumber, timestamp, baseFileName);
		if (!mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			mMapChatMsgsByConversationID.put(boxNumber, new CopyOnWriteArrayList<ChatMessage>());
		}
		mMapChatMsgsByConversationID.get(boxNumber).addIfAbsent(chatMessage);
		mMapChatMsgByMsgID.put(id, chatMessage);
        mMapChatMsgByBasefileName.put(baseFileName, chatMessage);
		ChatHelper.getInstance().refreshChatUIs(false, chatMessage, phoneNumber);
		ChatModelHelper.getInstance().getAUIConversation(boxNumber).setLastUploadedMessage(new UIChatMessage(chatMessage));
		boolean isUploadSuccess = PushAppHelper.getInstance().uploadNewMsgFromMe(boxNumber, baseFileName, conversationDirectory + File.separator + boxNumber);
        if (!isUploadSuccess) {
            FailedChatMessage failedChatMessage = new FailedChatMessage(boxNumber, baseFileName, id, chatMessage);
            mFailedChatMessageList.add(failedChatMessage);
            serializeFailedChatMessages();
            try {
                File src = new File(fileList[0].getPath());
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer "+src.length()+" error");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                File src = new File(fileList[0].getPath());
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransfersend transfer "+src.length()+" ok");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return chatMessage;
	}

	/**
	 * Maps the whole source read-only and hands it to the destination channel in one write call.
	 * createNewFile returns false without error when the destination exists, and both files are
	 * closed in finally blocks, the destination first.
	 */
	private void copy(File src, File dst) throws IOException {
		dst.createNewFile();
		RandomAccessFile f1 = new RandomAccessFile(src, "r");
		try {
			RandomAccessFile f2 = new RandomAccessFile(dst, "rw");
			try {
				FileChannel c1 = f1.getChannel();
				FileChannel c2 = f2.getChannel();
				MappedByteBuffer m1 = c1.map(FileChannel.MapMode.READ_ONLY, 0, src.length());
				c2.write(m1);
			} finally {
				f2.close();
			}
		} finally {
			f1.close();
		}
	}

	/**
	 * Registers and uploads a recording already stored under audioBaseFileName; only the .vm is
	 * written here. Its type is GeneratedV2T when a .txt with the same base name exists, and v2t
	 * otherwise. getChatMessage turns v2t into AUDIO_TEXT with isV2T set, while GeneratedV2T is
	 * classified by the files present. isFailed adds sendfailed=-1, and a failed upload records
	 * the base name and duration for the audio replay.
	 */
	public ChatMessage saveUploadNewAudioFromMe(String boxNumber, String audioBaseFileName, long durationAudioInSec, boolean isFailed)
			throws Exception {
		String phoneNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (phoneNumber == null) {
			phoneNumber = RESTFulHelper.getInstance().getMyPhoneNumber();
		}
		String name = RESTFulHelper.getInstance().getDisplayName();
		// Get the current directory
		File parentDirectory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), conversationDirectory + File.separator + boxNumber);

		String tmpMessage = "";
		boolean isGeneratedV2T = new File (parentDirectory + File.separator + audioBaseFileName + ".txt").exists();
        String numberDest = boxNumber;
        if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null
                && ChatModelHelper.getInstance().getAUIConversation(boxNumber).isChatDirect()) {
            numberDest = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getChatNumber();
        }
        if(isFailed){
            tmpMessage = "type=" + (isGeneratedV2T ? "GeneratedV2T" : "v2t") + "\n" + "duration=" + durationAudioInSec + "\n" + "VM_CIDNUMDEST=" + numberDest + "\n" + "VM_CIDNUM="
                    + phoneNumber + "\n" + (name == null ? "" : "VM_CIDNAME="+ name) + "\nsendfailed=-1\n";
        }else{
            tmpMessage = "type=" + (isGeneratedV2T ? "GeneratedV2T" : "v2t") + "\n" + "duration=" + durationAudioInSec + "\n" + "VM_CIDNUMDEST=" + numberDest + "\n" + "VM_CIDNUM="
                    + phoneNumber + "\n" + (name == null ? "" : "VM_CIDNAME="+ name) + "\n";
        }
		writeToFileChat(boxNumber, audioBaseFileName + ".vm", tmpMessage.getBytes("UTF-8"));
        long timestamp = Long.valueOf(audioBaseFileName.split("_", 2)[0]);
        int id = generateRandomNumberId();
        final ChatMessage chatMessage = getChatMessage(id, boxNumber, timestamp, audioBaseFileName);
        if (!mMapChatMsgsByConversationID.containsKey(boxNumber)) {
            mMapChatMsgsByConversationID.put(boxNumber, new CopyOnWriteArrayList<ChatMessage>());
        }
        mMapChatMsgsByConversationID.get(boxNumber).addIfAbsent(chatMessage);
        mMapChatMsgByMsgID.put(id, chatMessage);
        mMapChatMsgByBasefileName.put(audioBaseFileName, chatMessage);

        ChatHelper.getInstance().refreshChatUIs(false, chatMessage, phoneNumber);
		boolean isUploadSuccess = PushAppHelper.getInstance().uploadNewMsgFromMe(boxNumber, audioBaseFileName, conversationDirectory + File.separator + boxNumber);
        if (!isUploadSuccess) {
            FailedChatMessage failedChatMessage = new FailedChatMessage(audioBaseFileName, durationAudioInSec, boxNumber, audioBaseFileName, id, chatMessage);
            mFailedChatMessageList.add(failedChatMessage);
            serializeFailedChatMessages();
        }
		// Called without a null check after the upload, so the conversation must be known to
		// ChatModelHelper. Otherwise the NullPointerException reaches the caller after the message
		// is indexed and any failure is recorded.
		ChatModelHelper.getInstance().getAUIConversation(boxNumber).setLastUploadedMessage(new UIChatMessage(chatMessage));
		return chatMessage;
	}

    public ChatMessage getChatMessageFrombaseFilename(String baseFileName) {
        return mMapChatMsgByBasefileName.get(baseFileName);
    }

	/**
	 * Registers a message whose files have arrived in the conversation folder. The sender starts
	 * as the second '_' field of the base name, is replaced by VM_CIDNUM from the .vm when
	 * present, then normalized by getCleanNumber. A base name with fewer than two '_' fields or a
	 * non-numeric first field throws to the caller.
	 */
	public void newMessage(String boxNumber, String baseFilename, boolean isGetFile, boolean isOld) {
		System.out.println("newChatMsg " + baseFilename);
        // Example: '1000_5551234_abcde' gives sender '5551234' and timestamp 1000, the seconds
        // value the upload methods put into the names.
        String[] baseFilenameSplit = baseFilename.split("_");
        String fromNumber = baseFilenameSplit[1];
        Long timestampMSec  = Long.valueOf(baseFilenameSplit[0]);
        final Context context = LifeCycleHelper.getInstance().getAppContext();
        File file = context.getFilesDir();
        File folder = new File(file, ConversationHelper.conversationDirectory + File.separator + boxNumber);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File vmFile = new File(folder + File.separator + baseFilename + ".vm");
        if(vmFile.exists()) {
            try {
                FileInputStream propertiesAsInputStream = new FileInputStream(vmFile);
                Properties props = new Properties();
                InputStreamReader reader = new InputStreamReader(propertiesAsInputStream, Charset.forName("UTF-8"));
                props.load(reader);
                propertiesAsInputStream.close();
                if (props.getProperty("VM_CIDNUM") != null) {
                    fromNumber = props.getProperty("VM_CIDNUM");
                }
                if (props.getProperty("VM_CIDNUMDEST") != null) {
                    String PROP_VM_CIDNUMDEST = props.getProperty("VM_CIDNUMDEST");
                }
                if (props.getProperty("toOrig") != null) {
                    String toOrig = props.getProperty("toOrig");
                }
                if (props.getProperty("fromOrig") != null) {
                    String fromOrig = props.getProperty("fromOrig");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // An empty cleaned result keeps the raw sender. The cleaned form is what the own-number
        // check and the stored fromNumber use.
        String cleanNumber=getCleanNumber(fromNumber);
        if(!cleanNumber.equals("")){
            fromNumber=cleanNumber;
        }
        boolean isMyNumber=false;
        if (fromNumber!=null&&RESTFulHelper.getInstance().isOneOfMyNumber(fromNumber)) {
            isMyNumber=true;
        }
        // A new message is built from the files. If the base name is already indexed, its id is
        // carried over and the old object is removed from the conversation list, so the list holds
        // one entry per base name.
        final ChatMessage chatMessage = getChatMessage(generateRandomNumberId(), boxNumber, timestampMSec, baseFilename);
        chatMessage.fromNumber = fromNumber;
        if(mMapChatMsgByBasefileName.containsKey(baseFilename)){
            ChatMessage tmpMsg=mMapChatMsgByBasefileName.get(baseFilename);
            chatMessage.id=tmpMsg.id;
            try {
                // Throws NullPointerException when the conversation has no list yet; the catch
                // lets registration continue.
                mMapChatMsgsByConversationID.get(boxNumber).remove(tmpMsg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        System.out.println("Restore id:" + chatMessage.id + " boxNumber:" + boxNumber + " timestamp:" + timestampMSec+" baseFilename:"+baseFilename);
		if (!mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			mMapChatMsgsByConversationID.put(boxNumber, new CopyOnWriteArrayList<ChatMessage>());
		}
        mMapChatMsgsByConversationID.get(boxNumber).addIfAbsent(chatMessage);
        mMapChatMsgByBasefileName.put(baseFilename, chatMessage);
        // A notification is considered only for a message not from one of the user's own numbers,
        // in a conversation that ChatModelHelper does not know or has not muted. It is then shown
        // only when channelinfo or conversationinfo contains 'newmsg'.
        boolean showNotif = !isMyNumber &&(ChatModelHelper.getInstance().getAUIConversation(boxNumber)==null || !ChatModelHelper.getInstance().getAUIConversation(boxNumber).isMuted());
        chatMessage.isGetFile=isGetFile;
        chatMessage.isOld=isOld;
        ChatModelHelper.getInstance().addNewMessage(true, chatMessage);
        if (showNotif && !isMyNumber) {
            if (chatMessage != null && chatMessage.channelInfo != null && chatMessage.channelInfo.contains("newmsg")) {
                NotificationHelper.getInstance().statusNewChannelMessage(chatMessage);
            }
        } else {
            System.out.println("No statusNewChatMessage");
        }
	}
    /**
     * Delegates with isForDownload set to true.
     */
    public ChatMessage getChatMessage(int id, String boxNumber, Long timestampMSec, String baseFilename) {
        return getChatMessage(id,boxNumber,timestampMSec,baseFilename,true);
    }

	/**
	 * Builds a ChatMessage only from the files conversation/<boxNumber>/<baseFilename>.<ext>,
	 * without touching the maps. Reads pass blocking false, so this can run inside
	 * restoreConversationMessages while that method holds mFileLock. Each failed probe is logged
	 * and the others still run, so a damaged .vm still yields a message with its text, audio and
	 * fax fields.
	 */
	public ChatMessage getChatMessage(int id, String boxNumber, Long timestampMSec, String baseFilename, boolean isForDownload) {

		ChatMessage tmpChatMessage = new ChatMessage(id, boxNumber, timestampMSec, baseFilename);
		// Channel status comes from ChatModelHelper at build time, not from the files.
		if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null && ChatModelHelper.getInstance().getAUIConversation(boxNumber).isChannel()) {
			tmpChatMessage.isChannel = true;
		}
		final Context context = LifeCycleHelper.getInstance().getAppContext();
		File file = context.getFilesDir();
		File folder = new File(file, ConversationHelper.conversationDirectory + File.separator + boxNumber);

		try {
			// ouvrir le fichier Text
			File fileWav = new File(folder + File.separator + baseFilename + ".txt");
			// An empty .txt is stored as null so the type inference below treats it as no text.
			if (fileWav.exists()) {
				if (tmpChatMessage._type == ChatMessageType.VOICEMAIL) {
					tmpChatMessage.message = new String(readFileChat(fileWav, false), "UTF-8");
					if (tmpChatMessage.message.equals("")) {
						tmpChatMessage.message = null;
					}
				} else {
					tmpChatMessage.message = new String(readFileChat(fileWav, false), "UTF-8");
					if (tmpChatMessage.message.equals("")) {
						tmpChatMessage.message = null;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// ouvrir le fichier wav
		File fileWav = new File(folder + File.separator + baseFilename + ".wav");
		// Audio probes run wav, then mp3, then m4a, each overwriting the last, so m4a wins over
		// mp3 and mp3 over wav. An audioFile property in the .vm overrides all three.
		if (fileWav.exists()) {
			try {
				tmpChatMessage.audioFilename = (baseFilename + ".wav");
				System.out.println(" voicemail:" + tmpChatMessage.audioFilename + " path:" + fileWav.getAbsoluteFile());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// ou le fichier mp3
		File fileMP3 = new File(folder + File.separator + baseFilename + ".mp3");
		if (fileMP3.exists()) {
			try {
				tmpChatMessage.audioFilename = (baseFilename + ".mp3");
				System.out.println(" audioFilename:" + tmpChatMessage.audioFilename + " path:" + fileMP3.getAbsoluteFile());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// ou le m4a
		File fileM4A = new File(folder + File.separator + baseFilename + ".m4a");
		if (fileM4A.exists()) {
			try {
				tmpChatMessage.audioFilename = (baseFilename + ".m4a");
				System.out.println(" voicemail:" + tmpChatMessage.audioFilename + " path:" + fileM4A.getAbsoluteFile());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// ouvrir le fichier VM
		File f = new File(folder + File.separator + baseFilename + ".vm");
		if (f.exists()) {
			try {
				FileInputStream propertiesAsInputStream = new FileInputStream(f);
				Properties props = new Properties();
				InputStreamReader reader = new InputStreamReader(propertiesAsInputStream, Charset.forName("UTF-8"));
				props.load(reader);
				propertiesAsInputStream.close();
				// From here the .vm properties fill the fields. A numeric property that does not
				// parse (duration, VM_DUR, FAX_PAGES) throws out of this block, so the properties
				// read after it keep their defaults.
				if (props.getProperty("VM_CIDNUM") != null) {
					tmpChatMessage.fromNumber = props.getProperty("VM_CIDNUM");

				}

				if (props.getProperty("toOrig") != null) {
					tmpChatMessage.toOrig = props.getProperty("toOrig");
				}

				if (props.getProperty("fromOrig") != null) {
					tmpChatMessage.fromOrig = props.getProperty("fromOrig");
				}
                // isDeleted is true only for 'true' in any letter case; a deletedTime that does
                // not parse becomes 0.
                if (props.getProperty("isDeleted") != null) {
                    boolean isDeleted = false;
                    String isDeletedStr=props.getProperty("isDeleted");
                    try{
                        isDeleted=Boolean.parseBoolean(isDeletedStr);
                    }catch(Exception ex){
                    }
                    tmpChatMessage.isDeleted=isDeleted;
                }
                if (props.getProperty("deletedTime") != null) {
                    Long deltedTime = 0L;
                    String isDeltedTimeStr = props.getProperty("deletedTime");
                    try {
                        deltedTime = Long.parseLong(isDeltedTimeStr);
                    } catch (Exception ex) {
                    }
                    tmpChatMessage.deletedTimeStamp = deltedTime;
                }

				// isFromPeer is false when VM_CIDNUM is absent, so a message with no sender counts
				// as the user's own.
				if (tmpChatMessage.fromNumber != null) {
					tmpChatMessage.isFromPeer = !RESTFulHelper.getInstance().isOneOfMyNumber(tmpChatMessage.fromNumber);
				} else {
					tmpChatMessage.isFromPeer = false;
				}
				// Name precedence: a non-empty VM_CIDNAME first. For a peer whose name is still
				// null, the contact name looked up by number, or else the number itself. For the
				// user, the RESTFulHelper display name, or else VM_CIDNUM.
				if (props.getProperty("VM_CIDNAME") != null
						&& !props.getProperty("VM_CIDNAME").isEmpty()) {
					tmpChatMessage.fromName = props.getProperty("VM_CIDNAME");
				} else if (tmpChatMessage.isFromPeer) {
					if (tmpChatMessage.fromName == null) {
						String phoneNumber = props.getProperty("VM_CIDNUM");
						String lookupdisplayName = PhoneHelper.getInstance().lookUpDisplayNameByNumber(phoneNumber);
						if (lookupdisplayName != null) {
							tmpChatMessage.fromName = lookupdisplayName;
						} else {
							tmpChatMessage.fromName = phoneNumber;
						}
					}
				} else {
					if (RESTFulHelper.getInstance().getDisplayName() != null) {
						tmpChatMessage.fromName = RESTFulHelper.getInstance().getDisplayName();
					} else {
						tmpChatMessage.fromName = props.getProperty("VM_CIDNUM");
					}
				}
				if (props.getProperty("file") != null) {
					tmpChatMessage.attachedFilename = (props.getProperty("file"));
				}
				// Reads file0, file1 and so on until the first missing index, giving each name a
				// size that is 0 when filesize<i> is absent or not an integer. Example: file0 with
				// filesize0=1200, file1 with no size, and file3 give two names and sizes [1200,
				// 0]; file3 is never reached.
				boolean bExit = true;
				int index = 0;
				do {
					if (props.getProperty("file" + index) != null) {
						tmpChatMessage.attachedFilenameList.add((props.getProperty("file" + index)));
						if (props.getProperty("filesize" + index) != null) {
							try {
								tmpChatMessage.attachedFileSizeList.add(Integer.parseInt(props.getProperty("filesize" + index)));
							} catch (Exception ex) {
								tmpChatMessage.attachedFileSizeList.add(0);
							}
						} else {
							tmpChatMessage.attachedFileSizeList.add(0);
						}
						index++;
					} else {
						bExit = false;
					}
				} while (bExit);
				// VM_REF marks a voicemail, and that type survives every later rule except the
				// attachment check.
				if (props.getProperty("VM_REF") != null) {
					tmpChatMessage._type = (ChatMessageType.VOICEMAIL);
				}
                if (props.getProperty("type") != null && props.getProperty("type").equals("v2t")) {
                    tmpChatMessage.isV2T = true;
                }
                if (props.getProperty("senderror") != null) {
                    tmpChatMessage.senderror = props.getProperty("senderror");
                }
                // type=CALL or type=v2t sets the type only for non-voicemails, and the
                // content-based inference below can still replace it.
                if (props.getProperty("type") != null && tmpChatMessage._type != ChatMessageType.VOICEMAIL) {
                    if (props.getProperty("type").equals("CALL")) {
                        tmpChatMessage._type = (ChatMessageType.CALL);
                    } else if (props.getProperty("type").equals("v2t")) {
                        tmpChatMessage._type = (ChatMessageType.AUDIO_TEXT);
                    }
                }

                if (props.getProperty("CALL_TYPE") != null) {
                    tmpChatMessage.callLogType = props.getProperty("CALL_TYPE");
                }
				// Extract durationSec
				if (props.getProperty("duration") != null) {
					// Used when duration is present; VM_DUR is read only when duration is absent.
					tmpChatMessage.durationSec = Integer.valueOf(props.getProperty("duration"));
					System.out.println(" durationSec:" + tmpChatMessage.durationSec);
				} else if (props.getProperty("VM_DUR") != null) {
					tmpChatMessage.durationSec = Integer.valueOf(props.getProperty("VM_DUR"));
					System.out.println(" VM_DUR:" + tmpChatMessage.durationSec);
				}
                if (props.getProperty("FAX_PAGES") != null) {
                    tmpChatMessage.nbrPages = Integer.valueOf(props.getProperty("FAX_PAGES"));
                    System.out.println(" nbrPages:" + tmpChatMessage.nbrPages);
                }
				// conversationinfo is read after channelinfo and replaces it when both are set;
				// newMessage looks for 'newmsg' in the result.
				if (props.getProperty("channelinfo") != null) {
					tmpChatMessage.channelInfo = (props.getProperty("channelinfo"));
				}
                if (props.getProperty("conversationinfo") != null){
                    tmpChatMessage.channelInfo=(props.getProperty("conversationinfo"));
                }
				if (props.getProperty("audioFile") != null) {
					tmpChatMessage.audioFilename = (props.getProperty("audioFile"));
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Type inference from content: text and audio give AUDIO_TEXT, text alone TEXT, audio
		// alone AUDIO, and neither keeps what the .vm set. Example: a .vm with type=CALL next to a
		// non-empty .txt ends up TEXT. Any attachment then forces FILE, even over VOICEMAIL.
		if (tmpChatMessage._type != ChatMessageType.VOICEMAIL) {
			if (tmpChatMessage.message != null && tmpChatMessage.audioFilename != null) {
				tmpChatMessage._type = ChatMessageType.AUDIO_TEXT;
			} else if (tmpChatMessage.message != null) {
				tmpChatMessage._type = ChatMessageType.TEXT;
			} else if (tmpChatMessage.audioFilename != null) {
				tmpChatMessage._type = ChatMessageType.AUDIO;
			}
		}
		if (tmpChatMessage.attachedFilenameList.size() > 0) {
			tmpChatMessage._type = ChatMessageType.FILE;
		}

        // The .txt is read again unless the single-file property named a .txt file. This read
        // comes after the type was decided, so it changes only message.
        if (tmpChatMessage.attachedFilename==null||!tmpChatMessage.attachedFilename.endsWith(".txt")){
            try {
                File file2 = new File(folder + File.separator + baseFilename + ".txt");
                if (file2.exists()) {
                    tmpChatMessage.message = new String(readFileChat(file2, false), "UTF-8");
                    if (tmpChatMessage.message.equals("")) {
                        tmpChatMessage.message = null;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // ouvrir le fichier FAX
        File fileFax = new File(folder + File.separator + baseFilename + ".tiff");
        if (fileFax.exists()) {
            try {
                tmpChatMessage.fax = (baseFilename + ".tiff");
                System.out.println(" voicemail:" + tmpChatMessage.audioFilename + " path:" + fileFax.getAbsoluteFile());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // A .pdf replaces a .tiff found above for the same base name.
        fileFax = new File(folder + File.separator + baseFilename + ".pdf");
        if (fileFax.exists()) {
            try {
                tmpChatMessage.fax = (baseFilename + ".pdf");
                System.out.println(" voicemail:" + tmpChatMessage.audioFilename + " path:" + fileFax.getAbsoluteFile());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
		return tmpChatMessage;
	}

	/**
	 * Loads every .vm file group of a conversation into the maps once per ID, holding mFileLock
	 * throughout so that no write lands in the folder mid-scan. The ID is marked restored before
	 * reading. If a file name without '_' or with a non-numeric prefix makes the timestamp parse
	 * throw, the lock is released, the exception reaches the caller, and later calls skip the
	 * folder.
	 */
	public void restoreConversationMessages(String boxNumber) throws Exception {
		try {
			mFileLock.acquire();
			if (!mListConversationIDRestored.contains(boxNumber)) {
				mListConversationIDRestored.add(boxNumber);
				// The previous in-memory list is dropped, so afterwards the list holds one message
				// per .vm file on disk.
				mMapChatMsgsByConversationID.remove(boxNumber);
				final Context context = LifeCycleHelper.getInstance().getAppContext();
				File file = context.getFilesDir();
				File folder = new File(file + File.separator + ConversationHelper.conversationDirectory + File.separator
						+ boxNumber);
				if (folder.exists()) {
					File[] listProperties = folder.listFiles(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(".vm");
						}

					});

					// sort by date
					Arrays.sort(listProperties, new Comparator<File>() {

						@Override
						public int compare(File object1, File object2) {
							// Modification time, not the base name timestamp, decides the list
							// order and which file ends up as last downloaded.
							return new Long(object1.lastModified()).compareTo(new Long(object2.lastModified()));
						}

					});

					for (File uneConversation : listProperties) {
						// Strips the 3-character '.vm' suffix.
						String baseFilename = uneConversation.getName().substring(0,
								uneConversation.getName().length() - 3);

						FileInputStream propertiesAsInputStream = new FileInputStream(uneConversation);
						Properties props = new Properties();
						InputStreamReader reader = new InputStreamReader(propertiesAsInputStream,
								Charset.forName("UTF-8"));
						props.load(reader);
						propertiesAsInputStream.close();

						final ChatMessage chatMessage = getChatMessage(generateRandomNumberId(), boxNumber, Long.parseLong(baseFilename
								.substring(0, baseFilename.indexOf("_"))), baseFilename);
						// A base name already indexed keeps its id. Because the list was just
						// dropped, the remove hits a null list for the first file, and the catch
						// absorbs it.
						if (mMapChatMsgByBasefileName.containsKey(baseFilename)) {
							ChatMessage tmpMsg = mMapChatMsgByBasefileName.get(baseFilename);
							chatMessage.id = tmpMsg.id;
							try {
								mMapChatMsgsByConversationID.get(boxNumber).remove(tmpMsg);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {
							mMapChatMsgsByConversationID.get(boxNumber).addIfAbsent(chatMessage);
						} else {
							CopyOnWriteArrayList<ChatMessage> list = new CopyOnWriteArrayList<ChatMessage>();
							list.add(chatMessage);
							mMapChatMsgsByConversationID.put(boxNumber, list);
						}
						// Each file overwrites the last downloaded message, so it ends as the last
						// file in modification order. getServerChatMessages sends that base name
						// to the server.
						if (ChatModelHelper.getInstance().getAUIConversation(boxNumber) != null) {
							ChatModelHelper
									.getInstance()
									.getAUIConversation(boxNumber)
									.setLastDownloadedMessage(new UIChatMessage(chatMessage));
						}
						// Tracks the smallest base name timestamp seen;
						// getServerPreviousChatMessages uses it to page backwards.
						if (ChatModelHelper.getInstance().getAUIConversation(boxNumber)!=null){
							if (ChatModelHelper.getInstance().getAUIConversation(boxNumber).getOldestMessage()!=null){
								if (chatMessage.getTimestampMSec()<ChatModelHelper.getInstance().getAUIConversation(boxNumber).getOldestMessage().getChatMessage().getTimestampMSec()){
									ChatModelHelper.getInstance().getAUIConversation(boxNumber).setOldestMessage(new UIChatMessage(chatMessage));
								}
							}else{
								ChatModelHelper.getInstance().getAUIConversation(boxNumber).setOldestMessage(new UIChatMessage(chatMessage));
							}
						}
						// update dico baseFilename-->ChatMessage
						mMapChatMsgByBasefileName.put(uneConversation.getName().substring(0, uneConversation.getName().length() - 3), chatMessage);
					}
				}
			}
		} finally {
			mFileLock.release();
		}
	}

    /**
     * True only if the conversation folder exists and holds a file with exactly this name; any
     * error reads as false.
     */
    public boolean isFileAlreadyDL(String boxNumber,String filename){
        try{
            final Context context = LifeCycleHelper.getInstance().getAppContext();
            File file = context.getFilesDir();
            File folder = new File(file, ConversationHelper.conversationDirectory + File.separator + boxNumber);
            if (!folder.exists()) {
                return false;
            }
            File filenameFile=new File(folder.getPath() + File.separator + filename);
            return filenameFile.exists();
        }catch(Exception ex){
           ex.printStackTrace();
        }
        return false;
    }

    /**
     * Downloads one file through PushAppHelper on the calling thread and reports
     * 'filetransferreceived download ok' or 'error' to device stats. It then returns a copy of the
     * conversation's current list, which is empty when the conversation has none.
     */
    public ArrayList<ChatMessage> getMessageFile(String boxNumber,String fileName){
        try {
            final Context context = LifeCycleHelper.getInstance().getAppContext();
            final File file = context.getFilesDir();
            File folder = new File(file, ConversationHelper.conversationDirectory + File.separator + boxNumber);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            PushAppHelper.getInstance().getMessageFile(boxNumber,fileName);
            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransferreceived download ok");
        } catch (Exception ex) {
            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransferreceived download error");
            ex.printStackTrace();
        }
        ArrayList<ChatMessage> retour = new ArrayList<ChatMessage>();
        if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {
            for (ChatMessage chatMsg : mMapChatMsgsByConversationID.get(boxNumber)) {
                retour.add(chatMsg);
            }
        }
        return retour;
    }

	/**
	 * Same as the two-argument form, with fileSize inserted into the stats text, for example
	 * 'filetransferreceived download 2048 ok'.
	 */
	public ArrayList<ChatMessage> getMessageFile(String boxNumber,String fileName,String fileSize){
		try {
			final Context context = LifeCycleHelper.getInstance().getAppContext();
            final File file = context.getFilesDir();
			File folder = new File(file, ConversationHelper.conversationDirectory + File.separator + boxNumber);
			if (!folder.exists()) {
				folder.mkdirs();
			}
            PushAppHelper.getInstance().getMessageFile(boxNumber,fileName);
            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransferreceived download "+fileSize+" ok");
		} catch (Exception ex) {
            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "filetransferreceived download "+fileSize+" error");
			ex.printStackTrace();
		}
		ArrayList<ChatMessage> retour = new ArrayList<ChatMessage>();
		if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			for (ChatMessage chatMsg : mMapChatMsgsByConversationID.get(boxNumber)) {
				retour.add(chatMsg);
			}
		}
		return retour;
	}

	/**
	 * Passes the base names of the UI conversation's last downloaded and last uploaded messages,
	 * each null when absent, to PushAppHelper.getMessages. The returned list is a copy of the
	 * in-memory list taken after that call returns.
	 */
	public ArrayList<ChatMessage> getServerChatMessages(String boxNumber) {
		try {
			final Context context = LifeCycleHelper.getInstance().getAppContext();
			File file = context.getFilesDir();
			File folder = new File(file, ConversationHelper.conversationDirectory + File.separator + boxNumber);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			String lastDownloadedIn = null;
			String lastPushedOut = null;
			if (ChatModelHelper.getInstance().getAUIConversation(boxNumber)!=null
				 &&	ChatModelHelper.getInstance().getAUIConversation(boxNumber).getLastDownloadedMessage()!=null){
                     lastDownloadedIn = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getLastDownloadedMessage().getChatMessage().baseFilesname;
			}
			if (ChatModelHelper.getInstance().getAUIConversation(boxNumber)!=null
					&&	ChatModelHelper.getInstance().getAUIConversation(boxNumber).getLastUploadedMessage()!=null){
				lastPushedOut=ChatModelHelper.getInstance().getAUIConversation(boxNumber).getLastUploadedMessage().getChatMessage().baseFilesname;
			}
			PushAppHelper.getInstance().getMessages(boxNumber, lastDownloadedIn, lastPushedOut);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ArrayList<ChatMessage> retour = new ArrayList<ChatMessage>();
		if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			for (ChatMessage chatMsg : mMapChatMsgsByConversationID.get(boxNumber)) {
				retour.add(chatMsg);
			}
		}
		return retour;
	}

    /**
     * Passes the UI conversation's oldest message timestamp divided by 1000, with page size '25',
     * to getPrevMessages, and returns the count it reports, or 0 on error. With no oldest message,
     * Long.MAX_VALUE is sent as '9223372036854775807'.
     */
    public int getServerPreviousChatMessages(String boxNumber) {
        int countRecieved=0;
        try {
            final Context context = LifeCycleHelper.getInstance().getAppContext();
            File file = context.getFilesDir();
            File folder = new File(file, ConversationHelper.conversationDirectory + File.separator + boxNumber);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            long oldestTimestampMSec=Long.MAX_VALUE;
            if (ChatModelHelper.getInstance().getAUIConversation(boxNumber)!=null
                    &&	ChatModelHelper.getInstance().getAUIConversation(boxNumber).getOldestMessage()!=null){
                oldestTimestampMSec = ChatModelHelper.getInstance().getAUIConversation(boxNumber).getOldestMessage().getChatMessage().getTimestampMSec()/1000;
            }
            countRecieved=PushAppHelper.getInstance().getPrevMessages(boxNumber,oldestTimestampMSec+"","25");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return countRecieved;
    }

	/**
	 * Copies the conversation list into a new ArrayList that callers can sort or edit without
	 * changing the shared list; the copy does not follow later changes.
	 */
	public ArrayList<ChatMessage> getChatMessages(String boxNumber) {
		ArrayList<ChatMessage> retour = new ArrayList<ChatMessage>();
		if (mMapChatMsgsByConversationID.containsKey(boxNumber)) {
			for (ChatMessage chatMsg : mMapChatMsgsByConversationID.get(boxNumber)) {
				retour.add(chatMsg);
			}
		}
		System.out.println("size list getChatMessages " + retour.size());
		return retour;
	}

	/**
	 * Linear search over a fresh copy; returns the first match, or null if none.
	 */
	public ChatMessage extactMessageFromConversation(String boxNumber, String baseFileName) {
		ArrayList<ChatMessage> convList = getChatMessages(boxNumber);
		for (ChatMessage conv : convList) {
			if (conv.baseFilesname.equals(baseFileName)) {
				return conv;
			}
		}
		return null;
	}

	/**
	 * Replaces conversation/<boxNumber>/<filename> with the given bytes while holding mFileLock.
	 * Errors are printed and not rethrown, so callers go on to index and upload the message either
	 * way.
	 */
	private void writeToFileChat(String boxNumber, String filename, byte[] message) {
		try {
			mFileLock.acquire();
			// get the directory pointer
			final Context context = LifeCycleHelper.getInstance().getAppContext();
			File file = context.getFilesDir();
			File folder = new File(file, ConversationHelper.conversationDirectory + File.separator + boxNumber);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File fileMessage = new File(folder + File.separator + filename);
			// mkdirs on the parent also covers a filename that contains a subfolder.
			fileMessage.getParentFile().mkdirs();
			if (fileMessage.exists()) {
				fileMessage.delete();
			}
			System.out.println("writeToFileChat " + fileMessage.getAbsoluteFile());
			FileOutputStream fos = new FileOutputStream(fileMessage);
			fos.write(message);
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mFileLock.release();
		}
	}

	/**
	 * Returns the whole file as bytes. With blocking true it waits for mFileLock; getChatMessage
	 * passes false because it runs inside restoreConversationMessages, which already holds the
	 * only permit. A missing file throws FileNotFoundException to the caller.
	 */
	public byte[] readFileChat(File file, boolean blocking) throws Exception {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			if (blocking) {
                mFileLock.acquire();
            }
			FileInputStream fis = new FileInputStream(file);
			// The file is read in 2048-byte chunks, and the accumulated bytes are returned as
			// read.
			byte[] data = new byte[2048];
			int nbread = 0;
			while ((nbread = fis.read(data)) != -1) {
				result.write(data, 0, nbread);
			}
			fis.close();
		} finally {
            if (blocking) {
                mFileLock.release();
            }
        }
		return result.toByteArray();
	}

	/**
	 * Returns a value from 0 to 99999. nextInt never yields -1, so the loop body runs exactly
	 * once, and each call makes a new Random.
	 */
	private int generateRandomNumberId() {
		int id = -1;
		while (id == -1) {
			id = new Random().nextInt(100000);
		}
		return id;
	}

	/**
	 * Each character is 97 plus a value from 0 to 25, that is 'a' to 'z', so 5 gives strings such
	 * as 'qkzab'. A count of 0 gives an empty string, and a negative count throws
	 * NegativeArraySizeException.
	 */
	public String generateRandomCharString(int theNumChars) {
		char[] theResult = new char[theNumChars];
		for (int i = 0; i < theNumChars; i++) {
			theResult[i] = (char) (97 + (int) java.lang.Math.floor((Math.random() * 26)));
		}
		return new String(theResult);
	}

	/**
	 * Strips spaces, '+', '(', ')' and '-', then keeps the leading digit run as the number and the
	 * next digit run as the extension. Example: '+1 (555) 123-4567 x89' strips to
	 * '15551234567x89', returned as '15551234567,89'. A 10-digit number gets a leading 1, so
	 * '555-123-4567' returns '15551234567'. A null argument throws NullPointerException.
	 */
	public String getCleanNumber(String phoneNumber){
		String phoneNumberClean = phoneNumber.replace(" ", "").replace("+", "").replace("(", "").replace(")", "").replace("-", "");
		char[] charPhoneNbr = phoneNumberClean.toCharArray();
		String onlyNumberPart = "";
		String onlyExtensionPart = "";
		boolean isReadingNumberPart=true;
		boolean isReadingExtensionPart=false;
		for (char c:charPhoneNbr){
			if (isReadingNumberPart) {
				if (Character.isDigit(c)) {
					onlyNumberPart+=c;
				}else{
					// The first non-digit ends the number part and is dropped; later non-digits
					// are skipped until the extension starts.
					isReadingNumberPart = false;
				}
			} else if (Character.isDigit(c)){
				if(!isReadingExtensionPart){
					isReadingExtensionPart=true;
				}
				onlyExtensionPart+=c;
			}else if(isReadingExtensionPart){
				// A non-digit after the extension ends the scan, so a tail 'x89y7' keeps only 89.
				break;
			}
		}
		if (onlyNumberPart.length()==10){
			onlyNumberPart="1"+onlyNumberPart;
		}
		if (!onlyExtensionPart.equals("")){
			onlyNumberPart+=","+onlyExtensionPart;
		}
		// When the rebuilt number equals the stripped string, both returns give the same text, so
		// thirteen plain digits come back unchanged. 'ab' gives an empty number part and returns
		// ''.
		if(!onlyNumberPart.equals(phoneNumberClean)){
			return onlyNumberPart;
		}
		return phoneNumberClean;
	}
}
