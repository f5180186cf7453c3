/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, reports
 * each outcome by local broadcast, and stores its latest status in private SharedPreferences. The
 * intent action picks the job: onHandleIntent dispatches to loadPlaylist, to an inline expand
 * built with Playlist.PlaylistBuilder from four string-array resources, or to savePlaylist. The
 * static currentPlaylist is the shared state: a successful load or expand replaces it, and expand
 * and save read it. Cancel requests are seen before queueing and flag the running loader or
 * builder, while the static helpers read the stored status so other components can tell whether
 * work is in progress.
 */
package com.beldevik.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524541_PlaylistManager extends IntentService {

	/**
	 * Static, so a playlist loaded by one service instance is still there for an expand or save
	 * handled by a later instance; setCurrentPlaylist can also replace it from outside.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read or changed by onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Once set, it stays true for the rest of this instance, so any later load or expand on the
	 * same instance also reports as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio524541_PlaylistManager() {
		super("Audio524541_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing; only a running or pending load is marked
		// cancelled. A running builder is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileLoader != null && (this.fileLoader.isRunning() || this.fileLoader.isPending())) {
				this.fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio524541_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.fileLoader != null) {
					this.fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent then does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio524541_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio524541_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(Audio524541_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing filename gives an error broadcast with no filename extra, while an
				// empty one sends the empty string.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a load cancelled midway reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null) {
						final Intent notloadedIntent = new Intent();
						notloadedIntent.setAction(Audio524541_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notloadedIntent.putExtra(Audio524541_PlaylistManager.EXTRA_STATUS, this.status.name());
						notloadedIntent.putExtra(Audio524541_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(notloadedIntent);
					} else {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio524541_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful load.
						currentPlaylist = playlist;
						loadedIntent.putExtra(Audio524541_PlaylistManager.EXTRA_FILENAME, filename);
						loadedIntent.putExtra(Audio524541_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(loadedIntent);
					}
				}
			} else if (Audio524541_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once, so a concurrent setCurrentPlaylist cannot swap the source
				// during the expand.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
				     final String prevPlaylistId = sourcePlaylist.id;
					 // All four resource ids must be supplied; a missing extra leaves 0, which
					 // getStringArray rejects with Resources.NotFoundException.
					 final int filesResourceId = intent.getIntExtra(Audio524541_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					 final int titlesResourceId = intent.getIntExtra(Audio524541_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					 final int descriptionsResourceId = intent.getIntExtra(Audio524541_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);	
					 final int trackTypesResourceId = intent.getIntExtra(Audio524541_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					 final String filename = intent.getStringExtra(Audio524541_PlaylistManager.EXTRA_FILENAME);
					 // A null filename passes this test, because "".equals(null) is false, so with
					 // the flag set savePlaylist later reports ERROR_SAVING for it.
					 final boolean saveToFile = (!"".equals(filename) && intent.getBooleanExtra(Audio524541_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) ;
					 final Playlist playlist;
					 // A cancel that arrived before building returns early without creating a
					 // builder.
					 if (this.cancelled) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, sourcePlaylist.id);
							playlist = null;
							return;
					 }
					 else if (sourcePlaylist != null) {
						 final Resources resources = this.getResources();
						 if (resources == null) {
							 playlist = null;
						 } else {
							 // Kept in a field so a cancel request or onDestroy can reach the
							 // running build.
							 this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							 if (this.builder == null) {
								 playlist = null;
							 } else {
								 final String[] filePaths = resources.getStringArray(filesResourceId);
								 final String[] titles = resources.getStringArray(titlesResourceId);
								 final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								 final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								 // The expanded playlist keeps the source's id, name, source,
								 // shuffle and repeat modes and owner class; only the tracks come
								 // from the resources.
								 this.builder.source = sourcePlaylist.source;
								 this.builder.shuffleMode = sourcePlaylist.shuffleMode;
								 this.builder.repeatMode = sourcePlaylist.repeatMode;
								 this.builder.ownerClass = sourcePlaylist.ownerClass;
								 playlist = this.builder.setTracks(filePaths, titles, descriptions, trackTypes).build();
							 }
						 }
					 }
					 else playlist = null;
					 // Builder cancellation is checked before a null result, so a cancelled build
					 // reports CANCELLED_EXPANDING rather than an error.
					 if (this.builder != null && this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, prevPlaylistId);
					 }
					 else if (playlist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, prevPlaylistId);
					 } else {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, not the source one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist == null) {
						} else {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(Audio524541_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(Audio524541_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// first and then a saved or error broadcast, and the status moves on to
						// SAVING.
						if (saveToFile) this.savePlaylist(playlist, filename);
					 }
				}
			} else if (Audio524541_PlaylistManager.ACTION_SAVE.equals(action)) {
				// With SAVING set, isBusySaving reports true and onDestroy leaves the file loader
				// running.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Audio524541_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (Audio524541_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is fresh
	 * enough; otherwise it returns null and the status tells why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.fileLoader = new Playlist.PlaylistFile();
		if (this.fileLoader != null) {
       		try {
       			// Time is taken before the load. With maxAge 86400000 and a file modified 90000000
       			// ms earlier, age exceeds maxAge and the status is STALE; a negative age, from a
       			// future timestamp, is also stale, and maxAge 0 or less skips the check.
       			final long currentTime = System.currentTimeMillis();
       			this.fileLoader.load(this, filename);
       			if (!this.fileLoader.isCancelled() && !this.fileLoader.isFailed()) {
       				final long age = (currentTime - this.fileLoader.lastModified);
       				if (maxAge > 0 && (age < 0 || age > maxAge)) {
       					this.setStatus(PlaylistStatus.STALE);
       				} else {
       					result = this.fileLoader.toPlaylist(this);
       					this.setStatus(PlaylistStatus.FRESH);
       					// AudioService is told about the playlist before the caller broadcasts it.
       					AudioService.onPlaylistLoaded(result);
       				}
       			} else if (this.fileLoader.isFailed()) {
       				this.setStatus(PlaylistStatus.ERROR_LOADING);
       			}
       		} catch (FileNotFoundException ex) {
       			this.setStatus(PlaylistStatus.NOT_FOUND);
       		} catch (IOException ex) {
    			ex.printStackTrace();
       			this.setStatus(PlaylistStatus.ERROR_LOADING);
       		}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, such as a save before anything was loaded, or a missing or empty
		// filename ends with ERROR_SAVING and an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);	
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a cancel request during the save reaches this writer and not
			// an earlier loader.
			this.fileLoader = new Playlist.PlaylistFile(playlist);
			if (this.fileLoader == null) {
				return;
			}
			try {
				this.fileLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(Audio524541_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio524541_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(savedIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);	
			}
		}
	}
	
	/**
	 * Sets the field for this instance and persists the name; commit writes synchronously, so
	 * getStatus in other components sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(Audio524541_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
     		if (editor != null) {
     			editor.putString(Audio524541_PlaylistManager.KEY_STATUS, status.name());
     			editor.commit();
        	}
        }
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Audio524541_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status name, since every failure shares one
		// broadcast action.
		errorIntent.putExtra(Audio524541_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) errorIntent.putExtra(Audio524541_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(Audio524541_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(errorIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Passes maxAge 0, so loadPlaylist skips the age check; the one-day default applies only when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio524541_PlaylistManager.ACTION_LOAD, null, context, Audio524541_PlaylistManager.class);
		intent.putExtra(Audio524541_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio524541_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; the stored string comes only from setStatus,
	 * which writes a constant's name, so valueOf finds it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(Audio524541_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
     		if (sharedPreferences.contains(Audio524541_PlaylistManager.KEY_STATUS)) {
     			result = PlaylistStatus.valueOf(sharedPreferences.getString(Audio524541_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
     		}
        }
        return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audio524541_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading, since an expand reads and replaces the shared playlist.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		final PlaylistStatus status = Audio524541_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		final PlaylistStatus status = Audio524541_PlaylistManager.getStatus(context);
		// EXPANDING also counts as saving, since an expand ends in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
		
    private static final String PREFS_NAME = "com.beldevik.myapp.Audio524541.PlaylistManager";
    private static String KEY_STATUS = "STATUS";
    
	// magic strings
	
	public static final String ACTION_PREFIX = getActionPrefix();

	public static String getActionPrefix() {
		return "com.beldevik.myapp.Audio524541.PlaylistManager.";
	}
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use their own prefix, separate from the action and broadcast names, so receivers
	 * must use these constants and not build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.beldevik.myapp.PlaylistManager.";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

}
