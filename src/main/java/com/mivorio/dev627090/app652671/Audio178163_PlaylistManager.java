/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * by broadcast. Requests arrive as intents with LOAD, EXPAND, SAVE or CANCEL actions, and
 * onHandleIntent handles them one at a time on a worker thread. CANCEL is also caught on the main
 * thread in onStartCommand, so it can stop work already running. A successful load or expand is
 * stored in the static loadedPlaylist, which later EXPAND and SAVE requests read. setStatus
 * records each stage in a field and in shared preferences, so the static is* helpers can report
 * progress to other components that hold no reference to the service.
 */
package com.mivorio.dev627090.app652671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178163_PlaylistManager extends IntentService {

		/**
		 * Loader for the current load or save; onDestroy and onStartCommand mark it CANCELLED from
		 * the main thread while the worker uses it, which is why these fields are volatile.
		 */
		private	volatile	Playlist.PlaylistLoader		loader;
		/**
		 * Last value passed to setStatus; read on the main thread to avoid cancelling a save, and
		 * sent in broadcasts.
		 */
		private volatile PlaylistStatus	status;
		private volatile Playlist.PlaylistExpander	expander;
		/**
		 * Set only by a CANCEL in onStartCommand, and checked by the LOAD and EXPAND branches
		 * after their work.
		 */
		private volatile boolean			cancelled;
		/**
		 * Static, so a playlist loaded by one service instance stays available to a later EXPAND
		 * or SAVE after the service is destroyed and recreated.
		 */
		private			 static 		Playlist	loadedPlaylist;
		
		static Playlist getLoadedPlaylist() {
			return loadedPlaylist;
		}
		
		static void setLoadedPlaylist(Playlist playlist) {
			loadedPlaylist = playlist; 
		}
		
		static PlaylistStatus readStatus(ContextWrapper context) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager", Context.MODE_PRIVATE);
			if (prefs != null && prefs.contains("STATUS")) {
				// setStatus stores name(), so valueOf turns the stored text back into the same
				// constant; with nothing stored yet, UNKNOWN is returned.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
			return status;
		}

		static boolean isExpanding(ContextWrapper context) {
			return PlaylistStatus.EXPANDING == readStatus(context);
		}

		static boolean isLoadingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
		}

		static boolean isSavingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
		}

		public Audio178163_PlaylistManager() {
			super("Audio178163_PlaylistManager");
			status = PlaylistStatus.UNKNOWN;
		}	// Audio178163_PlaylistManager()
		
		@Override
		public void onCreate() {
			super.onCreate();
		}	// onCreate()

		@Override
		public void onDestroy() {
			// Cancel any unfinished loading unless a save is in progress, and any unfinished expanding
			if (PlaylistStatus.SAVING != status && null != loader && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander && (expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}
			super.onDestroy();
		}	// onDestroy()

		@Override
		protected void onHandleIntent(Intent intent) {
			if (null != intent) {
				final String action = intent.getAction();
				// LOAD reads FILENAME and an optional maximum age; with the default of
				// DateUtils.DAY_IN_MILLIS, a file saved more than 24 hours ago is reported as
				// stale rather than returned.
				if ("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.action.LOAD".equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
					long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
					if (null != filename && !"".equals(filename)) {
						Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
						// Checked after the load returns, so a CANCEL that arrived during loading
						// gives CANCELLED_LOADING even if a playlist was read.
						if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
							if (null != pl) {
								// Notify the UI that the playlist has been successfully loaded
								Intent broadcast = new Intent();
					            broadcast.setAction("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_LOADED");
					            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					            // Stored before broadcasting, so a receiver reacting to
					            // PLAYLIST_LOADED can read it through getLoadedPlaylist.
					            loadedPlaylist = pl;
								broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
					            sendBroadcast(broadcast);
							} else {
								Intent broadcast = new Intent();
					            broadcast.setAction("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					            // STATUS tells the receiver why there is no playlist: STALE,
					            // NOT_FOUND or ERROR_LOADING.
					            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
					            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
					            sendBroadcast(broadcast);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				} else if ("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.action.EXPAND".equals(action)) {
					Playlist expandedPlaylist = null;
					setStatus(PlaylistStatus.EXPANDING);
					// Snapshot of the shared playlist; expansion works from this object even if
					// another load replaces loadedPlaylist meanwhile.
					Playlist pl = loadedPlaylist;
					if (null != pl) {
						// Kept so the error broadcasts below name the playlist this request
						// started from.
						String id 								= pl.id;
						// The four extras are ids of string array resources; a missing extra
						// yields 0, so callers supply all four.
						int				filenameArrayResId		= intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILES_RES_ID",			0);
						int				titleArrayResId			= intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TITLES_RES_ID",			0);
						int				descriptionArrayResId 	= intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",		0);
						int				trackTypeArrayResId		= intent.getIntExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.TRACK_TYPES_RES_ID",		0);
						boolean			saveAfterExpanding		= false;
						String			filename				= intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
						if (!"".equals(filename)) {
							// Saving afterwards is opt-in and is looked up only when the filename
							// is not the empty string.
							saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, pl.id);		// not loadedPlaylist as it may be a new one since request was sent
							return;
						} else if (null != pl) {
							Resources resources = getResources();
							if (null != resources) {
								// Assigned to the field before expanding, so a CANCEL handled in
								// onStartCommand can reach it through expander.cancel().
								expander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (null != expander) {
									String[] filenameArray 		= resources.getStringArray(filenameArrayResId);
									String[] titleArray 		= resources.getStringArray(titleArrayResId);
									String[] descriptionArray 	= resources.getStringArray(descriptionArrayResId);
									String[] trackTypeArray 	= resources.getStringArray(trackTypeArrayResId);
									// Copy the loaded playlist's properties to the expander
									expander.shuffleMode = pl.shuffleMode;
									expander.repeatMode = pl.repeatMode;
									expander.folder = pl.folder;
									expander.ownerClassName = pl.ownerClassName;
									Playlist.PlaylistExpander parser = expander.expand(filenameArray, titleArray, descriptionArray, trackTypeArray);
									expandedPlaylist = parser.build();
								}
							}
						}
						// Cancellation takes precedence over a result, so a playlist built after a
						// CANCEL is neither stored nor saved.
						if (null != expander && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);		// not loadedPlaylist as it may be a new one since request was sent
						} else if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							if (null != expandedPlaylist) {
								// We have everything we need to update the loaded playlist 
								Intent broadcast = new Intent();
					            broadcast.setAction("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					            // Update the loaded playlist
					            loadedPlaylist = expandedPlaylist;
					            // Always send back the playlist ID so that we know it was for the correct playlist
					            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					            sendBroadcast(broadcast);
							}
							// Send the newly expanded playlist off to be written out
							if (saveAfterExpanding) {
								// Runs in the same worker call, so the status moves from EXPANDED
								// to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);	// not loadedPlaylist as it may be a new one since request was sent
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);				
						broadcastError(null, null);
					}
				} else if ("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.action.SAVE".equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME");
					// Saves whatever playlist is currently loaded; if there is none, savePlaylist
					// reports ERROR_SAVING.
					savePlaylist(loadedPlaylist, filename);
				} else if ("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.action.CANCEL".equals(action)) {
					// The cancelling itself happens in onStartCommand; the CANCEL intent is still
					// queued and arrives here after earlier work, with nothing left to do.
					;
				}
			}
		}	// onHandleIntent()
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			if (null != intent) {
				final String action = intent.getAction();
				// onStartCommand runs on the main thread when the intent is delivered, ahead of
				// queued intents, so a CANCEL can affect work that is already in progress.
				if ("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.action.CANCEL".equals(action)) {
					cancelled = true;			// indicate that we wish to cancel
					// A loader that is saving is left alone, so the file write is not interrupted.
					if (PlaylistStatus.SAVING != status && null != loader) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (null != expander) {
						expander.cancel();
					}
					stopSelf();
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}	// onStartCommand()
		
		/**
		 * Receivers tell failures apart by the STATUS extra; FILENAME and PLAYLIST_ID are added
		 * only when non-null, so load and save errors carry a filename and expand errors carry an
		 * id.
		 */
		private void broadcastError(String filename, String id) {
			Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.STATUS", status.name());
            if (null != filename) {
            	broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
            }
            if (null != id) {
            	broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.PLAYLIST_ID", id);
            }
            sendBroadcast(broadcast);
		}	// broadcastError()
		
		/**
		 * The field is updated first for this process; commit writes synchronously, so readStatus
		 * elsewhere sees the new value before the broadcast that usually follows.
		 */
		private void setStatus(PlaylistStatus status) {
			this.status = status;
			SharedPreferences prefs = getSharedPreferences("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager", Context.MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putString("STATUS", status.name());
					editor.commit();
				}
			}
		}
		
		private void savePlaylist(Playlist pl, String filename) {
			if (null != pl && null != filename) {
				if (!"".equals(filename)) {
					// Set here as well because an EXPAND request also reaches this method, after
					// it has set EXPANDED.
					setStatus(PlaylistStatus.SAVING);
					// Kept in the loader field where onDestroy and onStartCommand see it; both
					// skip cancelling while the status is SAVING.
					loader = new Playlist.PlaylistLoader(pl);
					if (null != loader) {
						try {
							loader.save(this, filename);
							setStatus(PlaylistStatus.SAVED);
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev627090.app652671.Audio178163.PlaylistManager.broadcast.PLAYLIST_SAVED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev627090.app652671.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
							// Returning skips the error path below, which a null or empty input, a
							// failed save or an IOException falls through to.
							return;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}	// if (null != loader)
				}	// if (!"".equals(filename))
			}	// if (null != pl && null != filename)
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	// savePlaylist()

		/**
		 * Returns null unless the file loads and is fresh. A cancelled loader leaves the
		 * status at LOADING.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
			Playlist pl = null;
			loader = new Playlist.PlaylistLoader();
			if (null != loader) {
				try {
					// The time is taken before load, so a slow read does not add to the measured
					// age.
					long now = System.currentTimeMillis();
					loader.load(this, filename);
					if (!loader.isCancelled() && !loader.hasFailed()) {
						long age = now - loader.timestamp;
						// Example: with a one-day limit and a file timestamped two days earlier,
						// age is 172800000 ms, above 86400000, so the status is STALE and null is
						// returned; a timestamp later than now also counts as stale, and a limit
						// of zero or less turns the check off.
						if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							pl = loader.getPlaylist(this);					
							setStatus(PlaylistStatus.FRESH);
						}
					} else if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException fnfe) {
					// Caught before IOException because it is a subclass, which lets a missing
					// file be reported as NOT_FOUND.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}				
			}
			return pl;
		}	// loadPlaylist()
		
	}	// class Audio178163_PlaylistManager
