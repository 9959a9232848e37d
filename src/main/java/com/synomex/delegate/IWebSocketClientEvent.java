package com.synomex.delegate;

import com.synomex.model.Error;
import com.synomex.synchronizer.WebSocketClientEvent;

/**
 * Result of a client event: (null, result, event) on success, (error, null, event) on failure.
 */
public interface IWebSocketClientEvent {

    void onFinish(Error error, Object process, WebSocketClientEvent event);
}
