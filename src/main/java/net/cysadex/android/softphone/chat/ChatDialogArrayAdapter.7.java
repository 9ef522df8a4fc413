package net.cysadex.android.softphone.chat;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.cardview.widget.CardView;

import com.google.android.material.imageview.ShapeableImageView;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Adapter over ChatMessage rows. The four audio-capable holder types (ViewHolderMsgPeer,
 * ViewHolderMsgMe, ViewHolderFileMe, ViewHolderFilePeer) each declare their own player fields with
 * no shared base, so every audio method tests each type with instanceof. None of the four
 * subclasses another, so the order of those checks does not matter.
 */
public class ChatDialogArrayAdapter extends ArrayAdapter<ChatMessage> {

	
	private String mFileToDelete;
	private int mFileIDToDelete;
	
	protected ViewHolder mSelectedViewHolder;
	
	private String getRandomUserPhoto(){
		
		// The upper bound of nextInt is exclusive, so this yields 1 to 7 inclusive, for example
		// "default_picture_3".
		int randNumber = ThreadLocalRandom.current().nextInt(1, 7 + 1);
		return "default_picture_"+randNumber;
	}

	/**
	 * Precondition: the holder must be one of the four audio types. Any other type leaves
	 * seekbarAudio null, and the listener call below then throws.
	 */
	private void initializeSeekbar(ViewHolder viewHolder) {
		SeekBar seekbarAudio = null;
		if(viewHolder instanceof ViewHolderMsgPeer)
			seekbarAudio = ((ViewHolderMsgPeer)viewHolder).seekbarAudio;
		else if (viewHolder instanceof ViewHolderMsgMe)
			seekbarAudio = ((ViewHolderMsgMe)viewHolder).seekbarAudio;
		else if (viewHolder instanceof ViewHolderFileMe)
			seekbarAudio = ((ViewHolderFileMe)viewHolder).seekbarAudio;
		else if (viewHolder instanceof ViewHolderFilePeer)
			seekbarAudio = ((ViewHolderFilePeer)viewHolder).seekbarAudio;
		
		seekbarAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Kept in the listener rather than per touch, so a release without any drag seeks to
			// the value from an earlier drag, or 0 at first.
			int userSelectedPosition = 0;

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Sets the per-holder flag marking that the user is dragging this holder's
				// seekbar.
				if(viewHolder instanceof ViewHolderMsgPeer)
					((ViewHolderMsgPeer)viewHolder).userIsSeeking = true;
				else if (viewHolder instanceof ViewHolderMsgMe)
					((ViewHolderMsgMe)viewHolder).userIsSeeking = true;
				else if (viewHolder instanceof ViewHolderFileMe)
					((ViewHolderFileMe)viewHolder).userIsSeeking = true;
				else if (viewHolder instanceof ViewHolderFilePeer)
					((ViewHolderFilePeer)viewHolder).userIsSeeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				System.out.println("seekbar onProgressChanged");
				// Only user drags are recorded, so the once-a-second setProgress from the update
				// runnable cannot overwrite the chosen position.
				if (fromUser) {
					userSelectedPosition = progress;
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks once on release rather than on every drag step.
				if(viewHolder instanceof ViewHolderMsgPeer){
					((ViewHolderMsgPeer)viewHolder).userIsSeeking = false;
					((ViewHolderMsgPeer)viewHolder).playerAdapter.seekTo(userSelectedPosition);
				}else if (viewHolder instanceof ViewHolderMsgMe){
					((ViewHolderMsgMe)viewHolder).userIsSeeking = false;
					((ViewHolderMsgMe)viewHolder).playerAdapter.seekTo(userSelectedPosition);
				}else if (viewHolder instanceof ViewHolderFileMe){
					((ViewHolderFileMe)viewHolder).userIsSeeking = false;
					((ViewHolderFileMe)viewHolder).playerAdapter.seekTo(userSelectedPosition);
				}else if (viewHolder instanceof ViewHolderFilePeer){
					((ViewHolderFilePeer)viewHolder).userIsSeeking = false;
					((ViewHolderFilePeer)viewHolder).playerAdapter.seekTo(userSelectedPosition);
				}
			}
		});
	}
	
	/**
	 * Each holder gets its own player and listener. For a holder outside the four audio types, the
	 * player is built but never attached.
	 */
	private void initializePlaybackController(ViewHolder holder, Context context) {
		MediaPlayerHolder mMediaPlayerHolder = new MediaPlayerHolder(context);
		ChatDialogArrayAdapter.PlaybackListener mPlaybackListener = new ChatDialogArrayAdapter.PlaybackListener(holder);
		mMediaPlayerHolder.setPlaybackInfoListener(mPlaybackListener);
		
		if(holder instanceof ViewHolderMsgPeer)
			((ViewHolderMsgPeer)holder).playerAdapter = mMediaPlayerHolder;
		else if (holder instanceof ViewHolderMsgMe)
			((ViewHolderMsgMe)holder).playerAdapter = mMediaPlayerHolder;
		else if (holder instanceof ViewHolderFileMe)
			((ViewHolderFileMe)holder).playerAdapter = mMediaPlayerHolder;
		else if (holder instanceof ViewHolderFilePeer)
			((ViewHolderFilePeer)holder).playerAdapter = mMediaPlayerHolder;
	}
	
	public class PlaybackListener extends PlaybackInfoListener {

		/**
		 * Handler used to update the current time displayed in the timer textView.
		 */
		private Handler mSeekbarUpdateHandler = new Handler();
		/**
		 * Handler() binds to the Looper of the constructing thread, so the listener must be
		 * created on a thread with a Looper. The runnable touches views, so that thread should be
		 * the UI thread.
		 */
		ViewHolder mViewHolder;

		/**
		 * The actual runnable that updates the seekbar and the timer textView.
		 */
		private Runnable mUpdateSeekbar = new Runnable() {
			@Override
			public void run() {
				if(mViewHolder instanceof ViewHolderMsgPeer){
					int currentPosition = ((ViewHolderMsgPeer)mViewHolder).playerAdapter.getCurrentPosition();
					((ViewHolderMsgPeer)mViewHolder).seekbarAudio.setProgress(currentPosition);
					
					((ViewHolderMsgPeer)mViewHolder).currAudioText.setText(computePosition(currentPosition));
	                // At position 0, before playback or after reset, the label shows the total
	                // length instead of "00:00".
	                if(currentPosition == 0){
	                	((ViewHolderMsgPeer)mViewHolder).currAudioText.setText(computePosition(((ViewHolderMsgPeer)mViewHolder).playerAdapter.getDuration()));
	                }
				}else if(mViewHolder instanceof ViewHolderMsgMe){
					int currentPosition = ((ViewHolderMsgMe)mViewHolder).playerAdapter.getCurrentPosition();
					((ViewHolderMsgMe)mViewHolder).seekbarAudio.setProgress(currentPosition);
					
					((ViewHolderMsgMe)mViewHolder).currAudioText.setText(computePosition(currentPosition));
	                if(currentPosition == 0){
	                	((ViewHolderMsgMe)mViewHolder).currAudioText.setText(computePosition(((ViewHolderMsgMe)mViewHolder).playerAdapter.getDuration()));
	                }
				}else if(mViewHolder instanceof ViewHolderFileMe){
					int currentPosition = ((ViewHolderFileMe)mViewHolder).playerAdapter.getCurrentPosition();
					((ViewHolderFileMe)mViewHolder).seekbarAudio.setProgress(currentPosition);
					
					((ViewHolderFileMe)mViewHolder).currAudioText.setText(computePosition(currentPosition));
	                if(currentPosition == 0){
	                	((ViewHolderFileMe)mViewHolder).currAudioText.setText(computePosition(((ViewHolderFileMe)mViewHolder).playerAdapter.getDuration()));
	                }
				}else if(mViewHolder instanceof ViewHolderFilePeer){
					int currentPosition = ((ViewHolderFilePeer)mViewHolder).playerAdapter.getCurrentPosition();
					((ViewHolderFilePeer)mViewHolder).seekbarAudio.setProgress(currentPosition);
					
					((ViewHolderFilePeer)mViewHolder).currAudioText.setText(computePosition(currentPosition));
	                if(currentPosition == 0){
	                	((ViewHolderFilePeer)mViewHolder).currAudioText.setText(computePosition(((ViewHolderFilePeer)mViewHolder).playerAdapter.getDuration()));
	                }
				}
				// Reposts itself, so the display refreshes every 1000 ms for as long as the
				// callback stays queued.
				mSeekbarUpdateHandler.postDelayed(this, 1000);
			}
		};

		public PlaybackListener(ViewHolder aViewHolder) {
			mViewHolder = aViewHolder;
		}

		/**
		 * The seekbar max is set in the same millisecond units the player reports, so a position
		 * can be passed to setProgress unchanged.
		 */
		@Override
		public void onDurationChanged(int duration) {
			if(mViewHolder instanceof ViewHolderMsgPeer){
				((ViewHolderMsgPeer)mViewHolder).seekbarAudio.setMax(duration);
				((ViewHolderMsgPeer)mViewHolder).currAudioText.setText(computePosition(duration));
			}else if(mViewHolder instanceof ViewHolderMsgMe){
				((ViewHolderMsgMe)mViewHolder).seekbarAudio.setMax(duration);
				((ViewHolderMsgMe)mViewHolder).currAudioText.setText(computePosition(duration));
			}else if(mViewHolder instanceof ViewHolderFileMe){
				((ViewHolderFileMe)mViewHolder).seekbarAudio.setMax(duration);
				((ViewHolderFileMe)mViewHolder).currAudioText.setText(computePosition(duration));
			}else if(mViewHolder instanceof ViewHolderFilePeer){
				((ViewHolderFilePeer)mViewHolder).seekbarAudio.setMax(duration);
				((ViewHolderFilePeer)mViewHolder).currAudioText.setText(computePosition(duration));
			}
			
		}

		@Override
		public void onPositionChanged(int position) {
			// Intentionally empty: position updates come from polling in mUpdateSeekbar.
			return;
		}

		@Override
		public void onStateChanged(int state) {
			// state 0: playback started
			if (state == 0) {
				// A delay of 0 runs the first update as soon as the handler's queue reaches it,
				// and the runnable then keeps itself going.
				mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0);
			}
		}

		@Override
		public void onLogUpdated(String message) {
			
		}

		@Override
		public void onPlaybackCompleted() {
			// After completion the player is reset, and the play button is shown while the pause
			// button is hidden. INVISIBLE keeps the pause button's layout space, so the bubble
			// does not resize.
			if(mViewHolder instanceof ViewHolderMsgPeer){
				((ViewHolderMsgPeer)mViewHolder).playerAdapter.reset();
				((ViewHolderMsgPeer)mViewHolder).playButton.setVisibility(View.VISIBLE);
				((ViewHolderMsgPeer)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
			}else if(mViewHolder instanceof ViewHolderMsgMe){
				((ViewHolderMsgMe)mViewHolder).playerAdapter.reset();
				((ViewHolderMsgMe)mViewHolder).playButton.setVisibility(View.VISIBLE);
				((ViewHolderMsgMe)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
			}else if(mViewHolder instanceof ViewHolderFileMe){
				((ViewHolderFileMe)mViewHolder).playerAdapter.reset();
				((ViewHolderFileMe)mViewHolder).playButton.setVisibility(View.VISIBLE);
				((ViewHolderFileMe)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
			}else if(mViewHolder instanceof ViewHolderFilePeer){
				((ViewHolderFilePeer)mViewHolder).playerAdapter.reset();
				((ViewHolderFilePeer)mViewHolder).playButton.setVisibility(View.VISIBLE);
				((ViewHolderFilePeer)mViewHolder).pauseButton.setVisibility(View.INVISIBLE);
			}
			
		}
	}
	
	/**
	 * Formats milliseconds as mm:ss, truncating partial seconds. For example, 125999 ms is 125 s,
	 * which gives "02:05". Past 99 minutes the minutes field widens: 6000000 ms gives "100:00".
	 */
	private String computePosition(int duration) {
		String durationStr;
		int totalSeconds = duration / 1000; 
		int minutes = totalSeconds / 60; 
		int seconds = totalSeconds % 60; 

		String minutesStr = String.format("%02d", minutes);
		String secondsStr = String.format("%02d", seconds);
		durationStr = minutesStr + ":" + secondsStr;
		return durationStr;
	}
	
	public ViewHolder getSelectedViewHolder(){
		return mSelectedViewHolder;
	}
	
	/**
	 * Returns 0 if the field was never assigned.
	 */
	public int getIDFileToDelete(){
		return mFileIDToDelete;
	}
	/**
	 * Returns null if the field was never assigned.
	 */
	public String getFileToDelete(){
		return mFileToDelete;
	}
	
	static class ViewHolder {
		
		ChatMessage chatMessage;
		
		TextView messageDetails;
		TextView dateSeparator;
		
	}

	/**
	 * Base for rows from the other party. Rows of the local user extend ViewHolder directly and
	 * carry no contact fields.
	 */
	static class ViewHolderPeer extends ViewHolder{
		
		TextView contactInitials;
		TextView contactExtension;
		CircleImageView contactPhoto;
		CardView contact_cardView;
		CardView expandStateCircle;
		View fakeViewExpandedstate;
		
	}
	
	static class ViewHolderMsgPeer extends ViewHolderPeer{
		
		LinearLayout linearLayoutAroundMsgContainer;
		TextView peerName;
		RelativeLayout attachmentContainer;
		
		boolean userIsSeeking = false;
		
		PlayerAdapter playerAdapter;
		boolean adapterInitialized = false;
		
		SeekBar seekbarAudio;
		TextView currAudioText;
		ImageView playButton,pauseButton;
		
		TextView singleMessage;
		LinearLayout errorlayout;
		TextView errormsg;
		
	}
	
	static class ViewHolderCallPeer extends ViewHolderPeer{
		
		TextView lengthText;
		TextView infoText;
		ImageView callTypeIcon;
		
	}
	
	static class ViewHolderFilePeer extends ViewHolderPeer{
		
		LinearLayout linearLayoutAroundMsgContainer;
		TextView peerName;
		
		ShapeableImageView imageFile;
		
		RelativeLayout audioPlayerLayout;
		boolean userIsSeeking = false;
		PlayerAdapter playerAdapter;
		SeekBar seekbarAudio;
		ImageView audioFileIcon;
		TextView audioFileName;
		TextView currAudioText;
		ImageView playButton,pauseButton;
		
		LinearLayout layoutFile;
		TextView fileName;
		ImageView fileIcone;
		LinearLayout layoutBubbleFile;
		
		LinearLayout errorlayout;
		TextView errormsg;
		TextView resendNotDelivered;
		ImageView resendIcone;
		
		boolean adapterInitialized = false;
	}
	
	static class ViewHolderDeletedPeer extends ViewHolderPeer{
		
		LinearLayout linearLayoutAroundMsgContainer;
		TextView peerName;
		
		TextView singleMessage;
		ImageView deletedIcone;
		
	}
	
	static class ViewHolderMsgMe extends ViewHolder{
		
		RelativeLayout attachmentContainer;
		
		LinearLayout linearLayoutAroundMsgContainer;
		TextView singleMessage;
		LinearLayout errorlayout;
		TextView errormsg;
		TextView resendNotDelivered;
		ImageView resendIcone;
		
		boolean userIsSeeking = false;
		PlayerAdapter playerAdapter;
		boolean adapterInitialized = false;
		
		SeekBar seekbarAudio;
		TextView currAudioText;
		ImageView playButton,pauseButton;
		
	}
	
	static class ViewHolderCallMe extends ViewHolder{
		
		TextView lengthText;
		TextView infoText;
		ImageView callTypeIcon;
		
	}
	
	static class ViewHolderFileMe extends ViewHolder{
		
		LinearLayout linearLayoutAroundMsgContainer;
		
		RelativeLayout audioPlayerLayout;
		boolean userIsSeeking = false;
		PlayerAdapter playerAdapter;
		SeekBar seekbarAudio;
		ImageView audioFileIcon;
		TextView audioFileName;
		TextView currAudioText;
		ImageView playButton,pauseButton;
		
		ShapeableImageView imageFile;
		
		LinearLayout layoutFile;
		TextView fileName;
		ImageView fileIcone;
		LinearLayout layoutBubbleFile;
		
		LinearLayout errorlayout;
		TextView errormsg;
		TextView resendNotDelivered;
		ImageView resendIcone;
		
		boolean adapterInitialized = false;
	}
	
	static class ViewHolderDeletedMe extends ViewHolder{
		
		LinearLayout linearLayoutAroundMsgContainer;
		TextView singleMessage;
		ImageView deletedIcone;
		
	}
	
	static class ViewHolderNotifMe extends ViewHolder{
		
		TextView chatNotificationText;
		
		RelativeLayout layoutFile;
		TextView fileNameTextView;
		ImageView fileImageView;
		TextView fileExtTextView;
		
	}
	
	static class ViewHolderFile extends ViewHolder{
		
		TextView chatNotificationText;
		
	}
	
}
