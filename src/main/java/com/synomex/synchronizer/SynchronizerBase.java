/*
 * Abstract sync contract on top of SocketManager: subclasses implement the sync and progress
 * queries and call the notify methods, and every notice is posted to the main looper and sent to
 * each registered listener.
 */
package com.synomex.synchronizer;

import android.os.Handler;
import android.os.Looper;

import com.synomex.service.SocketManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the synchronizers (requests with token refresh, as a SocketManager). Subclasses run the
 * steps; the listeners are told on the main thread, whatever thread the step finished on.
 */
public abstract class SynchronizerBase extends SocketManager {

    public enum ExecutionMode {
        HEAVY, MEDIUM, LIGHT, IDLE
    }

    /**
     * Copy-on-write, so listeners may be added or removed from any thread, even during a
     * notification loop, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ISynchronizerStateListner> stateListners = new CopyOnWriteArrayList<>();

    public abstract void sync(ExecutionMode mode);

    public abstract void forceSync(ExecutionMode mode);

    public abstract boolean isNeedToSync();

    public abstract String lastSyncDate();

    public abstract boolean isSyncInProgress();

    public abstract int totalNumberOfSyncStep();

    public abstract int getCurrentStep();

    public void addStateListner(ISynchronizerStateListner listner) {
        // addIfAbsent keeps a listener that registers twice from being told twice.
        stateListners.addIfAbsent(listner);
    }

    public void removeStateListner(ISynchronizerStateListner listner) {
        stateListners.remove(listner);
    }

    protected void notifyListnersSyncStarted() {
        notifyListners(0);
    }

    protected void notifyListnersSyncStateChanged() {
        notifyListners(1);
    }

    protected void notifyListnersSyncFinished() {
        notifyListners(2);
    }

    /**
     * State 0 means start, 1 a step change, anything else finish; the post defers the loop even
     * when called on the main thread, and the list is read when the loop runs, not when it is
     * posted.
     */
    private void notifyListners(final int state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ISynchronizerStateListner listner : stateListners) {
                    if (state == 0) {
                        listner.synchronizerStart(SynchronizerBase.this);
                    } else if (state == 1) {
                        listner.synchronizerStateChange(SynchronizerBase.this);
                    } else {
                        listner.synchronizerFinish(SynchronizerBase.this);
                    }
                }
            }
        });
    }
}
