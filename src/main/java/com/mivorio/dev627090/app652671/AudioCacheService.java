/*
 * Keeps an in-memory map of audio items keyed by source URI, and coordinates three helper services
 * through broadcasts. FileDownloader fetches files, AudioCacheSaver writes the map to a named
 * file, and AudioCacheLoader reads one back, which then replaces the map. Callers reach it through
 * onStartCommand actions, or through CacheManager methods via the binder or the static running
 * field; most of those calls are forwarded to the current map. Inner receivers registered in
 * onCreate turn helper results into this service's own AudioCache broadcasts and update the map.
 * Switching cache files is save-then-load: queueCacheFile records a pending name and saves the
 * loaded file, and the saver receiver starts the load once that save ends, whatever its outcome.
 */
package com.mivorio.dev627090.app652671;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev627090.app652671.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheManager by delegating to the cache field, so the binder and the running
 * reference expose one object whose backing map can be swapped by a load without callers holding
 * the old map.
 */
public class AudioCacheService extends Service implements CacheManager {
	
	private boolean saving;
	/**
	 * Compared against the FILENAME extra of saver broadcasts, so results for any other file are
	 * ignored; startSaving also skips a request for the file named here.
	 */
	private String savingFile;
	private boolean loading;
	/**
	 * Compared against the FILENAME extra of loader broadcasts, and used by loadCache to skip a
	 * second request for the file already loading.
	 */
	private String loadingFile;
	
	/**
	 * Extra receiver of item status changes, called after the STATUS_CHANGE broadcast by the
	 * listener attached to each map; may be null.
	 */
	private CacheManager.StatusListener listener;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Set only when a load completes. Empty means no file is loaded yet, so queueCacheFile loads
	 * directly instead of saving first, and the save in onDestroy is skipped.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the current save finishes; empty when nothing waits. Cleared when that
	 * load starts or completes.
	 */
	private String pendingFile="";

	/**
	 * Replaced wholesale by a completed load and set to null in onDestroy, which is why the
	 * delegating methods check it for null.
	 */
	private CacheManager cache = new AudioCacheMap();

	/** The service while it runs, so the playlist rows' menus can read the cache state; else null. */
	static CacheManager running;

	/**
	 * The no-argument constructor binds it to the looper of the thread creating the service, which
	 * is the main thread for an Android service.
	 */
	private final Handler handler = new Handler();

