/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and reports each outcome through local broadcasts and a status persisted to shared
 * preferences. A load fills the static current playlist from a file. An expand builds a larger
 * playlist from that playlist plus four string-array resources, and can chain a save. A save
 * writes the current playlist to a file. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander through volatile fields; the worker checks
 * those flags after each step. Other components follow progress through readStatus and the is...
 * helpers.
 */
package song.gururandawa.isharetere;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366900_PlaylistManager 
	extends IntentService{
		
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile. Each load or save replaces the loader, and each expand replaces the
	 * expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a cancel intent and never cleared here, so any later load or expand this instance
	 * handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, kept in step with the preference by setStatus; onDestroy
	 * uses it to leave a running save alone.
	 */
	private volatile PlaylistStatus status; 
	
	/**
	 * Shared across service instances, set by a successful load or expand and read by expand and
	 * save. A save or expand must follow a load or setCurrentPlaylist, or it fails with
	 * ERROR_SAVING or ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	private static final String INTENT_ACTION_PREFIX = "song.gururandawa.isharetere.Audio366900.PlaylistManager.";
	private static final String INTENT_ACTION_LOAD_PLAYLIST = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_ACTION_SAVE_PLAYLIST = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String INTENT_ACTION_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

	private static final String INTENT_EXTRA_PREFIX = "song.gururandawa.isharetere.PlaylistManager.extra.";
	public static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	public static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	public static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	/**
	 * Key of the status string in the preferences file named by the action prefix without its
	 * trailing dot.
	 */
	static final String STATUS_PREFERENCE_KEY = "STATUS";
	
	private static final String INTENT_BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
	private static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String INTENT_BROADCAST_ERROR = INTENT_BROADCAST_PREFIX + "ERROR";
	
	public static String getPrefix(){
		return Audio366900_PlaylistManager.INTENT_ACTION_PREFIX;
	}
	
	public Audio366900_PlaylistManager() {
		super("Audio366900_PlaylistManager");
		
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a readable file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFile){
		Intent intent = new Intent(Audio366900_PlaylistManager.INTENT_ACTION_LOAD_PLAYLIST, 
				null, 
				context, 
				Audio366900_PlaylistManager.class);
	
		intent.putExtra(Audio366900_PlaylistManager.INTENT_EXTRA_FILENAME, 
				playlistFile);
		
		intent.putExtra(Audio366900_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 
				0L);
		
		return intent;
	}
	
	/**
	 * Reads the persisted status, so callers outside the service can see it even when no instance
	 * is running. It returns UNKNOWN until a status has been written, and the stored string must
	 * be a PlaylistStatus name because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		
		if(preferences != null && preferences.contains(STATUS_PREFERENCE_KEY)){
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}		
		
		return status;
	}
	
	static Playlist getCurrentPlaylist(){
		return Audio366900_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value){
		Audio366900_PlaylistManager.currentPlaylist = value;
	}
	
	static boolean isExpanding(ContextWrapper context){
		return Audio366900_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = Audio366900_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = Audio366900_PlaylistManager.readStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled so the worker's checks stop it.
		if(status != PlaylistStatus.SAVING && loader != null){
			
			if(loader.isPending()
					|| loader.isRunning()){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null){
			if(expander.isPending()
					|| expander.isRunning()){
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * commit writes the preference before returning, and this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus value){
		this.status = value;
		SharedPreferences preferences = this.getSharedPreferences(
				INTENT_ACTION_PREFIX.substring(
						0, INTENT_ACTION_PREFIX.length() - 1), 
				Context.MODE_PRIVATE);
		
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			
			if(editor != null){
				editor.putString(STATUS_PREFERENCE_KEY, value.name());
				editor.commit();
			}
		}
		
	}

	/**
	 * Sends the current status name with the failure so receivers can tell which stage failed; the
	 * filename and id are added only when known.
	 */
	private void broadcastError(String playlistFile, String playlistId){
		//Report error.
		Intent intent = new Intent();
		intent.setAction(INTENT_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if(playlistFile != null){
			intent.putExtra(INTENT_EXTRA_FILENAME, playlistFile);						
		}
		
		if(playlistId != null){
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);		
		}
		
		this.broadcastManager.sendBroadcast(intent);
		
	}

	/**
	 * Returns the playlist only when the file loads and is fresh. Null covers cancellation,
	 * failure, staleness and a missing file; status becomes ERROR_LOADING, STALE or NOT_FOUND, and
	 * stays unchanged on cancellation for the caller to report.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeInMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if(this.loader != null){
			try{
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long currentTimeInMillisecs = System.currentTimeMillis();
				
				this.loader.load(this, playlistFile);
				
				if(this.loader.isCancelled() 
						|| this.loader.hasFailed()){
					//This can occur if the Service receives an intent to cancel.
					if(this.loader.hasFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: with a max age of one day and a timestamp two days old, the age exceeds
				// the limit, so the status becomes STALE and null is returned. A max age of 0 or
				// less skips the check.
				long ageInMillisecs = currentTimeInMillisecs - this.loader.timestamp; 

				if(maxAgeInMillisecs > 0	// Check max age
						&& (ageInMillisecs < 0	// In case the system clock is reset.
						|| ageInMillisecs > maxAgeInMillisecs)){

					setStatus(PlaylistStatus.STALE);

				}else{

					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service gets the playlist before the caller broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
	
			}catch(FileNotFoundException ex){
				setStatus(PlaylistStatus.NOT_FOUND);
				
			}catch(IOException ex){
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
	}

	/**
	 * Every result is broadcast: SAVED with the filename, or ERROR_SAVING for a null playlist, a
	 * null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if(playlist == null 
				|| playlistFile == null
				|| "".equals(playlistFile)){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFile, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		//Save it
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		
		try {
			this.loader.save(this, playlistFile);
			
			
			this.setStatus(PlaylistStatus.SAVED);
			
			//Report saved file.
			Intent intent = new Intent();
			intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(INTENT_EXTRA_FILENAME, playlistFile);						
			this.broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFile, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
		
			if (INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
			
				//************************************************************
				// LOAD PLAYLIST
				//************************************************************
				this.setStatus(PlaylistStatus.LOADING);
				
				final String playlistFile = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				final long maxAgeInMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if(playlistFile == null 
						|| "".equals(playlistFile)){
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFile, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(playlistFile, maxAgeInMillisecs);
				
				// Any of the three flags counts, because onStartCommand sets them from the main
				// thread while loading runs here.
				if(this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {

					//This can occur if the Service receives an intent to cancel.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFile, null);
					return;	
				}
				
				if (playlist != null) {
					
					if (playlist != null) {

						//Broadcast the loaded playlist
						Intent newIntent = new Intent();
						newIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, which carries only the filename and id, so
						// receivers read the playlist itself through getCurrentPlaylist.
						Audio366900_PlaylistManager.currentPlaylist = playlist;
						newIntent.putExtra(INTENT_EXTRA_FILENAME, playlistFile);
						newIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(newIntent);
						
					}
					
				} else {

					Intent newIntent = new Intent();
					newIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					newIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
					newIntent.putExtra(INTENT_EXTRA_FILENAME, playlistFile);
					this.broadcastManager.sendBroadcast(newIntent);
				}

			} else if(INTENT_ACTION_EXPAND_PLAYLIST.equals(action)) {
			
				//************************************************************
				// EXPAND PLAYLIST
				//************************************************************
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist inputPlaylist = Audio366900_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if(inputPlaylist == null){
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				String playlistId = inputPlaylist.id; 
				// A missing id defaults to 0, which getStringArray cannot resolve, so callers must
				// supply all four array ids.
				int intFilesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				int intTitlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				int intDescriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int intTrackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFile = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// An empty filename turns saving off. A null one leaves the flag as sent, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(playlistFile)
						? false
						: intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel received before this intent ran ends the expand before anything is
				// built.
				if(this.cancelled){
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, inputPlaylist.id);
					return;
				} else if(inputPlaylist != null){
					Resources resources = this.getResources();
				
					if(resources != null){

						this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
				
						if (this.expander != null) {

							String[] audioFiles = resources
									.getStringArray(intFilesResId);
							String[] audioTitles = resources
									.getStringArray(intTitlesResId);
							String[] audioDescriptions = resources
									.getStringArray(intDescriptionsResId);
							String[] audioTrackTypes = resources
									.getStringArray(intTrackTypesResId);
							
							// The expanded playlist takes these values over from the input playlist.
							this.expander.dateStamp = inputPlaylist.dateStamp;
							this.expander.trackCount = inputPlaylist.trackCount;
							this.expander.currentIndex = inputPlaylist.currentIndex;
							this.expander.lastPlayed = inputPlaylist.lastPlayed;
							this.expander.folder = inputPlaylist.folder;
							this.expander.assets = this.getAssets();

							// The four arrays go in the same order as their resource ids. The
							// result stays null if resources or the expander are unavailable.
							expandedPlaylist = this.expander.addTracks(
									audioFiles,
									audioTitles,
									audioDescriptions,
									audioTrackTypes).build();
						}
					}					
				}

				
				// A cancel during the build flags the expander from the main thread, so its result
				// is dropped even when a playlist was produced.
				if(this.expander != null
						&& this.expander.isCancelled()){
					//This can occur if the Service receives an intent to cancel.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;	
				}

				if(expandedPlaylist != null) {

					this.setStatus(PlaylistStatus.EXPANDED);
					
					// The audio service gets the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if(expandedPlaylist != null){
						//Broadcast the expanded playlist
						Intent newIntent = new Intent();
						newIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// a later save or expand works on it.
						Audio366900_PlaylistManager.currentPlaylist = expandedPlaylist;
						newIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(newIntent);
					}
					
					// The save runs within this same intent, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING, with a second broadcast.
					if(saveAfterExpanding){
						this.savePlaylist(expandedPlaylist, playlistFile);
					}	
					
				}else{
					
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				
			} else if(INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
			
				//************************************************************
				// SAVE PLAYLIST
				//************************************************************
				this.setStatus(PlaylistStatus.SAVING);

				String playlistFile = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Saves whatever the static current playlist holds; null yields ERROR_SAVING.
				this.savePlaylist(Audio366900_PlaylistManager.currentPlaylist, playlistFile);
				
			}else if(INTENT_ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null){
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread before IntentService queues the intent, so a
			// cancel reaches the running load or expand at once instead of waiting behind it.
			if(INTENT_ACTION_CANCEL.equals(action)){
				
				this.cancelled = true;
				
				if(this.loader != null){
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(this.expander != null){
					this.expander.cancel();
				}
				
				// The intent still goes to super below, so it is queued and later reaches
				// onHandleIntent, where the cancel branch does nothing.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
