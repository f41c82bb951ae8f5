/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, so the static helpers can read progress
 * from other components. A successful load or expand stores its result in the static
 * currentPlaylist. Later EXPAND and SAVE requests read it as input, so a load or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main thread,
 * because in the queue it would wait behind the job it is meant to stop.
 */
package com.almevio.txt;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio501030_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; during savePlaylist this field holds the saver.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and not cleared anywhere in this class, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Shared across the process: LOAD and EXPAND replace it on success, and EXPAND and SAVE take
     * it as input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

	public Audio501030_PlaylistManager() {
		super("Audio501030_PlaylistManager");
	}
	
	/**
	 * Returns "com.almevio.txt.Audio501030.PlaylistManager."; action and broadcast names append to
	 * it, while extra keys swap "com.almevio.txt.Audio501030" for "com.almevio.txt", giving e.g.
	 * "com.almevio.txt.PlaylistManager.extra.FILENAME".
	 */
	public static String getActionPrefix() {
		return ("com.almevio.txt.Audio501030" + ".PlaylistManager" + ".");
	}
	
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action" + ".LOAD", null, packageContext, Audio501030_PlaylistManager.class);
		intent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets a default of 24 hours instead.
		intent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The regex ".$" drops the trailing dot, so this reads the
		// "com.almevio.txt.Audio501030.PlaylistManager" preferences file that setStatus writes.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().replaceAll(".$", ""), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
		    String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		    // valueOf throws IllegalArgumentException for a string that is no PlaylistStatus name;
		    // setStatus stores name() values.
		    status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio501030_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio501030_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio501030_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio501030_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the saver from savePlaylist, so it is left running; the
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
			// IntentService runs queued intents one after another, so a CANCEL would reach
			// onHandleIntent only after the job it targets. Here on the main thread it flags the
			// running loader and expander at once. super.onStartCommand still queues the intent,
			// and there it does nothing.
			if ((getActionPrefix() + "action" + ".CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        	if (this.expander != null)
	        		this.expander.cancel();
	        	stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        String action = intent.getAction();
	        if ((getActionPrefix() + "action" + ".LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".FILENAME");   
	            // Without the extra, the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
	            final long maxAgeMillisecs = intent.getLongExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".MAX_AGE_MILLISECS", (long) 24 * 60 * 60 * 1000);
	            if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
	            } else {
		            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		            // A CANCEL flag, a cancelled loader, or a cancelled expander left from an
		            // earlier EXPAND on this instance each report the load as cancelled, even if a
		            // playlist came back.
		            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// Cancelled
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
		            } else {
			            // PLAYLIST_NOT_LOADED carries the status loadPlaylist left: STALE,
			            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader was cancelled
			            // or failed without throwing.
			            if (playlist == null) {
			                // Error
							Intent bintent = new Intent();
							bintent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_NOT_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".STATUS", this.status.name());
		                    bintent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".FILENAME", filename);
		                    broadcastManager.sendBroadcast(bintent);
			            } else {
			            	// Broadcast that playlist has loaded
			            	if (playlist != null) {
								Intent bintent = new Intent();
								// currentPlaylist is set before the broadcast is sent, so
								// receivers calling getCurrentPlaylist see the new playlist.
								bintent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_LOADED");
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
			            		// Also update currentPlaylist for any listeners
			            		currentPlaylist = playlist;
			            		bintent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".FILENAME", filename);
			            		bintent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".PLAYLIST_ID", playlist.id);
			            		broadcastManager.sendBroadcast(bintent);
			            	}
			            }
		            }
	            }
	        } else if ((getActionPrefix() + "action" + ".EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	            Playlist playlist = currentPlaylist;
	            if (playlist != null) {
	    			// id and original keep the input, because playlist is replaced by the expanded
	    			// result below.
	    			final String id = playlist.id;
	    			final Playlist original = playlist;
		            // Missing resource-id extras default to 0, which is not a valid resource id,
		            // so getStringArray below would throw Resources.NotFoundException.
		            int filesResId = intent.getIntExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".FILES_RES_ID", 0);
		            int titlesResId = intent.getIntExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".TITLES_RES_ID", 0);
		            int descriptionsResId = intent.getIntExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResId = intent.getIntExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".TRACK_TYPES_RES_ID", 0);
		            String filename = intent.getStringExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".FILENAME");
		            // A null filename passes this check, since "".equals(null) is false;
		            // savePlaylist later rejects it with ERROR_SAVING.
		            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".SAVE_AFTER_EXPANDING", false));
		            // Only the cancelled flag is checked before expanding; this path returns
		            // before the status checks further down.
		            if (this.cancelled) {
						// Cancelled
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                this.broadcastError(null, playlist.id);
			            playlist = null;
			            return;
		            } else {
			            // Expand playlist
			            Resources resources = (playlist != null ? getResources() : null);
			    		if (resources != null) {
			            	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			                if (this.expander != null) {
				            	String[] fileIds = resources.getStringArray(filesResId);
				            	String[] titles = resources.getStringArray(titlesResId);
				            	String[] descriptions = resources.getStringArray(descriptionsResId);
				            	String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	
				    			// The expander is built from id and name only, so these remaining
				    			// fields are copied across before expand builds the new playlist.
				    			this.expander.timestamp = playlist.timestamp;
				    			this.expander.title = playlist.title;
				    			this.expander.description = playlist.description;
				    			this.expander.version = playlist.version;
							
				    			playlist = this.expander.expand(fileIds, titles, descriptions, trackTypes).build();
			                } else {
			                	playlist = null;
			                }
			            } else {
			            	playlist = null;
			            }
		            }
		            // Expander cancellation from onStartCommand or onDestroy is checked after
		            // expand returns, and it discards any result.
		            if (this.expander != null && this.expander.isCancelled()) {
						// Cancelled
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                this.broadcastError(null, id);
			            playlist = null;
		            } else if (playlist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
		                // AudioService gets the pre-expansion playlist, while currentPlaylist
		                // below becomes the expanded one.
		                AudioService.onPlaylistExpanded(original);
		                
		                // Broadcast that we have finished expanding playlist
		                if (playlist != null) {
							Intent bintent = new Intent();
							bintent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
		                	currentPlaylist = playlist;
							bintent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".PLAYLIST_ID", playlist.id);
		                    // An optional save follows this broadcast and moves status on through
		                    // SAVING to SAVED or ERROR_SAVING, so EXPANDED does not stay the
		                    // stored status.
		                    broadcastManager.sendBroadcast(bintent);
		                }
		                
		                // Optionally save the expanded playlist
				        if (saveAfterExpanding)
		                	this.savePlaylist(playlist, filename);
		            } else {
		                // Error
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                this.broadcastError(null, id);
		            }
	            } else {
	            	// Error
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                this.broadcastError(null, null);
	            }
	        } else if ((getActionPrefix() + "action" + ".SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".FILENAME");   
	            // If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
	            Playlist playlist = currentPlaylist;
            	this.savePlaylist(playlist, filename);
	        } else if ((getActionPrefix() + "action" + ".CANCEL").equals(action)) {
	        	// Handled in onStartCommand()
	        }
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// A new loader replaces the field on each call, so a CANCEL or onDestroy reaches the
		// current one.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				// A cancelled or failed load returns null without touching status, which stays
				// LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Age is measured from before loading, and a future timestamp gives a negative
					// age that also counts as stale. Example: a maximum of 86,400,000 ms and a
					// timestamp 90,000,000 ms before startTime exceed the limit, so status becomes
					// STALE and null is returned.
					long playlistAge = startTime - this.loader.timestamp;
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						// Too old
						setStatus(PlaylistStatus.STALE);
						return (null);
					}
					
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to give NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
    	// The field serves this instance; commit writes the preferences synchronously, so
    	// getStatus sees the new value once this returns.
    	this.status = playlistStatus;

    	// Store status in preferences
		SharedPreferences prefs = this.getSharedPreferences(Audio501030_PlaylistManager.getActionPrefix().replaceAll(".$", ""), Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
		    	editor.commit();
		    }
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bintent = new Intent();
		bintent.setAction(getActionPrefix() + "broadcast" + ".ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".STATUS", this.status.name());
		if (filename != null)
			bintent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".FILENAME", filename);
		if (playlistId != null)
			bintent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(bintent);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, null filename or empty filename fails before any loader is created.
    	if (playlist == null || filename == null || "".equals(filename)) {
			// Error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        } else {
			setStatus(PlaylistStatus.SAVING);
			
        	// The saver is kept in loader, which onDestroy leaves alone while status is SAVING.
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					
					// SAVED and PLAYLIST_SAVED follow only when save returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);
		
					// Broadcast event
					Intent bintent = new Intent();
					bintent.setAction(getActionPrefix() + "broadcast" + ".PLAYLIST_SAVED");
	                bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(getActionPrefix().replace("com.almevio.txt.Audio501030", "com.almevio.txt") + "extra" + ".FILENAME", filename);
					broadcastManager.sendBroadcast(bintent);
					
				} catch (IOException e) {
					e.printStackTrace();
					// Error
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
        	}
        }
	}
	
}