	/**
	 * From API 33 the NOT_EXPORTED flag keeps the receiver to broadcasts from this app; older
	 * levels use the two-argument call, which has no such flag.
	 */
	static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Hands the whole map to AudioCacheSaver as a parcelable extra and records the file as being
	 * saved. A null or empty name, a null map, or the name already in savingFile drops the
	 * request, so repeating a save before its result arrives starts only one saver run. The cast
	 * requires the map to be an AudioCacheMap.
	 */
	private void startSaving(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFile)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				saveIntent.putExtra("com.mivorio.dev627090.app652671.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				saveIntent.putExtra("com.mivorio.dev627090.app652671.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				startService(saveIntent);				
			}
		}
	}
	
	/**
	 * Handles saver results for savingFile only. SAVED, CANCELLED and ERROR each become this
	 * service's matching broadcast. In all three cases the save state is cleared and any
	 * pendingFile is then loaded, so a file switch goes ahead even when saving the old file
	 * failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
				if (file != null) {
					if (file.equals(savingFile)) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.SAVED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FILENAME", file);
						sendBroadcast(broadcast);
						
						saving = false;
						savingFile = "";
						// Example: with a.dat loaded, queueCacheFile("b.dat") saves a.dat; this
						// SAVED for a.dat then starts the load of b.dat and clears the pending
						// name.
						if (AudioCacheService.this.pendingFile != null) {
							if (AudioCacheService.this.pendingFile.length() > 0) {
								loadCache(AudioCacheService.this.pendingFile);
								AudioCacheService.this.pendingFile = "";								
							}
						}
					}
				}
			} else if ("com.mivorio.dev627090.app652671.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
				if (file!=null) {
					if (file.equals(savingFile)) {
						broadcastCancelled(file);
						saving = false;
						savingFile = "";
						if (AudioCacheService.this.pendingFile != null) {
							if (AudioCacheService.this.pendingFile.length() > 0) {
								loadCache(AudioCacheService.this.pendingFile);
								AudioCacheService.this.pendingFile = "";								
							}
						}
					}
				}
			} else if ("com.mivorio.dev627090.app652671.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// Uses the variant that sends an empty FILE extra, since the saver's ERROR
					// carries no message here.
					broadcastError();
					saving = false;
					savingFile = "";
					if (AudioCacheService.this.pendingFile != null) {
						if (AudioCacheService.this.pendingFile.length() > 0) {
							loadCache(AudioCacheService.this.pendingFile);
							AudioCacheService.this.pendingFile = "";								
						}
					}
				}
			}
		}		
	}
	
	/**
	 * This and the CacheManager methods below forward to the current map. While the map is null
	 * after onDestroy, reads return neutral values (empty item or string, false, NONE) and writes
	 * are ignored.
	 */
	@Override
	public final CacheItem getItem(String cacheItemId) {
		if (cache != null) {
			return cache.getItem(cacheItemId);
		} else {
			return CacheItem.empty();
		}
	}
	
	@Override
	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		} else {
			return "";
		}
	}

	/**
	 * Stored on the service rather than the map, so it survives a load replacing the map; each
	 * map's own listener forwards to it.
	 */
	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String cacheItemId, int progress) {
		if (cache != null) {
			cache.setProgress(cacheItemId, progress);
		}
	}
	
	@Override
	public final void setProgressAndStatus(String cacheItemId,int progress, CacheState status) {
		if (cache != null) {
			cache.setProgressAndStatus(cacheItemId, progress, status);
		}
	}

	@Override
	public final void setStatus(String cacheItemId, CacheState status) {
		if (cache != null) {
			cache.setStatus(cacheItemId, status);
		}
	}

	@Override
	public final void setPath(String cacheItemId, String path) {
		if (cache != null) {
			cache.setPath(cacheItemId, path);
		}
	}

	@Override
	public final void setFinished(String cacheItemId, boolean finished) {
		if (cache != null) {
			cache.setFinished(cacheItemId, finished);
		}
	}

	@Override
	public final boolean contains(String cacheItemId) {
		if (cache != null) {
			return cache.contains(cacheItemId);
		}
		return false;
	}

	@Override
	public final boolean hasFile(String cacheItemId) {
		if (cache != null) {
			return cache.hasFile(cacheItemId);
		}
		return false;
	}

	@Override
	public final CacheState getStatus(String cacheItemId) {
		if (cache != null) {
			return cache.getStatus(cacheItemId);
		}
		return CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(String cacheItemId) {
		if (cache != null) {
			return cache.getFilePath(cacheItemId);
		}
		return "";
	}

	@Override
	public final String getCacheName(String cacheItemId) {
		if (cache != null) {
			return cache.getCacheName(cacheItemId);
		}
		return "";
	}

	@Override
	public final String createFilePath(String cacheItemId) {
		if (cache != null) {
			return cache.createFilePath(cacheItemId);
		}
		return "";
	}
	
	/**
	 * ERROR broadcast with an empty FILE extra, for failures that have no message.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FILE", "");
		sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Sends the status as the enum constant's name, which a receiver can turn back with
	 * CacheState.valueOf; FILE carries the item's source URI.
	 */
	final void broadcastStatusChange(String fromUri, CacheState statusCode) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.STATUS", statusCode.name());
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FILE", fromUri);
		sendBroadcast(broadcast);
	}

	/**
	 * Applies downloader progress to the map, but only for URIs it already contains; null or empty
	 * URIs are ignored. DOWNLOADING and DOWNLOADED are relayed as this service's own broadcasts
	 * with the downloader's TO_PATH. CANCELLED only updates the status, while ERROR updates it and
	 * reports the downloader's message when there is one.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (cache.contains(fromUri)) {
							String path = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.TO_PATH");
							cache.setStatus(fromUri, CacheState.DOWNLOADING);						
							broadcastDownloading(fromUri, path);
						}
					}					
				}
			}
			// A plain if rather than else-if, but an intent has one action, so at most one branch
			// runs.
			if ("com.mivorio.dev627090.app652671.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (cache.contains(fromUri)) {
							String path = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.TO_PATH");
							cache.setFinished(fromUri, true);
							cache.setStatus(fromUri, CacheState.DOWNLOADED);
							// AUTOPLAY goes from download() to the downloader and comes back here,
							// so the DOWNLOADED broadcast says whether the item was requested with
							// autoplay.
							boolean autoplay = intent.getBooleanExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
							broadcastFinished(fromUri, path, autoplay);			
						}
					}
				}
			} else if ("com.mivorio.dev627090.app652671.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (cache.contains(fromUri)) {
							cache.setStatus(fromUri, CacheState.CANCELLED);
						}
					}
				}
			} else if ("com.mivorio.dev627090.app652671.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (cache.contains(fromUri)) {
							cache.setStatus(fromUri, CacheState.ERROR);
							String message = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE");
							// A null or empty message falls back to the broadcast with an empty
							// FILE extra.
							if (message != null && message.length() > 0) {
								broadcastError(message);
							} else {
								broadcastError();
							}
						}
					}
				}
			}
		}
		
	};

	/**
	 * Handles loader results for loadingFile only. On LOADED the map from the intent replaces the
	 * current one and loadedFile is updated. The status listener is attached again because the new
	 * map object is not the one onCreate set it on.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev627090.app652671.AudioCacheLoader.broadcast.LOADED".equals(action)) {				
				String file = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
				if (file != null) {
					if (file.equals(loadingFile)) {
						loadedFile = file;
						// Replaces the map object entirely; the previous object, with any changes
						// made to it since the load was requested, is dropped.
						cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev627090.app652671.extra.AUDIO_CACHE");
						// Clears pendingFile when it names the file just loaded, so a later save
						// result does not load it again.
						if (file.equals(pendingFile)) {
							pendingFile = "";
						}
						cache.setListener(new StatusListener() {
							@Override
							public void setStatus(String cacheItemId, CacheItem.CacheState status) {
								broadcastStatusChange(cacheItemId, status);
								if (listener != null) {
									listener.setStatus(cacheItemId, status);
								}
							}
						});
						broadcastLoaded(file);
						loading = false;
						loadingFile = "";				
					}
				}
			} else if ("com.mivorio.dev627090.app652671.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancelled or failed load leaves the previous map and loadedFile as they were;
				// only the loading state is reset.
				String file = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
				if (file != null) {
					if (file.equals(loadingFile)) {
						broadcastCancelled(file);
						loading = false;
						loadingFile = "";				
					}
				}
			} else if ("com.mivorio.dev627090.app652671.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
				if (file!=null) {
					if (file.equals(loadingFile)) {
						broadcastError();
						loading = false;
						loadingFile = "";
					}
				}
			}
		}		
	}

	/**
	 * With nothing loaded, it loads the file directly. With another file loaded, it saves that one
	 * first and leaves the load to the saver receiver. Asking for the file already loaded only
	 * drops any pending switch. Example: with loadedFile "a.dat", queueCacheFile("b.dat") sets
	 * pendingFile to "b.dat" and saves a.dat. An empty name does nothing, and a null name throws
	 * NullPointerException.
	 */
	public final void queueCacheFile(String cacheFile) {
		if (cacheFile.length() > 0) {
			if (!(loadedFile == null || loadedFile.length() == 0)) {
				if (!cacheFile.equals(loadedFile)) {
					pendingFile = cacheFile;
					startSaving(loadedFile);
				} else {
					pendingFile = "";
				}
			} else {
				loadCache(cacheFile);
			}
		}
	}

	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	/**
	 * Starts AudioCacheLoader for the file and marks it as loading. A null or empty name, a null
	 * map, or the file already loading does nothing. The current map stays in use until LOADED
	 * arrives.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null) { 
			if (!filename.equals(loadingFile)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.mivorio.dev627090.app652671.extra.FILENAME", filename);
				loading = true;
				loadingFile = filename;
				startService(loadIntent);					
				if (filename.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Asks FileDownloader to cancel only when the item is DOWNLOADING; other states send nothing.
	 * The cached status changes only when the downloader answers with CANCELLED.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.CacheState status = cache.getStatus(fromUri);
				if (status != CacheItem.CacheState.QUEUED) {
					if (status == CacheItem.CacheState.DOWNLOADING) {
						Intent intent = new Intent("com.mivorio.dev627090.app652671.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
						intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
						startService(intent);
					}
				}
			}
		}
	}

	/**
	 * Returns true when the file is already present or a download was started. It returns false
	 * when the map is null, the URI is null or empty, or storage is unavailable. Without
	 * overwrite, an item whose file exists on disk is set READY and reported through
	 * ALREADY_IN_CACHE, and nothing is downloaded.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (!overwrite && cache.hasFile(fromUri)) {
					String path = cache.getFilePath(fromUri);
					if (new File(path).exists()) {
						cache.setStatus(fromUri, CacheState.READY);
						broadcastAlreadyInCache(fromUri, path, autoplay);
						return true;
					}
				}
				// a cached entry whose file is gone is downloaded again
				if (CacheSettings.isStorageAvailable()) {
					// The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it
					// on in FileDownloaderReceiver.
					cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					
					// Creates the cache directory before the downloader gets a path inside it; the
					// false result when it already exists is ignored.
					new File(cache.getCacheDirectory()).mkdirs();
					
					// The new path is stored in the map and TO_PATH is read back from the map, so
					// the downloader and the map agree on the location.
					final String path = cache.createFilePath(fromUri);
					cache.setPath(fromUri, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev627090.app652671.extra.TO_PATH", cache.getFilePath(fromUri));
					intent.putExtra("com.mivorio.dev627090.app652671.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", autoplay);
					// Always false whatever the overwrite argument; that argument only decides
					// whether the existing-file check above runs.
					intent.putExtra("com.mivorio.dev627090.app652671.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<String>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev627090.app652671.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					startService(intent);
					return true;								
				}
			}			
		}
		return false;
	}

	/**
	 * Carries the same extras as the DOWNLOADED broadcast, so a receiver can treat a cache hit
	 * like a finished download.
	 */
	final void broadcastAlreadyInCache(String fromUri, String path, boolean autoplay) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.TO_PATH", path);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcast);
	}

	final void broadcastFinished(String fromUri, String path, boolean autoplay) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.TO_PATH", path);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcast);
	}

	final void broadcastDownloading(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.TO_PATH", path);
		sendBroadcast(broadcast);
	}

	/**
	 * Puts the message in the FILE extra, whereas the two-argument variant puts it in
	 * ERROR_MESSAGE and uses FILE for the URI.
	 */
	final void broadcastError(String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FILE", errorMessage);
		sendBroadcast(broadcast);
	}

	/**
	 * Returns true whenever the item has a recorded file, whether or not the delete later
	 * succeeds; FileDeleteTask's callback reports the outcome as a DELETED or ERROR broadcast. If
	 * the recorded file is already gone, the item is marked unfinished and READY at once. False
	 * means no map, an empty URI, no storage, or no recorded file.
	 */
	public final boolean deleteItem(String fromUri)	{
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (CacheSettings.isStorageAvailable()) {
					if (cache.hasFile(fromUri)) {
						String path = cache.getFilePath(fromUri); 
						if (path != null && path.length() > 0) {
							File file = new File(path);
							if (file.exists()) {
								final String filename = fromUri;
								final String finalPath = path;
								final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onResult(boolean deleted) {
										// The entry stays in the map, marked unfinished and READY,
										// rather than being removed.
										if (deleted) {
											cache.setFinished(filename, false);
											cache.setStatus(filename, CacheState.READY);
											broadcastDeleted(filename, finalPath);											
										} else {
											broadcastError(fromUri, getString(R.string.unable_to_delete_file, finalPath));
										}
									}
								});

								task.execute(path);								
							} else {
								cache.setFinished(fromUri, false);
								cache.setStatus(fromUri, CacheState.READY);
							}
						}
						return true;
					}			
				}
			}		
		}
		return false;
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.TO_PATH", path);
		sendBroadcast(broadcast);
	}

	final void broadcastError(String fileName, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev627090.app652671.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.mivorio.dev627090.app652671.extra.FILE", fileName);
		sendBroadcast(broadcast);
	}

	/**
	 * Wraps the service itself, so bound clients call the same CacheManager methods as code using
	 * running.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<CacheManager>(this);
	}

	/**
	 * Publishes the service in running, makes sure a map exists, attaches the status listener and
	 * registers the three receivers. Each receiver is created only while its field is null, so it
	 * is registered at most once per instance.
	 */
	@Override
	public void onCreate() {
		running = this;
		// A map that is AudioCacheMap.EMPTY is replaced, so the listener is set on a map of this
		// service's own rather than the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new StatusListener() {
			@Override
			public void setStatus(String cacheItemId, CacheItem.CacheState status) {
				broadcastStatusChange(cacheItemId, status);
				if (listener != null) {
					listener.setStatus(cacheItemId, status);
				}
			}			
		});
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev627090.app652671.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev627090.app652671.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev627090.app652671.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev627090.app652671.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(this, downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {			
			IntentFilter audioCacheSaverFilter = new IntentFilter("com.mivorio.dev627090.app652671.AudioCacheSaver.broadcast.SAVED");
			audioCacheSaverFilter.addAction("com.mivorio.dev627090.app652671.AudioCacheSaver.broadcast.CANCELLED");
			audioCacheSaverFilter.addAction("com.mivorio.dev627090.app652671.AudioCacheSaver.broadcast.ERROR");
			audioCacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(this, saverReceiver, audioCacheSaverFilter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {			
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev627090.app652671.AudioCacheLoader.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev627090.app652671.AudioCacheLoader.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev627090.app652671.AudioCacheLoader.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(this, loaderReceiver, audioCacheFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * Unregisters the receivers before the final save, so this service never handles that save's
	 * result. startSaving reads cache, so the save must come before cache is set to null; with no
	 * file loaded the save is skipped. running is cleared only if it still points at this
	 * instance.
	 */
	@Override
	public void onDestroy() {
		if (running == this) {
			running = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		startSaving(loadedFile);
		
		if (cache != null) {
			// Detaching the listener keeps later changes to this map object from sending
			// broadcasts through the destroyed service.
			cache.setListener((StatusListener)null);
		}
		cache = null;
	}

	/**
	 * Dispatches by action. SAVE_CACHE and LOAD_CACHE fall back to the default file name when
	 * FILENAME is missing or empty, and unknown actions do nothing. START_NOT_STICKY tells the
	 * system not to restart the service after killing it unless new start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev627090.app652671.AudioCache.action.START")) {
			// starting the service is all this action does
		} else if (action.equals("com.mivorio.dev627090.app652671.AudioCache.action.SAVE_CACHE")) {
			String cacheFile = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
			if (cacheFile == null || cacheFile.length() == 0) {
				cacheFile = "com.mivorio.dev627090.app652671_cache.dat";
			}
			startSaving(cacheFile);
		} else if (action.equals("com.mivorio.dev627090.app652671.AudioCache.action.LOAD_CACHE")) {
			String cacheFile = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FILENAME");
			if (cacheFile == null || cacheFile.length() == 0) {
				cacheFile = "com.mivorio.dev627090.app652671_cache.dat";
			}
			loadCache(cacheFile);
		} else if ("com.mivorio.dev627090.app652671.AudioCache.action.SET_ITEM".equals(action)) {
			// setting an item is not handled here
		} else if ("com.mivorio.dev627090.app652671.AudioCache.action.DOWNLOAD".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev627090.app652671.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev627090.app652671.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		} else if ("com.mivorio.dev627090.app652671.AudioCache.action.DELETE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev627090.app652671.extra.FROM_URI");
			deleteItem(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
