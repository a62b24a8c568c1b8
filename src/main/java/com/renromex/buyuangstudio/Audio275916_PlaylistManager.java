package com.renromex.buyuangstudio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio275916_PlaylistManager extends IntentService
{
	/**
	 * All instances of the service share this one preferences file, so only the most recent status
	 * is kept.
	 */
	private static final String SHARED_PREFS_FILENAME= "com.example.soundapp.Audio275916.PlaylistManager";
	private static final String KEY_STATUS= "STATUS";

	private static final String ACTION_LOAD= "com.example.musicapp.Audio275916.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND= "com.example.musicapp.Audio275916.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE= "com.example.musicapp.Audio275916.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL= "com.example.musicapp.Audio275916.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED= "com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED= "com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED= "com.example.musicapp.Audio275916.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR= "com.example.musicapp.Audio275916.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME= "com.example.musicapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS= "com.example.musicapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID= "com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS= "com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID= "com.example.musicapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID= "com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID= "com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * default maximum age of a loaded playlist file (one day)
	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS= 86400000L;

	/**
	 * last successfully loaded or expanded Playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns {@code currentPlaylist}, the most recently loaded or expanded
	 * {@link Playlist} instance.
	 *
	 * @return the most recently loaded or expanded Playlist instance
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether the PlaylistManager is currently expanding a playlist.
	 *
	 * @return true if the PlaylistManager is currently expanding a playlist;
	 * otherwise, false
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistState.EXPANDING;
	}

	/**
	 * Determines whether the PlaylistManager is currently loading or expanding a playlist.
	 *
	 * @return true if the service is currently loading or expanding a media playlist;
	 * otherwise, false
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistState status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand replaces the
		// current playlist and may save it afterwards.
		return status == PlaylistState.LOADING
				|| status == PlaylistState.EXPANDING;
	}

	/**
	 * Determines whether the PlaylistManager is currently saving or expanding a playlist.
	 *
	 * @return true if the service is currently saving or expanding a media playlist;
	 * otherwise, false
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		final PlaylistState status = getStatus(contextWrapper);
		return status == PlaylistState.SAVING
				|| status == PlaylistState.EXPANDING;
	}

	/**
	 * Returns the current status of the PlaylistManager service.
	 *
	 * @return the current status of the PlaylistManager service
	 */
	static PlaylistState getStatus(ContextWrapper contextWrapper)
	{
		//check shared preferences, in case the service isn't actually running
		PlaylistState status= PlaylistState.UNKNOWN;

		// The status is read from shared preferences, not from the service's field, so it can be
		// read without a service instance. valueOf throws if the stored name matches no
		// PlaylistState constant.
		final SharedPreferences settings = contextWrapper.getSharedPreferences(
				SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) status
				= PlaylistState.valueOf( settings.getString(
				KEY_STATUS, PlaylistState.UNKNOWN.name())
		);

		return status;
	}

	/**
	 * Updates static field {@code currentPlaylist}, the most recently loaded or
	 * expanded {@link Playlist} instance.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist= playlist;
	}

	/**
	 * Indicates the current status of the PlaylistManager.
	 */
	private volatile PlaylistState status= PlaylistState.UNKNOWN;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander playlistExpander;
	private volatile boolean cancelled;

	public Audio275916_PlaylistManager() {
		super("Audio275916_PlaylistManager");
	}

	/**
	 * Updates the current status and stores it in shared preferences.
	 *
	 * @param status the new status
	 */
	private void setStatus(PlaylistState status)
	{
		this.status= status;

		final SharedPreferences settings= getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor= settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so anyone calling getStatus after a broadcast
				// already sees the status set before it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an {@code ERROR} intent carrying the current status and, if given,
	 * the file name and playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent localIntent=
				new Intent()
						.setAction(BROADCAST_ERROR)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(localIntent);
	}

	/**
	 * Loads a Playlist instance from private internal storage.
	 *
	 * @param filename the name of the file to load.
	 * @param maxAge the maximum age of the file; not checked if zero or less
	 * @return the loaded playlist, or null if it was not loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist= null;

		playlistFile= new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so the read time does not add to the age. For
				// example, a timestamp 1000 ms before now with the one-day default is fresh. A
				// timestamp after now gives a negative age, which is stale unless maxAge is zero
				// or less.
				final long now= System.currentTimeMillis();
				playlistFile.read(this, filename);
				long age= now - playlistFile.timestamp;

				// A cancelled read returns null without setting a status: the caller reports
				// CANCELLED_LOADING. A failed read sets ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.State.FAILED)
				{
					playlist= null;
					if (!playlistFile.isCancelled()) setStatus(PlaylistState.ERROR_LOADING);
				}
				else
				if (maxAge <= 0L || (age >= 0L && age <= maxAge))
				{
					playlist= new Playlist(playlistFile, this);
					setStatus(PlaylistState.FRESH);
				}
				else
					setStatus(PlaylistState.STALE);
			}
			catch (FileNotFoundException fnfe) { setStatus(PlaylistState.NOT_FOUND); }
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a Playlist instance to private internal storage and broadcasts a
	 * {@code PLAYLIST_SAVED} intent if successful, or an {@code ERROR} intent otherwise.
	 *
	 * @param filename the name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistState.SAVING);
			playlistFile= new Playlist.PlaylistFile(playlist);

			try
			{
				if (playlistFile != null)
				{
					playlistFile.state= Playlist.PlaylistFile.State.WRITING;
					DataOutputStream dos=  null;

					try
					{
						dos= new DataOutputStream( new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)) );
						playlistFile.write(dos);
						playlistFile.state= Playlist.PlaylistFile.State.WRITTEN;
					}
					catch (IOException ioe)
					{
						// Marks the file FAILED and rethrows, so the outer catch sets
						// ERROR_SAVING.
						playlistFile.state= Playlist.PlaylistFile.State.FAILED;
						throw ioe;
					}
					finally
					{
						// Flushes and closes even after a failed write, and closes even if flush
						// throws. If flush or close throws, the outer catch reports ERROR_SAVING
						// even though the state is already WRITTEN.
						if (dos != null)
						{
							try { dos.flush(); }
							finally { dos.close(); }
						}
					}

					setStatus(PlaylistState.SAVED);

					Intent localIntent=
							new Intent()
									.setAction(BROADCAST_PLAYLIST_SAVED)
									.addCategory(Intent.CATEGORY_DEFAULT)
									.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(localIntent);
				}
				// Success returns here and skips the error path below. Reaching that path needs a
				// null playlist, a null or empty filename, or an IOException.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		/**
		 * Unless the PlaylistManager service is saving a playlist, flag a pending
		 * or running file operation for cancellation.
		 */
		if (status != PlaylistState.SAVING && playlistFile != null
				&& (playlistFile.state == Playlist.PlaylistFile.State.PENDING
				|| playlistFile.state == Playlist.PlaylistFile.State.WRITING))
		{
			playlistFile.state= Playlist.PlaylistFile.State.CANCELLED;
		}

		/**
		 * If the PlaylistManager service is performing an expand operation,
		 * cancel it.
		 */
		if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.State.PENDING
				|| playlistExpander.state == Playlist.Expander.State.RUNNING))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action= intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistState.LOADING);

				final String filename= intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge= intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
				Playlist playlist= null;

				if (filename != null && !"".equals(filename))
				{
					playlist= loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a load cancelled mid-way
					// reports CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent localIntent=
									new Intent()
											.setAction(BROADCAST_PLAYLIST_LOADED)
											.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before broadcasting so that receivers calling
							// getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(playlist);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(localIntent);
						}
					}
					else
					{
						final Intent localIntent=
								new Intent()
										.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
										.addCategory(Intent.CATEGORY_DEFAULT)
										.putExtra(EXTRA_STATUS, status.name())
										.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(localIntent);
					}
				}
				else
				{
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistState.EXPANDING);

				final Playlist playlist= getCurrentPlaylist();
				if (playlist != null)
				{
					Playlist expanded;
					// Captured before expanding so that error broadcasts still carry the source
					// playlist's id.
					final String playlistId= playlist.id;
					// Each resource id defaults to 0, which is never a valid resource id.
					// getStringArray then throws, so all four extras must be supplied.
					final int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							typesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename= intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding=
							!"".equals(filename)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					//If the expansion task was cancelled before it even got started, then don't
					//do anything more
					if (cancelled)
					{
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded= null;
					}
					else if (playlist != null)
					{
						final Resources resources= getResources();
						if (resources != null)
						{
							playlistExpander= new Playlist.Expander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								final String[] files= resources.getStringArray(filesResId),
										titles= resources.getStringArray(titlesResId),
										descriptions= resources.getStringArray(descResId),
										types= resources.getStringArray(typesResId);

								final Playlist.Expander expander= playlistExpander;
								// The source playlist's options, metadata, properties and extras
								// are carried onto the expanded one.
								expander.options= playlist.options;
								expander.metadata= playlist.metadata;
								expander.properties= playlist.properties;
								expander.extras= playlist.extras;
								expanded= expander.expand(files, titles, descriptions, types).build();
							}
							else
							{
								expanded= null;
							}
						}
						else
						{
							expanded= null;
						}
					}
					else
					{
						expanded= null;
					}

					// A cancel during expansion wins over a built result, so the expanded playlist
					// is discarded and is neither stored nor saved.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistState.EXPANDED);

						if (expanded != null)
						{
							final Intent localIntent=
									new Intent()
											.setAction(BROADCAST_PLAYLIST_EXPANDED)
											.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expanded);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(localIntent);
						}

						//Save the expanded playlist if requested
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled)
					{
						// A cancel before the expander was made has already been reported.
						setStatus(PlaylistState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistState.SAVING);
				// With no current playlist, savePlaylist turns this SAVING into ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action= intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Set on the main thread while onHandleIntent may still be running on the worker
				// thread, which checks it before and after expanding and after loading. Nothing in
				// this class clears it again.
				cancelled= true;

				//flag the file operation for cancellation
				if (playlistFile != null)
				{
					 playlistFile.state= Playlist.PlaylistFile.State.CANCELLED;
				}

				/**
				 * If the PlaylistManager service is performing an expand operation,
				 * cancel it.
				 */
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				//Tell Android to stop the service
				stopSelf();
			}
		}

		// The super call still queues the CANCEL intent for onHandleIntent, which ignores it, so
		// cancelling only works through the flags set above.
		return super.onStartCommand(intent, flags, startId);
	}
}
