/*
 * Plays a message's audio attachment from its local file path, with one player per media id cached
 * in a static map so repeated requests for the same media reuse its MediaPlayer and position. The
 * constructor prepares the player right away. play starts it and schedules a 50 ms self-repeating
 * task that reports the position to the listener. On completion the player is prepared again so it
 * can be replayed. Listener calls go through the IAudioPlayerDelegate methods, which forward to
 * the delegate set by setListener.
 */
package com.synomex.service;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.synomex.App;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IAudioPlayerDelegate;
import com.synomex.model.Message;
import com.synomex.utils.SynomexHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class AudioPlayerManager implements IAudioPlayerDelegate {
    
    private MediaPlayer mediaPlayer = null;
    /**
     * Static cache keyed by media id; entries stay until remove is called with a message carrying
     * the same id.
     */
    private static HashMap<String, AudioPlayerManager> audioPlayerMap = new HashMap<String, AudioPlayerManager>();
    private Message mediaMessage = null;
    private Handler mHandler ;
    private IAudioPlayerDelegate audioPlayerDelegate;
    /**
     * Set only after a full reset/setDataSource/prepare succeeds, so play retries initialisation
     * after any earlier failure.
     */
    private boolean isPlayerInitialize = false;
    
    /**
     * A listener cannot be set before construction, so a null path here calls finish with no
     * delegate and nothing is reported.
     */
    private AudioPlayerManager(Message mediaMessage) {
        this.mediaMessage = mediaMessage;
        this.mediaPlayer=new MediaPlayer();
        initMediaPlayer();
    }
   
    /**
     * @param message
     * @return the player for the message's media, created and cached on first use
     */
    public static AudioPlayerManager getInstance(Message message) {
        // Stays null when validation throws; the exception is printed and callers receive null
        // instead of an exception.
        AudioPlayerManager audioPlayerManager = null;
        try {
            checkParameterIsValid(message);
            audioPlayerManager = getCachedPlayer(message);
            if (audioPlayerManager == null) {
                audioPlayerManager = new AudioPlayerManager(message);
                // Cached under the same media id that getCachedPlayer looks up, so a second call
                // for that id returns this instance.
                audioPlayerMap.put(message.getMessageFile().getMediaId(), audioPlayerManager);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return audioPlayerManager;
    }
    
    /**
     * @param msg
     */
    private static void checkParameterIsValid(Message msg) {
        // Checks, in order, the message, its file and a non-empty media id, because the id is the
        // cache key used by getInstance, getCachedPlayer and remove.
        if (msg == null) {
            throw new NullPointerException("Couldn't null message object");
        }
        
        if (msg.getMessageFile() == null) {
            throw new NullPointerException("Couldn't null media message object");
        }
        
        if (TextUtils.isEmpty(msg.getMessageFile().getMediaId())) {
            throw new IllegalArgumentException("Message media Id can't be null or empty");
        }
    }
    
    /**
     * @param mMessage
     * @return the cached player for the message's media, or null
     */
    private static AudioPlayerManager getCachedPlayer(Message mMessage) {
        return audioPlayerMap.get(mMessage.getMessageFile().getMediaId());
    }
    
    /**
     * @param msg
     */
    public void remove(Message msg) {
        // Only removes the cache entry for msg's media id; the MediaPlayer is neither stopped nor
        // released here.
        audioPlayerMap.remove(msg.getMessageFile().getMediaId());
    }
    
    /**
     * @param audioPlayerDelegate sets the {@link IAudioPlayerDelegate}
     */
    public void setListener(IAudioPlayerDelegate audioPlayerDelegate) {
        this.audioPlayerDelegate = audioPlayerDelegate;
    }
    
    @Override
    public void progressUpdate(int currentDuration) {
        if (audioPlayerDelegate != null) {
            audioPlayerDelegate.progressUpdate(currentDuration);
        }
    }
    
    @Override
    public void finish(Message message) { 
        if (audioPlayerDelegate != null) {
            audioPlayerDelegate.finish(message);
        }
    }
    
    @Override
    public void onPlayStarted(int curPosition, int totalDuration) {
        if (audioPlayerDelegate != null) {
            audioPlayerDelegate.onPlayStarted(curPosition, totalDuration);
        }
    }
    
    /**
     * Reports the playback position every 50 ms while playing
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
        
        // Reports the position, then reposts itself only while still playing. Once playback pauses
        // or ends, the chain stops after one final update.
        public void run() {
            long currentDuration = mediaPlayer.getCurrentPosition();

            if (audioPlayerDelegate != null) {
                audioPlayerDelegate.progressUpdate((int)currentDuration);    
            }
            
            if (mediaPlayer != null) {
                 if (mediaPlayer.isPlaying())
                    mHandler.postDelayed(this, 50);
            }
        }
    };
    
     /**
     * Starts the periodic progress updates
     * */
    public void updateProgressBar() {
        // The first report arrives 50 ms after playback starts, then about every 50 ms while the
        // player is playing.
        mHandler.postDelayed(mUpdateTimeTask, 50);        
    }
    
    public void initMediaPlayer() {
        // Without a file path nothing is prepared and isPlayerInitialize stays false, so each play
        // call lands here again.
        if (mediaMessage.getMessageFile().getPath() == null) {
            finish(mediaMessage);
        } else {
            try {   
                // The new Handler is tied to the calling thread's Looper, and the progress task
                // runs on that thread.
                mHandler = new Handler();
                // reset returns the player to its idle state, which is required before a data
                // source can be set again, as when completion re-runs this method.
                mediaPlayer.reset();
                FileInputStream is = new FileInputStream(mediaMessage.getMessageFile().getPath());
                try {
                    // The descriptor is only needed by setDataSource, so the stream is closed
                    // right after the call, even when that call throws.
                    mediaPlayer.setDataSource(is.getFD());
                } finally {
                    is.close();
                }
                mediaPlayer.prepare();
                // After completion, progress updates are removed, the delegate is told the message
                // finished, and the player is re-initialised so the next play starts from the
                // beginning.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        mHandler = null;
                        if (audioPlayerDelegate != null) {
                            audioPlayerDelegate.finish(mediaMessage);
                        }
                        initMediaPlayer();
                    }
                });
                // The three catches below leave this flag false, so a later play attempts
                // initialisation again.
                isPlayerInitialize = true;
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void play() {
        try {
            if (!isPlayerInitialize) {
                initMediaPlayer();
            }
            
            // Seeking to the current position makes start resume where a pause left off, or from 0
            // on a freshly prepared player.
            int currentPos = mediaPlayer.getCurrentPosition();
            mediaPlayer.seekTo(currentPos);
            mediaPlayer.start();

            if (audioPlayerDelegate != null) {
                // Always reports 0 as the start position; the total length is read from the audio
                // file itself, not from the player.
                audioPlayerDelegate.onPlayStarted(0, (int)SynomexHelper.getVideoOrAudioDurationV3(App.getInstance().getApplicationContext(), Uri.fromFile(new File(mediaMessage.getMessageFile().getPath())), AppConstant.MessageType.TYPE_AUDIO));
            }
            
            updateProgressBar();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
    
    public Handler getHandler() {
        return mHandler;
    }
    
    public Runnable getUpdateTimeTask() {
        return mUpdateTimeTask;
    }
    
    public void pause() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Progress callbacks are removed before pausing so no update fires for a paused
                // player.
                mHandler.removeCallbacks(mUpdateTimeTask);
                mediaPlayer.pause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void seekTo(int milliSeconds) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(milliSeconds);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            // Any exception from the player is swallowed and reported as not playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                isPlaying = true;
            }
        } catch (Exception ex) {
        }
        return isPlaying;
    }
    
    public void stop() {
        try {
            if (mediaPlayer != null) {
                // After stop the player must be prepared again before it can start; play does not
                // do this while isPlayerInitialize is still true.
                mediaPlayer.stop();
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public int getCurrentPosition() {
        // Returns 0 when there is no player or when reading the position throws.
        int currentPosition = 0;
        try {
            if (mediaPlayer != null) {
                currentPosition = mediaPlayer.getCurrentPosition();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
        return currentPosition;
    }

}
