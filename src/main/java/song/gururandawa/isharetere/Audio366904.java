/*
 * Runs one Android screen that lists an audio playlist, drives playback through a bound
 * AudioService and manages track downloads through a bound AudioCacheService. The playlist is
 * either built at once from bundled resource arrays or loaded and expanded by a playlist-manager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver. Playback
 * changes come back through AudioServiceReceiver broadcasts and a once-a-second position poll.
 * CacheSyncTask reconciles cache entries with the list and the player. Both services are bound and
 * the receivers registered in onStart and released in onStop. The activity and the service share
 * one Playlist instance, and the repeat and shuffle modes are kept in shared preferences.
 */
package song.gururandawa.isharetere;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener: the control buttons and the
 * PlaylistAdapter rows all report back here, and onClick, onItemClick and onCreateContextMenu
 * dispatch on view id or row position.
 */
public class Audio366904 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * File name the playlist manager uses to load, save and expand this screen's playlist; every
	 * manager request here passes it through getPlaylistFilename.
	 */
	private static final String PLAYLIST_FILENAME = "Audio366904_playlist.json";
	/**
	 * Cache file the cache service is pointed at once bound; entries from the legacy file are
	 * merged into it right after.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String LEGACY_CACHE_FILENAME = "Audio366904_cache.dat";
	/**
	 * Preferences file for the repeat and shuffle modes; the list scroll position goes to the
	 * activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "song.gururandawa.isharetere.AudioActivity";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * The shuffle mode is stored under this key as the enum constant's name and read back with
	 * valueOf.
	 */
	private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

	private static boolean enabledByDefault = true;
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEvent() {
		String event = "Audio";
		event = event.toLowerCase() + "_event";
		return event;
	}
	/**
	 * Location of a live stream whose stats page could not be parsed; a later info request for the
	 * same location skips the fetch and shows empty info. Saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * Set to a non-null message when an info fetch fails; the error monitor polls it and shows the
	 * failure once it appears. Cleared each time a monitor starts.
	 */
	String fetchErrorMessage;
	/**
	 * Polling runnable posted on the handler while an info fetch runs; null when no monitor is
	 * active.
	 */
	private Runnable trackInfoErrorMonitor;

	/**
	 * True while the info dialog (id 2) is open; its OK and cancel handlers clear it, and it is
	 * saved so the dialog contents survive recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The five trackInfo text fields fill the info dialog sections; an empty or null field hides
	 * its section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's text, captured on save and reapplied after the dialog is
	 * prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3); non-null means a fetch is
	 * pending, and it is parcelled into the saved state so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Requests playback from track 0 once the service is connected or the list refreshed; onCreate
	 * resets it to false.
	 */
	private boolean pendingRefresh;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * True when the playlist is expandable, which keeps the refresh action in the options menu.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh-progress request made before the menu item existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean progressWhenActionReady;
	private boolean retainedInstance;
	private View trackInfoView;
	/**
	 * -1 means not yet resolved; onCreate fills it from AccentHelper, and the share text falls
	 * back to its name.
	 */
	int accentColor = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Operation (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission answer; both
	 * are -1 when nothing is pending, and every answer path resets them.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colours for the player controls; applyThemeColor overwrites both from the toolbar
	 * theme in onCreate.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart checks both so it never binds twice.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound;

	private SeekBar seekBar;

	/**
	 * Switches for the context-menu entries and the toolbar share action; onCreateContextMenu,
	 * onContextItemSelected and onCreateOptionsMenu all consult them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared once info is shown.
	 */
	TrackInfoTask infoTask;
	/**
	 * Holds the visibility the next blink step applies; each step flips it, so the time view
	 * alternates between hidden and shown.
	 */
	private boolean timeBlinkOn = false;
	// Blinks the current time while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility;
				TextView textView = currentTimeView;
				if (timeBlinkOn) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				textView.setVisibility(visibility);
				// With timeBlinkOn starting false, the first step hides the time and the second
				// shows it again.
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * At most one reconcile task runs; startCacheSync cancels the previous one and onStop cancels
	 * the last.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheEventSink cacheEventSink;
	/**
	 * Created when the activity is built, so posted runnables run on the activity's main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * With checks every 200 ms, the 20 s timeout allows up to 100 polls before the missing-info
	 * runnable fires.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000L;
	private static final long TRACK_INFO_CHECK_MILLIS = 200L;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once by the service connection or refreshList and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Bound in onStart and by playTrack, released in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service, which is read here; the service may
			// then be null, so later steps check it.
			audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
			serviceBound = true;
			refreshPlaybackControls();
			if (audioService != null) {
				// A service already paused on this playlist resumes the blinking time immediately
				// after binding.
				if (isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding no tracks adopts the activity's playlist at index 0 without
				// starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// For the same playlist the activity switches to the service's instance, so
					// the list, adapter and service share one object and its current-track state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A track requested by the launching intent takes precedence over a pending
				// refresh; both requests are consumed here.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// The indicators are redrawn from the stored modes on each connection.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only serviceBound is cleared; serviceBinding stays set so onStart does not bind
			// again and onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * Bound in onStart when not already bound, and unbound in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
			cacheBound = true;
			// The cache file is set before the legacy merge so merged entries land in the current
			// file; the sync runs last, on the merged data.
			cacheService.setCurrentFile(CACHE_FILENAME);
			cacheService.mergeAndDelete(getLegacyCacheFilename());
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// The event sink is tied to the bound cache service and is dropped with it.
			cacheEventSink = null;
		}
	};
			/**
			 * Looks the view up only once; the reference is kept afterwards.
			 */
			private void setTotalTimeText(String text) {
				if (totalTimeView == null) {
					totalTimeView = (TextView) findViewById(R.id.time_total);
				}
				if (totalTimeView != null) {
					totalTimeView.setText(text);
				}
			}
			/**
			 * Points the local and service playlists at trackIndex and asks the service to play
			 * it. Needs recyclerView set, and does nothing when the adapter has no item at that
			 * index or the service is unbound.
			 */
			private void playTrack(int trackIndex) {
				if (playlist != null) {
					playlist.setCurrentIndex(trackIndex);
				}
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
				if (item != null && audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra("song.gururandawa.isharetere.extra.TRACK_INDEX", trackIndex);
					startService(playIntent);
					// Clearing the view reference makes refreshPlaybackControls rewrite the title
					// from the service, because it checks for a null trackTitleView.
					trackTitleView = null;
					if (!serviceBound) {
						serviceBinding = true;
						// When bound, onServiceConnected refreshes the controls; otherwise they are
						// refreshed right away.
						bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
					} else {
						refreshPlaybackControls();
					}
				}
			}
			private void setCurrentTimeText(String text) {
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(text);
				}
			}
			/**
			 * Reuses the screen title as the analytics title.
			 */
			@Override
			protected String getActivityTitleForAnalytics() {
				return getString(getActivityTitleRes());
			}
			@Override
			protected String getActivityTypeForAnalytics() {
				return "Audio";
			}

					/**
					 * Maps a RingtoneManager type to its display name for toasts; any other type
					 * throws IllegalArgumentException.
					 */
					private String getSoundTypeName(int ringtoneType) {
						switch (ringtoneType) {
							case RingtoneManager.TYPE_RINGTONE:
								return getString(R.string.ringtone);
							case RingtoneManager.TYPE_NOTIFICATION:
								return getString(R.string.notification_sound);
							case RingtoneManager.TYPE_ALARM:
								return getString(R.string.alarm_sound);
							default:
								break;
						}
						throw new IllegalArgumentException("Invalid type: " + ringtoneType);
					}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the material theme is applied.
		return themeChecker.hasTheme(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * True only for a non-null location that differs from lastBadHtml; for example, null gives
	 * false, and a location equal to the last unreadable stream also gives false.
	 */
	private boolean differsFromLastHtml(String url) {
		boolean differs = false;
		if (url != null && !url.equals(this.lastBadHtml)) {
			differs = true;
		}
		return differs;
	}

	/**
	 * Requires a bound cache service as well as a non-empty path whose file exists on disk.
	 */
	private boolean cachedFileExists(String cachePath) {
		return cacheService != null && cachePath != null && cachePath.length() > 0
				&& new File(cachePath).exists();
	}

	/**
	 * Builds the "listening to" text: the title with available artist, album and year in
	 * parentheses, then the location. For example, title "Song", artist "A", no album and year
	 * "2000" give "Song (A, 2000)", followed by a space and the location when the item has one.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail exists, so a bare title
				// stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The location is appended only when hasLocation is true, separated from a
				// non-empty title by a space.
				text = item.hasLocation() ? (title.length() > 0 ? title + " " : title) + item.location : title;
			} else {
				// A titleless item falls back to its location; with neither, the text is empty.
				String location = item.location;
				if (location != null && location.length() > 0) {
					text = item.location;
				}
			}
		}
		// Whatever the text, it is wrapped in the listening_to format string.
		return getString(R.string.listening_to, text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 &&
						pendingTrackIndex != -1) {
					handleStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service plays this playlist. Exactly one of play
		// and pause is visible.
		if (!isPlaying || !this.isPlayingThisPlaylist()) {
			isPlaying = false;
		}
		// The buttons are looked up lazily because the music controls are inflated from a stub.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Play re-hands the local playlist to the service and starts the current index, or
				// 0 when there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.trackIndex = 0;
				Intent audioServiceIntent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				audioServiceIntent.putExtra("song.gururandawa.isharetere.extra.TRACK_INDEX",
						playlist != null
						? playlist.currentIndex()
								: 0);
				audioServiceIntent.putExtra("song.gururandawa.isharetere.extra.PLAYER_TYPE",
						0);
				this.startService(audioServiceIntent);
				Audio366904.getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays another playlist, only the local cursor moves and the list is
			// redrawn to show the new current row.
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getPrevAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing a toast for the
			// new state.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}

	}
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent audioServiceIntent;
		int trackIndex = menuItem.getItemId();
		// An id of -1 carries no row, so the item goes to the superclass.
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 first need permission to write system settings (API 23 and up), then
			// the storage permission, before the sound is set.
			case 1: {
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(1, trackIndex);
					} else {
						this.handleWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}
			case 2: {
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(2, trackIndex);
					} else {
						this.handleWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}
			case 3: {
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.handleStoragePermission(3, trackIndex);
					} else {
						this.handleWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}
			// Group 4 shares the row's description as plain text through a chooser-free
			// ACTION_SEND intent.
			case 4: {
				Intent intent = null;
				if (this.shareMenuEnabled) {
					if (this.playlist != null) {
						AudioItem item = this.playlist.itemAt(trackIndex);
						if (item != null) {
							String shareText = this.describeTrack(item);
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, AccentHelper.getAccentName(this, this.accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			// Group 6 opens the progress dialog; its preparation starts the info fetch for
			// pendingTrackItem.
			case 6: {
				if (this.playlist != null) {
					AudioItem item = this.playlist.itemAt(trackIndex);
					if (item != null) {
						item.source.isLive();
						this.pendingTrackItem = item;
						this.showDialog(3);
					}
				}
				break;
			}
			// Group 17 stops playback only when the service holds this playlist and the row is
			// playable.
			case 17: {
				if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isPlayableAt(trackIndex)) break;
				this.audioService.trackIndex = 0;
				this.audioService.setAutoStart(false);
				audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				this.startService(audioServiceIntent);
				break;
			}
			// Play (14) and resume (15) both restart the row through playTrack.
			case 14:
			case 15: {
				this.playTrack(trackIndex);
				Audio366904.getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Group 18 resets the stored progress to 0; a track the service is holding is also
			// sought back to the start.
			case 18: {
				if (this.audioService == null || this.playlist == null) break;
				boolean changed = false;
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(trackIndex)) {
					this.audioService.trackIndex = 0;
					this.audioService.setAutoStart(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.updateProgress(this.playlist.locationAt(trackIndex), 0);
					}
					changed = true;
				} else if (this.cacheService != null) {
					this.cacheService.updateProgress(this.playlist.locationAt(trackIndex), 0);
					changed = true;
				}
				if (!changed) break;
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter == null) break;
				adapter.notifyDataSetChanged();
				break;
			}
			case 16: {
				if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isPlayableAt(trackIndex)) break;
				this.audioService.trackIndex = 0;
				this.audioService.setAutoStart(false);
				audioServiceIntent = new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass());
				this.startService(audioServiceIntent);
				break;
			}
			// Group 11 downloads a remote, non-live track and plays it when the download
			// completes.
			case 11: {
				if (this.playlist == null) break;
				AudioItem item = this.playlist.itemAt(trackIndex);
				if (item == null || !item.isRemote() || item.source.isLive()) break;
				// Each PendingIntent gets its own request code from IdGenerator, so it is not
				// merged with an earlier PendingIntent whose intent differs only in extras.
				int requestCode = IdGenerator.next();
				String title = item.title;
				Intent intent = new Intent("song.gururandawa.isharetere.audio.action.PLAY",
						null, this, AudioService.class);
				intent.putExtra("song.gururandawa.isharetere.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("song.gururandawa.isharetere.extra.PLAYER_TYPE", 0);
				if (this.playlist != null) {
					intent.putExtra("song.gururandawa.isharetere.extra.PLAYLIST_ID",
							this.playlist.id);
				}
				intent.putExtra("song.gururandawa.isharetere.extra.PLAYLIST_MANAGER_PREFIX",
						getPlaylistManagerPrefix());
				if (title != null && !title.isEmpty()) {
					intent.putExtra("song.gururandawa.isharetere.extra.TITLE", title);
				}
				// The nested load intent lets the service reload this playlist from its file
				// before playing the downloaded track.
				Intent loadIntent = createPlaylistLoadIntent(
						getPlaylistFilename());
				intent.putExtra("song.gururandawa.isharetere.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0));
				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
						intent, 0);
				if (pendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				// A bound cache service is called directly; otherwise the same request is sent to
				// the cache service as a DOWNLOAD intent with the AUTOPLAY extras.
				if (this.cacheService != null) {
					this.cacheService.download(item.location, false, true, pendingIntent);
				} else {
					Intent cacheIntent = new Intent("song.gururandawa.isharetere.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("song.gururandawa.isharetere.extra.FROM_URI",
							item.location);
					cacheIntent.putExtra("song.gururandawa.isharetere.extra.AUTOPLAY",
							true);
					cacheIntent.putExtra("song.gururandawa.isharetere.extra.AUTOPLAY_INTENT",
							pendingIntent);
					this.startService(cacheIntent);
				}
				Audio366904.getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Group 12 downloads without playing; it uses the same bound-or-intent choice as group
			// 11.
			case 12: {
				if (this.playlist == null) break;
				AudioItem item = this.playlist.itemAt(trackIndex);
				if (item == null || !item.isRemote() || item.source.isLive()) break;
				if (this.cacheService != null) {
					this.cacheService.downloadFile(item.location);
					break;
				}
				Intent intent = new Intent("song.gururandawa.isharetere.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", item.location);
				intent.putExtra("song.gururandawa.isharetere.extra.AUTOPLAY", false);
				this.startService(intent);
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (this.playlist == null || this.cacheService == null) break;
				AudioItem item = this.playlist.itemAt(trackIndex);
				if (item == null) break;
				this.cacheService.cancelDownload(item.location);
				break;
			}
			// Group 19 deletes the downloaded copy, through the bound service or a DELETE intent.
			case 19: {
				if (this.playlist == null) break;
				AudioItem item = this.playlist.itemAt(trackIndex);
				if (item == null) break;
				if (this.cacheService != null) {
					this.cacheService.deleteCached(item.location);
					break;
				}
				Intent intent = new Intent("song.gururandawa.isharetere.AudioCache.action.DELETE",
						null, this.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("song.gururandawa.isharetere.extra.FROM_URI", item.location);
				this.startService(intent);
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(getActivityTitleRes());
		// The controls layout is inflated into the stub; an inflation result of null hides the
		// stub.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button gets this activity as its click listener when it exists in the inflated
		// layout.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The recycler view is expected in the layout; later code dereferences it without a null
		// check.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AccentHelper.getAccentColor(this);
		}

		// A fetch that was pending at save time counts as showing info, which decides the playlist
		// maximum age below.
		boolean savedShowingTrackInfo = false;
		if (bundle != null) {
			savedShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = savedShowingTrackInfo;
			// "LastBad7Html" must match the key written in onSaveInstanceState.
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				savedShowingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			// A restored status text is shown right away, before the service reports anything.
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		// autoPlayTrack is read from the intent each time the activity is created.
		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingRefresh = false;
		// When the manager is not already loading, the resource arrays decide whether the playlist
		// must be expanded by the manager or can be built here.
		if (!isPlaylistLoading()) {
			this.playlistExpandable = Playlist.loadFromResources(this,
					getTrackTypesRes(), getTrackFilesRes());
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// The maximum playlist file age is a day. It becomes 0 while track info was
				// showing.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo ||
						savedShowingTrackInfo) {
					maxAge = 0L;
				}
				this.loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built from the resource arrays with the stored
				// modes and the class name as its id, then shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.sourcePath = getSourcePath();
				Playlist.Builder resourceBuilder = builder.fromResources(this, getTrackFilesRes(),
						getTrackTitlesRes(), getTrackDescriptionsRes(),
						getTrackTypesRes());
				resourceBuilder.expansion = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		} else {
			// While the manager is loading, the expandable flag is recomputed only on a fresh
			// start; after recreation the restored values stand.
			if (bundle == null) {
				this.playlistExpandable = Playlist.loadFromResources(this,
						getTrackTypesRes(), getTrackFilesRes());
				this.refreshNeeded = this.playlistExpandable;
			}
			if (isPlaylistExpanding()) {
				this.showRefreshProgress();
			}
		}
		// The volume keys adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads the content ad into the ad layout; onDelayedAdLoad repeats this later.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, adLayout);
		// Records the display rotation at creation.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColor take colours from the toolbar theme.
		this.applyThemeColor(-1);
	}
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case 2: {
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialogInterface, int n) {
						// Closing the dialog either way clears showingTrackInfo, so it is not
						// restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the running info task and the error
						// monitor and drops the pending item, so neither info dialog nor toast follows.
						cancelTrackInfoErrorMonitor();
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							Audio366904.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(dialogId);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (!this.shareActionEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		// The refresh action exists only for expandable playlists. Progress requested before the
		// menu existed is shown now.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenActionReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass call gets the inflater and a false flag after this screen's items are
		// set.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean result = false;
		switch (itemId) {
			// The repeat choices apply only when a playlist exists, and change the mode without a
			// toast.
			case R.id.repeat_mode_off: {
				if (this.playlist == null) break;
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist == null) break;
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist == null) break;
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// The current-track action always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(audioServiceIntent);
				}
				result = true;
				break;
			}
			// Refresh saves the scroll position, then asks the manager to rebuild the playlist
			// from resources.
			case R.id.refresh: {
				this.savePlaylistState();
				this.expandPlaylist();
				Audio366904.getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
			}
			// Share prefers the service's title and location, then the local current track, then a
			// text built from the accent colour name.
			case R.id.share: {
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String titleText = this.audioService.getTitle();
					// The placeholder no_track title is not shared as a real title.
					if (titleText != null && titleText.length() > 0 && !titleText.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, titleText);
					}
					AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.hasLocation()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + item.location;
					}
				} else if (this.playlist != null && this.playlist.currentIndex() != -1) {
					shareText = this.describeTrack(this.playlist.currentItem());
				}
				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, AccentHelper.getAccentName(this, this.accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(shareIntent);
				result = true;
			}
		}
		if (!result) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainedInstance = false;
	}
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		TextView descriptionText;
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Sections without data are hidden, so the dialog shows only the fields that exist.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				View dialogArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View dialogArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView dialogArtistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (dialogArtistHeading != null) {
						dialogArtistHeading.setVisibility(View.VISIBLE);
					}
					if (dialogArtistLine != null) {
						dialogArtistLine.setVisibility(View.VISIBLE);
					}
					if (dialogArtistText != null) {
						dialogArtistText.setText(this.trackInfoArtist);
						dialogArtistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dialogArtistHeading != null) {
						dialogArtistHeading.setVisibility(View.GONE);
					}
					if (dialogArtistLine != null) {
						dialogArtistLine.setVisibility(View.GONE);
					}
					if (dialogArtistText != null) {
						dialogArtistText.setVisibility(View.GONE);
					}
				}
				View dialogAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View dialogAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView dialogAlbumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (dialogAlbumHeading != null) {
						dialogAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (dialogAlbumLine != null) {
						dialogAlbumLine.setVisibility(View.VISIBLE);
					}
					if (dialogAlbumText != null) {
						dialogAlbumText.setText(this.trackInfoAlbum);
						dialogAlbumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dialogAlbumHeading != null) {
						dialogAlbumHeading.setVisibility(View.GONE);
					}
					if (dialogAlbumLine != null) {
						dialogAlbumLine.setVisibility(View.GONE);
					}
					if (dialogAlbumText != null) {
						dialogAlbumText.setVisibility(View.GONE);
					}
				}
				View dialogYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View dialogYearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView dialogYearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (dialogYearHeading != null) {
						dialogYearHeading.setVisibility(View.VISIBLE);
					}
					if (dialogYearLine != null) {
						dialogYearLine.setVisibility(View.VISIBLE);
					}
					if (dialogYearText != null) {
						dialogYearText.setText(this.trackInfoYear);
						dialogYearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dialogYearHeading != null) {
						dialogYearHeading.setVisibility(View.GONE);
					}
					if (dialogYearLine != null) {
						dialogYearLine.setVisibility(View.GONE);
					}
					if (dialogYearText != null) {
						dialogYearText.setVisibility(View.GONE);
					}
				}
				View dialogShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View dialogShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView dialogShoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (dialogShoutcastHeading != null) {
						dialogShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (dialogShoutcastLine != null) {
						dialogShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (dialogShoutcastText != null) {
						dialogShoutcastText.setText(this.trackInfoShoutcast);
						dialogShoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dialogShoutcastHeading != null) {
						dialogShoutcastHeading.setVisibility(View.GONE);
					}
					if (dialogShoutcastLine != null) {
						dialogShoutcastLine.setVisibility(View.GONE);
					}
					if (dialogShoutcastText != null) {
						dialogShoutcastText.setVisibility(View.GONE);
					}
				}
				View dialogDescHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View dialogDescLine = this.trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (dialogDescHeading != null) {
						dialogDescHeading.setVisibility(View.VISIBLE);
					}
					if (dialogDescLine != null) {
						dialogDescLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable(){

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (dialogDescHeading != null) {
						dialogDescHeading.setVisibility(View.GONE);
					}
					if (dialogDescLine != null) {
						dialogDescLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			return;
		}
		// Dialog 3 starts a fetch for pendingTrackItem: asset and network items are read for their
		// tags, live streams have their stats page fetched.
		if (dialogId == 3) {
			if (this.pendingTrackItem != null) {
				if (!this.pendingTrackItem.source.isLive()) {
					final AudioItem requestItem = this.pendingTrackItem;
					final TrackInfoListener responseCallback = createTrackInfoCallback(requestItem);
					// Asset paths are resolved under the playlist folder. For example, location
					// "a.mp3" with the source path becomes
					// "Audio366904/playlist_833904_679314_366904/a.mp3".
					if (requestItem.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(responseCallback);
						this.infoTask = task;
						this.startTrackInfoErrorMonitor();
						try {
							String locationPath = requestItem.location;
							String playlistFolder = this.playlist != null ? this.playlist.folder : getSourcePath();
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								locationPath = playlistFolder + "/" + locationPath;
							}
							AssetFileDescriptor descriptor = this.getAssets().openFd(locationPath);
							task.execute(new AssetFileDescriptor[]{descriptor});
						}
						catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(createTrackInfoErrorRunnable(requestItem));
							}
						}
					} else {
						// Other non-live items have their location fetched over the network.
						final NetworkInfoTask task = new NetworkInfoTask(responseCallback);
						this.infoTask = task;
						this.startTrackInfoErrorMonitor();
						task.execute(new String[]{requestItem.location});
					}
					return;
				}
				// A live stream whose page was unreadable last time is not fetched again; empty
				// info is shown at once.
				if (this.differsFromLastHtml(this.pendingTrackItem.location)) {
					final AudioItem requestItem = this.pendingTrackItem;
					final DataFetcher.Listener responseCallback = createStreamInfoCallback(requestItem);
					final ResolveTask task = new ResolveTask(responseCallback);
					this.infoTask = task;
					this.startTrackInfoErrorMonitor();
					task.execute(new String[]{requestItem.location});
				} else {
					this.showTrackInfo(this.pendingTrackItem, ItemInfo.empty());
				}
			} else if (this.handler != null) {
				this.handler.post(createTrackInfoMissingRunnable());
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatItem;
		SubMenu subMenu;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null && (subMenu = shuffleItem.getSubMenu()) != null) {
			MenuItem itemToCheck = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (itemToCheck != null) {
				itemToCheck.setChecked(true);
			}
		}
		if ((repeatItem = menu.findItem(R.id.repeat_mode)) != null && (subMenu = repeatItem.getSubMenu()) != null) {
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			int repeatModeId = R.id.repeat_mode_off;
			switch (repeatMode) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					break;
			}
			MenuItem itemToCheck = subMenu.findItem(repeatModeId);
			if (itemToCheck != null) {
				itemToCheck.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
		switch (requestCode) {
			case 1: {
				// Codes 1 to 3 map to ringtone, notification and alarm.
				if (grantResult.length > 0 &&
						grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResult.length > 0 &&
						grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResult.length > 0 &&
						grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permission, grantResult);
				break;
			}
		}
		// The pending operation is cleared after any answer, granted or not.
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = readPlaylistStatus();
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration instance is being retained; onPause clears the flag.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise the last
		// stored value is kept.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		Intent serviceIntent;
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The bind uses the START action with player type 0; playTrack binds with its play intent
		// when no bind is active.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			serviceIntent = new Intent("song.gururandawa.isharetere.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("song.gururandawa.isharetere.extra.PLAYER_TYPE",
					0);
			this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("song.gururandawa.isharetere.broadcast.STATE_CHANGED");
			intentFilter.addAction("song.gururandawa.isharetere.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("song.gururandawa.isharetere.broadcast.POSITION_CHANGED");
			intentFilter.addAction("song.gururandawa.isharetere.broadcast.TRACK_CHANGED");
			intentFilter.addAction("song.gururandawa.isharetere.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("song.gururandawa.isharetere.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("song.gururandawa.isharetere.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		// The playlist receiver's actions are built from the manager's prefix and must match the
		// broadcast names the manager sends.
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Shows the current state right away; the service connection refreshes the controls again
		// once it arrives.
		this.refreshPlaybackControls();
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is saving or expanding.
		if (this.playlistExpandable && !isPlaylistSavingOrExpanding()) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}
		// Unbinding resets both flags so the next onStart binds again, also for a bind whose
		// connection has not arrived yet or was lost.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Dropping the cached views makes the next refresh look them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColor(toolbarIconColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Second step of setting a sound: stores the operation and row, then asks for the storage
	 * permission or, when it is held, sets the sound at once.
	 */
	private void handleStoragePermission(int operationType, int trackIndex) {
		this.permissionRequestCode = operationType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user confirms the
			// explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showPermissionDialog(this.getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int whichButton) {
								switch (whichButton) {
									// The stored permissionRequestCode becomes the request code,
									// so the result maps back to the operation.
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio366904.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The operation type doubles as the permission request code, so
				// onRequestPermissionsResult knows which sound to set.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						operationType);
			}
		} else {
			// With permission held, operations 1 to 3 map to ringtone, notification and alarm.
			switch (operationType) {
				case 1: {
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}
	/**
	 * Applies the mode to the local and service playlists, redraws the indicator, stores the mode
	 * and shows the toast when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist servicePlaylist;
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			// Switching to SHUFFLE reshuffles the local playlist; SEQUENTIAL leaves the order as
			// is.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service playlist is reshuffled only when there is no local playlist or isSimilarTo
		// reports false for it.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
					!servicePlaylist.isSimilarTo(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREF, mode.name());
				// commit writes the preference synchronously, so getShuffleMode reads the new
				// value immediately.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Colours the player controls: -1 takes the primary colour from the toolbar theme, any other
	 * value is used as the primary colour directly.
	 */
	private void applyThemeColor(int toolbarColor) {
		int iconColor = toolbarColor;
		if (iconColor == -1) {
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				this.primaryColor = iconColor = ThemeUtils.getToolbarColor(ThemeUtils.createTheme(this, themeRes));
			}
		} else {
			this.primaryColor = iconColor;
		}
		// The secondary colour starts equal to the primary and is derived from the toolbar theme
		// when one resolves; it colours the inactive indicators.
		this.secondaryColor = this.primaryColor;
		int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createTheme(this, themeRes), this.primaryColor);
		}
		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}
		ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) this.findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}
	}
	/**
	 * Sequential mode shows the shuffle icon in the secondary colour; shuffle keeps the current
	 * drawable and tints it with the primary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int iconColor;
		ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(this.getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					iconColor = this.secondaryColor;
					break;
				}
				case SHUFFLE: {
					iconColor = this.primaryColor;
					break;
				}
				default: {
					indicator.setImageDrawable(this.getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Shows the current playlist, starts a cache sync, restores the scroll position and handles
	 * any pending autoplay or refresh request.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
							this,
							this,
							this.playlist, R.layout.audio_list_row_audio366904));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is the first fully visible row saved by savePlaylistState.
			int currentIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(currentIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			Playlist servicePlaylist;
			if (this.autoPlayTrack >= 0) {
				servicePlaylist = this.audioService.getPlaylist();
				boolean isSamePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
				// Plays the requested track when the service is active, or when it is paused on a
				// different playlist.
				if (this.audioService.isActive() || (this.audioService.isPaused()) && !isSamePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// With no autoplay and no pending refresh there is nothing more to do.
				if (!this.pendingRefresh) {
					return;
				}
				servicePlaylist = this.audioService.getPlaylist();
				boolean isSamePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
				if (this.audioService.isActive() || (this.audioService.isPaused()) && !isSamePlaylist) {
					this.playTrack(0);
				}
			}
			this.pendingRefresh = false;
		}
	}
	/**
	 * The manager loads the file in its service and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; maxAgeMillis is passed through as the maximum age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(getPlaylistManagerPrefix() + "action.LOAD",
				null, this, getPlaylistManagerClass());
		loadIntent.putExtra("song.gururandawa.isharetere.PlaylistManager.extra.FILENAME",
				getPlaylistFilename());
		loadIntent.putExtra("song.gururandawa.isharetere.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		this.startService(loadIntent);
	}
	/**
	 * One Toast is reused, so a new message replaces the previous one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Collapses the refresh action and drops any deferred progress request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressWhenActionReady = false;
	}
	/**
	 * Applies the mode to the service and local playlist, redraws the indicator, then stores it
	 * with a synchronous commit.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * With the menu item present the progress shows now; otherwise the request waits in
	 * progressWhenActionReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean notify = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			notify = false;
		}
		progressWhenActionReady = notify;
	}

	/**
	 * The blink may have left the time hidden, so it is made visible after stopping.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the dialog fields for a stream: stats info adds its song title and a stats block,
	 * empty info leaves only the title and description.
	 */
	private void setStreamTrackInfo(AudioItem item, ItemInfo info) {
		String shoutcastText;
		if (info != null && info != ItemInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is placed below the item title after two line separators.
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// The stats block lists online status, current and unique listeners, peak and maximum
			// listeners, and bitrate, one per line.
			shoutcastText = new StringBuilder()
					.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so their dialog sections hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a fetch: closes the progress dialog and opens the info dialog with the received info.
	 */
	void showTrackInfo(final AudioItem item, final ItemInfo info) {
		// The task and pending item are cleared at once, so a recreation in the meantime does not
		// restart the fetch.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			// The dialog swap is posted to the handler so it runs on the main thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio366904.this.removeDialog(3);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio366904.this.showDialog(2);
					differsFromLastHtml(item.location);
				}
			});
		}
	}

	/**
	 * Lines up the local playlist with the one the service holds and then hands the local playlist
	 * to the service.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When both are the same playlist but no longer match, the local cursor moves to
				// the service's current track.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int trackIndex = servicePlaylist.currentIndex();
					// The service's index is trusted only when it still points at the service's
					// current item; otherwise the item is searched in the local list, first as an
					// item and then by location.
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = playlist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfLocation(item.location);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index not found in the local list leaves the local cursor where it was.
					if (playlist.hasItem(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			// From here the service plays the activity's instance, starting at track 0.
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Checks mounted external storage, the row, live streams and phone support, then asks
	 * SetRingtoneService to set the sound; each failing check shows its own toast.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.hasItem(trackIndex)) {
					item = playlist.itemAt(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					// A live stream cannot be saved as a sound.
					if (item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs phone service; notification and alarm sounds do
					// not.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("song.gururandawa.isharetere.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("song.gururandawa.isharetere.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("song.gururandawa.isharetere.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Applies service broadcasts to the controls, ignoring every broadcast while the service plays
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio366904.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("song.gururandawa.isharetere.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("song.gururandawa.isharetere.extra.STATE");
				intent.getIntExtra("song.gururandawa.isharetere.extra.PLAYER_TYPE", 0);
				// The state extra is the name of a PlaybackState constant, turned back into the
				// enum with valueOf.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing resets the seek bar and time to zero and shows the pause button
					// before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						Audio366904.this.updatePlayPauseButtons(true);
						Audio366904.this.stopTimeBlink();
						if (Audio366904.this.seekBar != null) {
							Audio366904.this.seekBar.setProgress(0);
						}
						Audio366904.this.setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackControls();
						Audio366904.this.updatePlayPauseButtons(true);
						Audio366904.this.stopTimeBlink();
						break;
					// Paused shows the play button and starts blinking the time.
					case Paused:
						Audio366904.this.updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Stopped resets the position and clears a real title, leaving the no_track
					// placeholder in place.
					case Stopped:
						if (Audio366904.this.seekBar == null) {
							Audio366904.this.seekBar = (SeekBar) Audio366904.this.findViewById(R.id.seekbar);
						}
						if (Audio366904.this.seekBar != null) {
							Audio366904.this.seekBar.setProgress(0);
						}
						Audio366904.this.setCurrentTimeText("0:00");
						Audio366904.this.updatePlayPauseButtons(false);
						Audio366904.this.stopTimeBlink();
						if (Audio366904.this.statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Each state change redraws the list so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position updates move the seek bar only after refreshPlaybackControls has found it.
			if ("song.gururandawa.isharetere.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio366904.this.seekBar != null) {
					int progress = intent.getIntExtra("song.gururandawa.isharetere.extra.SEEK_POSITION",
							0);
					Audio366904.this.seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
				return;
			}
			// An empty now-playing text shows the no_track placeholder; a stopped service blanks a
			// real title.
			if ("song.gururandawa.isharetere.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("song.gururandawa.isharetere.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if ("song.gururandawa.isharetere.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// An error message replaces the title; a broadcast without one changes nothing.
			if ("song.gururandawa.isharetere.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("song.gururandawa.isharetere.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces the local
	 * one, a missing saved file triggers an expansion, and an expansion error stops the progress
	 * display.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isSamePlaylist = true;
			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
				// Compared before the local playlist is replaced. The flag is false when no
				// service is bound or the service holds a different playlist; a service with no
				// playlist counts as the same.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio366904.this.playlist)) {
					isSamePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Audio366904.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio366904.this.getShuffleMode();
				Playlist playlist = getManagerPlaylist();
				if (playlist != null) {
					// The manager's playlist takes the modes stored in preferences, not its own.
					Audio366904.this.playlist = playlist;
					Audio366904.this.playlist.repeatMode = repeatMode;
					Audio366904.this.playlist.shuffleMode = shuffleMode;
					Audio366904.this.syncServicePlaylist(Audio366904.this.playlist);
					Audio366904.this.refreshList();
					Audio366904.this.updateShuffleIndicator(Audio366904.this.getShuffleMode());
					Audio366904.this.updateRepeatIndicator(Audio366904.this.getRepeatMode());
					// A freshly loaded playlist is written back through the manager.
					Audio366904.this.savePlaylist();
					// The flag is true only with a bound service, so the service is non-null here.
					if (isSamePlaylist) {
						audioService.setPlaylist(Audio366904.this.playlist);
						audioService.trackIndex = 0;
					}
					Audio366904.this.refreshPlaybackControls();
					if (audioService != null && Audio366904.this.isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				Audio366904.this.expandPlaylist();
			} else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio366904.this.playlist)) {
					isSamePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Audio366904.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio366904.this.getShuffleMode();
				Playlist playlist = getManagerPlaylist();
				if (playlist != null) {
					Audio366904.this.playlist = playlist;
					Audio366904.this.playlist.repeatMode = repeatMode;
					Audio366904.this.playlist.shuffleMode = shuffleMode;
					Audio366904.this.syncServicePlaylist(Audio366904.this.playlist);
					Audio366904.this.refreshList();
					Audio366904.this.updateShuffleIndicator(Audio366904.this.getShuffleMode());
					Audio366904.this.updateRepeatIndicator(Audio366904.this.getRepeatMode());
					if (isSamePlaylist) {
						Audio366904.this.audioService.setPlaylist(Audio366904.this.playlist);
						Audio366904.this.audioService.trackIndex = 0;
					}
				}
				// Progress stops whether or not the manager supplied a playlist.
				Audio366904.this.hideRefreshProgress();
			} else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
			} else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
				String statusName = intent.getStringExtra("song.gururandawa.isharetere.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only an expansion error changes the screen; save and load errors are
					// ignored.
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Toasts the result of SetRingtoneService; a missing type extra is treated as a ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int ringtoneType = intent.getIntExtra("song.gururandawa.isharetere.SetRingtoneService.RINGTONE_TYPE",
					RingtoneManager.TYPE_RINGTONE);
			if (!"song.gururandawa.isharetere.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("song.gururandawa.isharetere.SetRingtoneService.ERROR".equals(action)) {
					Toast.makeText(Audio366904.this, getString(R.string.unable_to_set_sound, getSoundTypeName(ringtoneType),
							intent.getStringExtra("song.gururandawa.isharetere.SetRingtoneService.MESSAGE")), Toast.LENGTH_LONG).show();
				}
				return;
			}
			Toast.makeText(Audio366904.this, getString(R.string.ringtone_set, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Off shows the repeat icon in the secondary colour; one-track shows the repeat-one icon and
	 * all-tracks the repeat icon, both in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int iconColor;
			switch (mode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					iconColor = secondaryColor;
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					iconColor = primaryColor;
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					// Repeating all tracks shows the plain repeat icon in the primary colour.
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconColor = primaryColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shared preferences file holding the repeat and shuffle modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF when none is stored; the playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for an unknown name instead of returning
			// null.
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(SHUFFLE_MODE_PREF,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	/**
	 * Stores the list scroll position and, with a playlist, its playback state name and current
	 * index, committing synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; position 0 is stored instead.
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if (this.playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist; most playback UI checks go through it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Both buttons share one listener, which tells them apart by the button argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Below API 23 writing system settings needs no runtime grant, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * First step for setting a sound on API 23 and up: stores the operation, then offers to open
	 * the system screen for writing settings.
	 */
	private void handleWriteSettingsPermission(int operationType, int trackIndex) {
		this.permissionRequestCode = operationType;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The screen opens for this package, and its result returns to
								// onActivityResult as request code 50.
								intent.setData(Uri.parse("package:song.gururandawa.isharetere"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	/**
	 * The text is kept in statusText so it is saved with the instance state and restored in
	 * onCreate.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * The playlist is published to the manager before the SAVE request is sent, so the manager
	 * saves the current instance.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(getPlaylistManagerPrefix() + "action.SAVE",
				null, this, getPlaylistManagerClass());
		saveIntent.putExtra("song.gururandawa.isharetere.PlaylistManager.extra.FILENAME",
				getPlaylistFilename());
		setManagerPlaylist(this.playlist);
		this.startService(saveIntent);
	}
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as having phone service; only PHONE_TYPE_NONE
		// counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service; controls are enabled only
	 * while the service plays this playlist.
	 */
	private void refreshPlaybackControls() {
		// The seek bar is looked up on every call because onStop drops the reference.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service when there is no view reference, no
					// status text or only the no_track placeholder.
					if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String timeText = "0:00";
					// A position of -1 means none is known, so the bar and time start at 0.
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
					timeText = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					}
					setTotalTimeText(timeText);
					// While playing, the progress poll starts one second later and keeps reposting
					// itself.
					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// programmatic progress changes are ignored.
						if (!fromUser || Audio366904.this.audioService == null) {
							return;
						}
						if (Audio366904.this.isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTimeBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
	 * the answer arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND",
				null, getApplicationContext(), getPlaylistManagerClass());
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.sourcePath = getSourcePath();
		builder.expansion = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = Audio366904.this.getShuffleMode();
		builder.repeatMode = Audio366904.this.getRepeatMode();
		builder.id = Audio366904.this.getClass().getName();
		// The published shell carries the source path, stored modes and class name as id that the
		// expanded playlist starts from.
		setManagerPlaylist(builder.build());
		expandIntent.putExtra("song.gururandawa.isharetere.PlaylistManager.extra.FILES_RES_ID",
				getTrackFilesRes());
		expandIntent.putExtra("song.gururandawa.isharetere.PlaylistManager.extra.TITLES_RES_ID",
				getTrackTitlesRes());
		expandIntent.putExtra("song.gururandawa.isharetere.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				getTrackDescriptionsRes());
		expandIntent.putExtra("song.gururandawa.isharetere.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				getTrackTypesRes());
		expandIntent.putExtra("song.gururandawa.isharetere.PlaylistManager.extra.FILENAME",
				getPlaylistFilename());
		expandIntent.putExtra("song.gururandawa.isharetere.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(expandIntent);
		this.showRefreshProgress();
	}

	/**
	 * Negative positions carry no row and are ignored; any other row starts playing.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		Audio366904.getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.hasItem(position)) {
			return;
		}
		AudioItem item = playlist.itemAt(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		addPlaybackAndCacheItems(menu, position, item);
	}

	/**
	 * Adds the playback (14-18) and cache (11-13, 19) entries, each only where
	 * onContextItemSelected would act on it.
	 */
	private void addPlaybackAndCacheItems(ContextMenu menu, int position, AudioItem item) {
		// heldByService needs the service to hold this playlist and the row to be playable;
		// current additionally needs the row's item to be the service's current item.
		boolean heldByService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isPlayableAt(position);
		boolean current = heldByService && AudioItem.isSameTrack(item, audioService.getCurrentItem());
		if (audioService != null && playlist.isPlayableAt(position)) {
			// A paused current track offers resume; play is offered unless the current track is
			// already playing.
			if (current && audioService.isPaused()) {
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			} else if (!current || !audioService.isPlaying()) {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}
		}
		if (current && audioService.isPlaying()) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (current && (audioService.isPlaying() || audioService.isPaused())) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Resetting progress is offered for the current track, or for a remote item when both
		// services are bound.
		if (current || (audioService != null && cacheService != null && item != null && item.isRemote())) {
			menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
		}
		// Cache entries apply only to remote tracks that are not live streams.
		if (item == null || !item.isRemote() || item.source.isLive()) {
			return;
		}
		// An untracked location counts as NONE.
		CacheItem.Status status = cacheService != null && cacheService.isTracked(item.location)
				? cacheService.getCacheItem(item.location).status : CacheItem.Status.NONE;
		boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
		boolean cached = cacheService != null && cacheService.hasCached(item.location);
		// Download offers appear only for a track neither queued, downloading nor cached.
		if (!downloading && !cached) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		if (cached) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}
	// Reconciles cache entries with the playlist and the current playback state.
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (Audio366904.this.playlist != null && Audio366904.this.cacheService != null) {
				boolean keepFiles = CachePrefs.keepCached();
				boolean autoDownload = CachePrefs.autoDownload();
				if (Audio366904.this.audioService != null) {
					boolean audioSamePlaylist = Audio366904.this.playlist.isSamePlaylist(Audio366904.this.audioService.getPlaylist());
					// When the service holds another playlist, tracks are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem audioCurItem = audioSamePlaylist ? Audio366904.this.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks && !this.isCancelled(); trackIndex++) {
						AudioItem track = Audio366904.this.playlist.itemAt(trackIndex);
						if (track != null) {
							String currentTrackLocation = track.location;
							boolean isCurrentTrack = track.isSameTrackAs(audioCurItem);
							if (Audio366904.this.cacheService.isTracked(currentTrackLocation)) {
								CacheItem cacheItem = Audio366904.this.cacheService.getCacheItem(currentTrackLocation);
								// A kept entry loses its cached mark when files are not to be kept
								// or its file is gone.
								if (cacheItem.keepOnDisk) {
									if (!(keepFiles && cachedFileExists(cacheItem.cachePath))) {
										Audio366904.this.cacheService.setItemCached(currentTrackLocation, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (keepFiles && cachedFileExists(cacheItem.cachePath)) {
										cacheService.setItemCached(currentTrackLocation, true);
									} else {
										cacheService.setItemStatus(currentTrackLocation, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status itemStatus = cacheItem.status;
								// Queued remote tracks start downloading when auto-download is on.
								if (autoDownload && itemStatus == CacheItem.Status.QUEUED) {
									if (track.isRemote() && !track.source.isLive()) {
										cacheService.downloadFile(track.location);
									}
								} else if ((itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING) && (!audioSamePlaylist || !isCurrentTrack)) {
									cacheService.setItemStatus(currentTrackLocation, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track mirrors the service: streaming or playing while
							// playing, paused while paused; a stopped service leaves it untouched.
							if (audioSamePlaylist && isCurrentTrack) {
								CacheItem.Status newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								cacheService.setItemStatus(currentTrackLocation, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the on-disk reconciliation runs.
					int numTracks = playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
						AudioItem track = playlist.itemAt(trackIndex);
						if (track != null) {
							String currentTrackLocation = track.location;
							if (cacheService.isTracked(currentTrackLocation)) {
								CacheItem cacheItem = cacheService.getCacheItem(currentTrackLocation);
								if (cacheItem.keepOnDisk) {
									if (keepFiles && cachedFileExists(cacheItem.cachePath)) {
										continue;
									}
									cacheService.setItemCached(currentTrackLocation, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (keepFiles && cachedFileExists(cacheItem.cachePath)) {
										cacheService.setItemCached(currentTrackLocation, true);
									} else {
										cacheService.setItemStatus(currentTrackLocation, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object arg) {
			Boolean changed = (Boolean)arg;
			if (!this.isCancelled() && changed.booleanValue() && Audio366904.this.recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the seek bar and time from the service each second, reposting itself while playback
	 * continues.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// The chain ends as soon as the service reports it is not playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Cancels any running sync before starting a fresh one, so only the latest run redraws the
	 * list.
	 */
	private void startCacheSync() {
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new CacheSyncTask();
		this.cacheSyncTask.execute();
	}

	/**
	 * Shows the error toast in place of the info dialog as soon as the fetch has recorded an error
	 * in fetchErrorMessage, or when no info arrives in time.
	 */
	private void startTrackInfoErrorMonitor() {
		// Any earlier monitor is removed first, so one fetch is watched at a time.
		cancelTrackInfoErrorMonitor();
		this.fetchErrorMessage = null;
		final Runnable missing = createTrackInfoMissingRunnable();
		// The deadline uses uptime, so time spent in deep sleep does not count toward the 20 s.
		final long deadline = SystemClock.uptimeMillis() + TRACK_INFO_TIMEOUT_MILLIS;
		this.trackInfoErrorMonitor = new Runnable() {
			@Override
			public void run() {
				// Stops polling once an error is recorded or the deadline passes; otherwise it
				// checks again 200 ms later.
				if (fetchErrorMessage != null || SystemClock.uptimeMillis() >= deadline) {
					missing.run();
				} else {
					handler.postDelayed(this, TRACK_INFO_CHECK_MILLIS);
				}
			}
		};
		this.handler.postDelayed(this.trackInfoErrorMonitor, TRACK_INFO_CHECK_MILLIS);
	}

	/**
	 * Removes the pending poll so no error toast follows; safe to call when no monitor runs.
	 */
	void cancelTrackInfoErrorMonitor() {
		if (this.trackInfoErrorMonitor != null) {
			this.handler.removeCallbacks(this.trackInfoErrorMonitor);
			this.trackInfoErrorMonitor = null;
		}
	}

	/**
	 * A live stream's stats page arrived: its stats fill the info dialog. A page that can't be read
	 * marks the stream's URL in lastBadHtml, so it is not fetched again, and shows empty info.
	 */
	void onStreamStatsLoaded(AudioItem item, FetchedData data) {
		cancelTrackInfoErrorMonitor();
		// Missing data is passed to the parser as null text.
		ItemInfo info = ItemInfo.parse(data != null ? data.text : null);
		if (info == null) {
			this.lastBadHtml = item.location;
			info = ItemInfo.empty();
		}
		showTrackInfo(item, info);
	}

	/** Records the track whose info was shown, as the screen's other actions do. */
	void addCurrentTrackToHistory() {
		Audio366904.getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}

	/** The info dialog opens at the top of its text. */
	void showTrackInfoContainer() {
		this.trackInfoScrollY = 0;
		if (this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.scrollTo(0, 0);
			}
		}
	}

	// The values that are this screen's own; another audio screen returns its own.
	protected String getPlaylistFilename() {
		return PLAYLIST_FILENAME;
	}

	protected String getLegacyCacheFilename() {
		return LEGACY_CACHE_FILENAME;
	}

	protected int getActivityTitleRes() {
		return R.string.Audio366904_activity_title;
	}

	protected int getTrackFilesRes() {
		return R.array.Audio366904_track_files;
	}

	protected int getTrackTitlesRes() {
		return R.array.Audio366904_track_titles;
	}

	protected int getTrackDescriptionsRes() {
		return R.array.Audio366904_track_descriptions;
	}

	protected int getTrackTypesRes() {
		return R.array.Audio366904_track_types;
	}

	/**
	 * Folder of the playlist's assets, used to build the playlist and to resolve asset paths for
	 * the info fetch.
	 */
	protected String getSourcePath() {
		return "Audio366904/playlist_833904_679314_366904";
	}

	/**
	 * Prefix of every manager action and broadcast name; the receiver filter built in onStart must
	 * match it.
	 */
	protected String getPlaylistManagerPrefix() {
		return Audio366904_PlaylistManager.getActionPrefix();
	}

	protected Class<?> getPlaylistManagerClass() {
		return Audio366904_PlaylistManager.class;
	}

	/**
	 * Intent the service can run to reload this screen's playlist file.
	 */
	protected Intent createPlaylistLoadIntent(String filename) {
		return Audio366904_PlaylistManager.createLoadIntent(this, filename);
	}

	protected PlaylistStatus readPlaylistStatus() {
		return Audio366904_PlaylistManager.readStatus(this);
	}

	protected boolean isPlaylistLoading() {
		return Audio366904_PlaylistManager.isLoading(this);
	}

	protected boolean isPlaylistExpanding() {
		return Audio366904_PlaylistManager.isExpanding(this);
	}

	protected boolean isPlaylistSavingOrExpanding() {
		return Audio366904_PlaylistManager.isSavingOrExpanding(this);
	}

	protected Playlist getManagerPlaylist() {
		return Audio366904_PlaylistManager.getCurrentPlaylist();
	}

	/**
	 * Sets the playlist the manager works on; savePlaylist and expandPlaylist set it before
	 * sending their requests.
	 */
	protected void setManagerPlaylist(Playlist playlist) {
		Audio366904_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * Receives the tags read from an asset or network track.
	 */
	protected TrackInfoListener createTrackInfoCallback(AudioItem item) {
		return new Audio366904_TrackInfoCallback(this, item);
	}

	/**
	 * Receives the fetched stats page of a live stream.
	 */
	protected DataFetcher.Listener createStreamInfoCallback(AudioItem item) {
		return new Audio366904_StreamInfoCallback(this, item);
	}

	/**
	 * Shown when an asset track could not be opened for its info.
	 */
	protected Runnable createTrackInfoErrorRunnable(AudioItem item) {
		return new Audio366904_TrackInfoErrorRunnable(this, item);
	}

	/**
	 * Posted when info is missing or the fetch reported an error or timed out.
	 */
	protected Runnable createTrackInfoMissingRunnable() {
		return new Audio366904_TrackInfoMissingRunnable(this);
	}
}
