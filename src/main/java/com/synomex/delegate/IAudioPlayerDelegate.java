package com.synomex.delegate;

import com.synomex.model.Message;

/**
 * Receives the events of the audio player for the message being played.
 */
public interface IAudioPlayerDelegate {

    void progressUpdate(int progress);

    void onPlayStarted(int curPosition, int totalDuration);

    void finish(Message message);
}
