/*
 * An Android service that exposes an AudioCache by handing item lookups and updates to an
 * AudioCacheMap, and that drives other services to do the heavy work. FileDownloader fetches audio
 * files, AudioCacheSaver writes the map to a named file, and AudioCacheLoader reads it back.
 * Requests arrive as direct calls through the binder or as start intents handled in
 * onStartCommand. The three receivers registered in onCreate listen for results from those
 * services, and the broadcast helpers send this service's own AudioCache actions. The loading and
 * saving flags and the load, save, current and pending file names are the shared state that keeps
 * each file name from being sent twice in a row and queues a load behind a save.
 */
package com.ixtero.aghani.halaturk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Every delegating method null-checks this map because onDestroy sets it to null; once that
	 * happens, calls return defaults (empty item, false, NONE, "") instead of throwing.
	 */
	AudioCache cache = new AudioCacheMap();
	
    /**
     * Name last handed to the loader; loadCache ignores a request for the same name until onCreate
     * or onDestroy resets it to "".
     */
    String           loadCacheFile;
    String           currentCacheFile = "";
    /**
     * File queued by requestLoad to be loaded after the current cache has been saved; loadCache
     * clears it when it starts that load.
     */
    String           pendingCacheFile = "";
    private final Handler       handler = new Handler();
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	CacheListener listener;
	/**
	 * Set true when work is handed to the saver or loader, and reset only in onCreate and
	 * onDestroy within this class.
	 */
	boolean saving;
	boolean loading;
	/**
	 * Plays the same duplicate-guard role for saves that loadCacheFile plays for loads.
	 */
	String saveCacheFile;
	
	/**
	 * Starts AudioCacheLoader for the given name unless the name is null or empty, the cache is
	 * destroyed, or the same name was already requested.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(loadCacheFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixtero.aghani.halaturk.extra.FILENAME", fileName);
				loading = true;
				loadCacheFile = fileName;
				startService(intent);
				// Clearing the pending name here stops the queued file from being loaded a second
				// time.
				if (fileName.equals(pendingCacheFile)) {
					pendingCacheFile = "";
				}
			}
		}
	}
	
	/**
	 * The map goes into the intent under AUDIO_CACHE, so the cast requires the field to hold an
	 * AudioCacheMap, and a ClassCastException results otherwise. A null cache or a repeated name
	 * skips the save.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(saveCacheFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.ixtero.aghani.halaturk.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.ixtero.aghani.halaturk.extra.FILENAME", fileName);
				saving = true;
				saveCacheFile = fileName;
				startService(intent);
			}
		}
	}
	
	/**
	 * Example: with currentCacheFile "" a request for "b.dat" loads at once. With "a.dat" current,
	 * "b.dat" is queued as pending and "a.dat" is saved first. Asking for "a.dat" again only
	 * clears any pending name.
	 */
	public final void requestLoad(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (currentCacheFile == null || currentCacheFile.length() == 0) {
				loadCache(fileName);
			}
			else {
				if (!fileName.equals(currentCacheFile)) {
					// The current cache is saved first; the pending file is loaded once saving ends.
					pendingCacheFile = fileName;
					saveCache(currentCacheFile);
				}
				else {
					pendingCacheFile = "";
				}
			}
		}
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final CacheItem getItem(String url) {
		if (cache != null) {
			return cache.getItem(url);
		}
		return CacheItem.empty();
	}
	
	@Override
	public final void setPosition(String url, int position) {
		if (cache != null) {
			cache.setPosition(url, position);
		}
	}

	@Override
	public final void setPosition(String url, int position, CacheStatus status) {
		if (cache != null) {
			cache.setPosition(url, position, status);
		}
	}

	@Override
	public final void setStatus(String url, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(url, status);
		}
	}

	@Override
	public final void setFilePath(String url, String filePath) {
		if (cache != null) {
			cache.setFilePath(url, filePath);
		}
	}
	
	final void broadcastDownloaded(final String url, final String filePath, final boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", url);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.TO_PATH", filePath);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
	}
	
	@Override
	public final void setDownloaded(String url, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(url, downloaded);
		}
	}
	
	/**
	 * Returns true when the file is already on disk or a download was queued. It returns false for
	 * a null or empty url, a destroyed cache, or no network. Nothing is recorded for the url in
	 * the false case.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoPlay) {
		if (cache != null && url != null && url.length() > 0) {
			// A cached entry whose file no longer exists falls through to a fresh download instead
			// of being reported as present.
			if (!overwrite && cache.isCached(url)) {
				String filePath = cache.getFilePath(url);
				File file = new File(filePath);
				if (file != null && file.exists()) {
					cache.setStatus(url, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", url);
					intent.putExtra("com.ixtero.aghani.halaturk.extra.TO_PATH", filePath);
					intent.putExtra("com.ixtero.aghani.halaturk.extra.AUTOPLAY", autoPlay);
			        sendBroadcast(intent);
					return true;
				}
			}
			if (NetworkUtils.isAvailable()) {
				cache.setStatus(url, CacheStatus.QUEUED);
				File directory = new File(cache.getDirectory());
				// The directory must exist before the downloader writes into it; the result of
				// mkdirs is not checked because it also returns false when the directory already
				// exists.
				directory.mkdirs();
				String filePath = cache.createFilePath(url);
				cache.setFilePath(url, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", url);
				intent.putExtra("com.ixtero.aghani.halaturk.extra.TO_PATH", cache.getFilePath(url));
				intent.putExtra("com.ixtero.aghani.halaturk.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixtero.aghani.halaturk.extra.AUTOPLAY", autoPlay);
				// The downloader is always told not to overwrite; the caller's overwrite flag only
				// decides whether the already-cached shortcut above is skipped.
				intent.putExtra("com.ixtero.aghani.halaturk.extra.OVERWRITE", false);
				ArrayList<String> unacceptables = new ArrayList<String>();
				// Listing text/html as unacceptable makes the downloader refuse an HTML response
				// in place of audio.
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("com.ixtero.aghani.halaturk.extra.UNACCEPTABLE_MIME_TYPES",  unacceptables);
				startService(intent);
				return true;
			}				
		}
		return false;
	}
	
	/**
	 * A cancel request is sent only while the status is QUEUED or DOWNLOADING; other statuses make
	 * this a no-op.
	 */
	public final void cancelDownload(String url) {
		if (cache != null && url != null && url.length() > 0) {
			CacheStatus status = cache.getStatus(url);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.ixtero.aghani.halaturk.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", url);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true for any cached url, even when its stored path is empty and nothing is done. An
	 * existing file is removed asynchronously by FileDeleteTask, with DeleteCallback getting the
	 * url and path. A file already missing is marked not downloaded and READY right away.
	 */
	public final boolean deleteCached(String url) {
		if (cache != null && url != null && url.length() > 0) {
			if (cache.isCached(url)) {
				String filePath = cache.getFilePath(url);
				if (filePath != null && filePath.length() > 0) {
					File file = new File(filePath);
					if (file != null && file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, url, filePath));
						task.execute(filePath);
					}
					else {
						cache.setDownloaded(url, false);
						cache.setStatus(url, CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The status travels as its enum name, so CacheStatus.valueOf can turn it back into the value.
	 */
	final void broadcastStatusChange(final String url, final CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.STATUS", status.name());
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FILE", url);
        sendBroadcast(intent);
	}
	
	final void broadcastError(final String url, final String error) {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FILE", url);
        sendBroadcast(intent);
	}
	
	final void broadcastDownloading(final String url, final String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", url);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.TO_PATH", filePath);
        sendBroadcast(intent);
	}
	
	@Override
	public final boolean contains(String url) {
		if (cache != null) {
			return cache.contains(url);
		}
		return false;
	}

	@Override
	public final boolean isCached(String url) {
		if (cache != null) {
			return cache.isCached(url);
		}
		return false;
	}

	@Override
	public final CacheStatus getStatus(String url) {
		if (cache != null) {
			return cache.getStatus(url);
		}
		return CacheStatus.NONE;
	}

	final void broadcastDeleted(final String url, final String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FROM_URI", url);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.TO_PATH", filePath);
        sendBroadcast(intent);
	}
	
	/**
	 * Sends ERROR carrying only the FILE extra, set to the given text.
	 */
	final void broadcastError(final String error) {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FILE", error);
		sendBroadcast(intent);
    }
	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FILE", "");
		sendBroadcast(intent);
    }	
	
	final void broadcastLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FILENAME", fileName);
        sendBroadcast(intent);
	}
	
	final void broadcastSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FILENAME", fileName);
        sendBroadcast(intent);
	}
	
	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixtero.aghani.halaturk.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixtero.aghani.halaturk.extra.FILENAME", fileName);
        sendBroadcast(intent);
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is built for each bind.
        return new ServiceBinder(this);
    }
    
    /**
     * The null checks on each receiver keep a second onCreate from registering a receiver twice.
     * The map is rebuilt when it is null or the EMPTY instance, so later writes never go into the
     * EMPTY instance.
     */
    @Override
    public void onCreate() {
    	if (cache == null || cache == AudioCacheMap.EMPTY) {
    		cache = new AudioCacheMap();
    	}
    	// Map changes are reported through CacheMapListener; onDestroy detaches it again.
    	cache.setListener(new CacheMapListener(this));
    	
    	if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtero.aghani.halaturk.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixtero.aghani.halaturk.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixtero.aghani.halaturk.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixtero.aghani.halaturk.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloaderReceiver = new FileDownloaderReceiver(this);
        	if (downloaderReceiver != null) {
        		registerAppReceiver(downloaderReceiver, filter);
        	}
    	}

    	if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtero.aghani.halaturk.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixtero.aghani.halaturk.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixtero.aghani.halaturk.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	saverReceiver = new AudioCacheSaverReceiver(this);
        	if (saverReceiver != null) {
        		registerAppReceiver(saverReceiver, filter);
        		// A newly registered saver receiver starts with no save in progress, so an earlier
        		// name cannot block the next save.
        		saving = false;
        		saveCacheFile = "";
        	}
    	}

    	if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtero.aghani.halaturk.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixtero.aghani.halaturk.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixtero.aghani.halaturk.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	loaderReceiver = new AudioCacheLoaderReceiver(this);
        	if (loaderReceiver != null) {
        		registerAppReceiver(loaderReceiver, filter);
        		loading = false;
        		loadCacheFile = "";
        	}
    	}
    }
    
    /**
     * Android 13 and later accept an export flag; RECEIVER_NOT_EXPORTED keeps these receivers from
     * getting broadcasts sent by other apps.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else {
    		registerReceiver(receiver, filter);
    	}
    }
    
    /**
     * Order matters here. Resetting saveCacheFile first lets the final save of currentCacheFile
     * pass the duplicate guard, and the save must run before cache is nulled because saveCache
     * returns early on a null cache.
     */
    @Override
    public void onDestroy() {
    	if (downloaderReceiver != null) {
    		unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saving = false;
    		saveCacheFile = "";
    	}
    	if (loaderReceiver != null) {
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loading = false;
    		loadCacheFile = "";
    	}
    	saveCache(currentCacheFile);
    	if (cache != null) {
    		cache.setListener(null);
    	}
    	cache = null;
    }
    
    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    /**
     * START and SET_ITEM only ensure the service is running. SAVE_CACHE and LOAD_CACHE fall back
     * to a default file name, and DOWNLOAD and DELETE pass the FROM_URI extra on. START_NOT_STICKY
     * means the system does not recreate the service after killing it unless a new start intent
     * arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action = intent.getAction();
    	if (action.equals("com.ixtero.aghani.halaturk.AudioCache.action.START")) {

    	}
    	else if (action.equals("com.ixtero.aghani.halaturk.AudioCache.action.SAVE_CACHE")) {
    		String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
    		if (fileName == null || fileName.length() == 0) {
    			// The default name is used when the extra is missing or empty, so a bare
    			// SAVE_CACHE intent still saves.
    			fileName = "com.ixtero.aghani.halaturk_cache.dat";
    		}
    		saveCache(fileName);
    	}
    	else if (action.equals("com.ixtero.aghani.halaturk.AudioCache.action.LOAD_CACHE")) {
    		String fileName = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FILENAME");
    		if (fileName == null || fileName.length() == 0) {
    			fileName = "com.ixtero.aghani.halaturk_cache.dat";
    		}
    		loadCache(fileName);
    	}
    	else if (action.equals("com.ixtero.aghani.halaturk.AudioCache.action.SET_ITEM")) {

    	}
    	else if (action.equals("com.ixtero.aghani.halaturk.AudioCache.action.DOWNLOAD")) {
    		String url = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FROM_URI");
    		boolean overwrite = intent.getBooleanExtra("com.ixtero.aghani.halaturk.extra.OVERWRITE", false);
    		boolean autoPlay = intent.getBooleanExtra("com.ixtero.aghani.halaturk.extra.AUTOPLAY", false);
    		this.startDownload(url, overwrite, autoPlay);
    	}
    	else if (action.equals("com.ixtero.aghani.halaturk.AudioCache.action.DELETE")) {
    		String url = intent.getStringExtra("com.ixtero.aghani.halaturk.extra.FROM_URI");
    		deleteCached(url);
    	}
        return START_NOT_STICKY;
    }
    
    /**
     * Like the other getters below, this returns "" once onDestroy has dropped the cache.
     */
    @Override
    public final String getDirectory() {
    	if (cache != null) {
    		return cache.getDirectory();
    	}
    	return "";
    }

    @Override
    public final String getFilePath(String url) {
    	if (cache != null) {
    		return cache.getFilePath(url);
    	}
    	return "";
    }
    
    @Override
    public final String getFileName(String url) {
    	if (cache != null) {
    		return cache.getFileName(url);
    	}
    	return "";
    }
    
    /**
     * The path comes from the map; startDownload stores it with setFilePath before passing it to
     * the downloader.
     */
    @Override
    public final String createFilePath(String url) {
    	if (cache != null) {
    		return cache.createFilePath(url);
    	}
    	return "";
    }
}
