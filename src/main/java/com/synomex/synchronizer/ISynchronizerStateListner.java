package com.synomex.synchronizer;

/**
 * Told by a SynchronizerBase, on the main thread, when its sync starts, changes step and finishes.
 */
public interface ISynchronizerStateListner {

    void synchronizerStart(SynchronizerBase synchronizer);

    void synchronizerStateChange(SynchronizerBase synchronizer);

    void synchronizerFinish(SynchronizerBase synchronizer);
}
