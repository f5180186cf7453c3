/*
 * Loads a saved playlist from a file, rebuilds the current playlist from string-array resources,
 * and saves a playlist back to a file, reporting each outcome as a local broadcast. Requests
 * arrive as intents, and their action picks a branch in onHandleIntent; these branches run one at
 * a time on the worker thread. A cancel intent is acted on at once in onStartCommand, which flags
 * the shared volatile fields cancelled, playlistFile and builder. The result of a successful load
 * or expand becomes the static current playlist, which later expand and save requests read, so one
 * of those must have set it first. Each status change is also written to private shared
 * preferences so other components can poll it through the static helpers.
 */
package com.beldevik.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524521_PlaylistManager extends IntentService
{
  /**
   * Actions and broadcasts append to this prefix, so senders and receivers must match the full
   * string; the extra keys below use their own fixed prefix and do not follow it.
   */
  public static String getActionPrefix()
  {
    return "com.beldevik.myapp.Audio524521.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_PARAM_FILE_NAME = "com.beldevik.myapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.beldevik.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.beldevik.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_PLAYLIST_ID = "com.beldevik.myapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_STATUS = "com.beldevik.myapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PARAM_TITLES_RES_ID = "com.beldevik.myapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_FILES_RES_ID = "com.beldevik.myapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.beldevik.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.beldevik.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Current playlist.
     */
    private static Playlist currentPlaylist;

    /** 
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcaster;

	/** status property */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The playlist file being loaded or saved.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * The playlist builder used when expanding the playlist.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /** true if load or expand operation has been requested to be cancelled */
    private volatile boolean cancelled;

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist current)
    {
    	// Static, so the playlist outlives each service instance; load and expand replace it,
    	// while expand and save read it.
    	currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    public Audio524521_PlaylistManager() {
        super("Audio524521_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Must be set before any intent is handled, since every result and error path sends
    	// through it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// A save in progress, with status SAVING, keeps its file state; a load still running or
    	// pending is marked cancelled.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
    	{
    		// mark the file operation as cancelled
    		playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    	}

    	if (builder != null && (builder.isRunning() || builder.isPending()))
    	{
    		builder.cancel();
    	}

    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This runs on the main thread before the intent is queued. Without it a cancel would wait
    	// in the queue behind the load or expand it is meant to stop, because IntentService
    	// handles intents in order.
    	if (intent != null)
    	{
        final String action = intent.getAction();
    	if (ACTION_CANCEL.equals(action))
    	{
    		// The worker thread reads these flags, which is why the fields are volatile.
    		cancelled = true;
    		if (playlistFile != null)
    		{
    			// mark the file operation as cancelled
    			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    		}
    		
        	if (builder != null)
        	{
        		builder.cancel();
        	}

    		// also stop the service since the work is done
    		stopSelf();
    	}
    	}

    	// The cancel intent is still queued by super; its branch in onHandleIntent returns without
    	// work.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

			// Handle the intent passed in according to action
        	if (ACTION_LOAD.equals(action))
        	{
        		// Persisted first so isLoadingOrExpanding reports true while the file is read.
        		setStatus(PlaylistStatus.LOADING);

    			String fileName = intent.getStringExtra(EXTRA_PARAM_FILE_NAME);
    			long maxAgeMillisecs;

    			// Default to 24 hours.
    			maxAgeMillisecs = intent.getLongExtra(
    				EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);

		    	// Stops before any file access; the error broadcast omits the file name when it is
		    	// null but carries an empty one.
		    	if (fileName == null || "".equals(fileName))
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(fileName, null);
	    			return;
	    		}

	    		// load the playlist if possible
	    		Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
	    		// Cancellation from any of the three sources wins even when p is non-null: the
	    		// playlist is then neither made current nor broadcast as loaded.
	    		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
	    			(builder != null && builder.isCancelled()))
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(fileName, null);	    			
	    			return;
	    		}

	    		if (p != null)
	    		{
	    			// successfully built a playlist, so save it and
	    			// broadcast a message that it has been loaded
	    			if (p != null)
	    			{
	    				Intent broadcast = new Intent();
	    				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    				// Stored before the broadcast is sent, so a receiver that calls
	    				// getCurrentPlaylist finds the new playlist.
	    				setCurrentPlaylist(p);
		    			broadcast.putExtra(EXTRA_PARAM_FILE_NAME, fileName);
		    			broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, p.id);
	    				broadcaster.sendBroadcast(broadcast);
	    			}

		    		return;
	    		}
	    		else
	    		{
	    			// failed to build a playlist from the file, so broadcast
	    			// a message that it could not be loaded.
	    			Intent broadcast = new Intent();
    				// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
    				// ERROR_LOADING.
    				broadcast.setAction(
	    				BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
	    			broadcast.putExtra(EXTRA_PARAM_FILE_NAME, fileName);
    				broadcaster.sendBroadcast(broadcast);
	    		}
	    	return;
        	}
        	
        	if (ACTION_EXPAND.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);
        		// Read once into a local so every later step uses the same playlist.
        		final Playlist current = currentPlaylist;
        		if (current == null)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		final String playlistId = current.id;

        		Playlist p = null;

        		// Absent ids default to 0, which is not a valid resource id, so getStringArray
        		// would throw Resources.NotFoundException; callers must supply all four.
        		final int filesResId = intent.getIntExtra(
        			EXTRA_PARAM_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(
        			EXTRA_PARAM_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.getIntExtra(
        			EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.getIntExtra(
        			EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
        		final String fileName = intent.getStringExtra(EXTRA_PARAM_FILE_NAME);
        		// True only when the flag is set and the name is not empty. A null name passes
        		// this test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
        		boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra(
					EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
	    		
	    		// Checked before any resources are read; a cancel that arrives later is seen only
	    		// through the builder at the next check.
	    		if (cancelled)
	    		{
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, current.id);
	    			return;
	    		}
	    		else if (current != null)
	    		{
    				// expand the current playlist from the resources
	    			Resources res = this.getResources();
	    			if (res != null)
	    			{
	    				// create the builder object
		    			builder = new Playlist.PlaylistBuilder(current.id,
		    				current.name);

		    			if (builder != null)
		    			{
		    				// get the four string arrays that are used to build
		    				// the playlist -- file names, track titles,
		    				// descriptions, and track types
		    				String[] files = res.getStringArray(filesResId);
	    					String[] titles = res.getStringArray(titlesResId);
	    					String[] descriptions = res.getStringArray(
	    						descriptionsResId);
	    					String[] trackTypes = res.getStringArray(
	    						trackTypesResId);

					    	// carry over certain fields from the currently
	    					// loaded playlist
	    					builder.shuffleMode = current.shuffleMode;
	    					builder.repeatMode = current.repeatMode;
	    					builder.ownerClass = current.ownerClass;
	    					builder.source = current.source;
	    					
	    					// The four arrays go to setTracks in the order files, titles,
	    					// descriptions, track types.
	    					p = builder.setTracks(files, titles, descriptions, trackTypes).build();
		    			}
	    			}
	    		}
	    		
	    		// A cancel sent during the build is seen here and discards the built playlist,
	    		// even if one was produced.
	    		if (builder != null && builder.isCancelled())
	    		{
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
	    			return;
	    		}
	    		if (p != null)
	    		{
   					// Status and the AudioService call come before the broadcast, so receivers see
   					// EXPANDED.
   					setStatus(PlaylistStatus.EXPANDED);
   					// This call receives the expanded p.
   					AudioService.onPlaylistExpanded(p);
					if (p != null)
					{
   						Intent broadcast = new Intent();
   						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
   						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    					// Replaces the current playlist, so a later save writes the expanded one.
    					setCurrentPlaylist(p);
   		    			broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID,
   		    				p.id);
   						broadcaster.sendBroadcast(broadcast);
					}
        			// Runs on the same worker thread after the expanded broadcast, so status moves
        			// from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
        			if (shouldSave)
        			{
						savePlaylist(p, fileName);
        			}
	    		}
	    		else
	    		{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
    			return;
        	}
        	
        	if (ACTION_SAVE.equals(action))
        	{
        		// Saves whatever playlist is current; with none set, savePlaylist broadcasts
        		// ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		final Playlist current = currentPlaylist;
        		final String fileName = intent.getStringExtra(EXTRA_PARAM_FILE_NAME);
				savePlaylist(current, fileName);
        		return;
        	}
        	
        	if (ACTION_CANCEL.equals(action))
        	{
        		// already handled in onStartCommand above
        		return;
        	}
    	}
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and passes the age
     * check; otherwise it returns null and leaves a status explaining why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
		Playlist p = null;
    	// Assigned to the field before loading so onStartCommand and onDestroy can mark it
    	// cancelled mid-read.
    	playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
        	try
			{
        		// The time is taken before the load, so age is measured against the request time.
        		// Example: with maxAge 86400000 and a file modified 90000000 ms earlier, the age
        		// exceeds the limit and the status is STALE. A modification time later than now
        		// gives a negative age and is also stale.
        		final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// If the file reports cancelled, the status stays LOADING and p stays null; the
				// caller's cancellation check then reports it.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					final long age = now - playlistFile.lastModified;
					// a max age of zero or less means the age is not checked
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
        	}
			catch (FileNotFoundException e)
			{
				// Caught ahead of IOException, its superclass; otherwise a missing file would be
				// reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return p;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all reach ERROR_SAVING and an error
     * broadcast; only success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist p, String fileName)
    {
    	if (p != null && fileName != null && !"".equals(fileName))
    	{
    		setStatus(PlaylistStatus.SAVING);

            // Held in the field so a cancel intent can mark it, while onDestroy leaves it alone
            // during SAVING.
            playlistFile = new Playlist.PlaylistFile(p);
            if (playlistFile == null)
            {
                return;
            }
            try
    		{
        		playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(
					BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PARAM_FILE_NAME, fileName);
				broadcaster.sendBroadcast(broadcast);
				return;
    		}
            catch (IOException e)
    		{
            	e.printStackTrace();
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }

    // The status is also stored in the shared preferences so that it can be
    // read with getStatus.
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so broadcastError reads the same value. commit() writes
		// synchronously on the worker thread, so getStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences playlistMgrPrefs = getSharedPreferences(
			"com.beldevik.myapp.Audio524521.PlaylistManager",
			MODE_PRIVATE);
		if (playlistMgrPrefs != null)
		{
			SharedPreferences.Editor editor = playlistMgrPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS",
					status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistMgrPrefs = context.getSharedPreferences(
			"com.beldevik.myapp.Audio524521.PlaylistManager",
			Context.MODE_PRIVATE);
		if (playlistMgrPrefs != null && playlistMgrPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(playlistMgrPrefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the last persisted status rather than asking a running service, so it works from
		// any context even after the service has stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

    /**
     * Only builds the intent; the caller must still start the service with it. Max age 0 fails the
     * maxAgeMillisecs > 0 test in loadPlaylist, so the file is never stale.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
    	Intent loadPlaylistIntent = new Intent(
    		ACTION_LOAD, null, context,
    		Audio524521_PlaylistManager.class);

         loadPlaylistIntent.putExtra(EXTRA_PARAM_FILE_NAME, fileName);
         
         // a max age of zero means the age of the file is not checked
         loadPlaylistIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

         return loadPlaylistIntent;
    }

	/**
	 * The status extra is always added; the file name and playlist id only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (fileName != null)
		{
			broadcast.putExtra(EXTRA_PARAM_FILE_NAME, fileName);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
}
