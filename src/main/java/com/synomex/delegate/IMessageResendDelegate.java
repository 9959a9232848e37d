package com.synomex.delegate;

import com.synomex.model.Message;

/**
 * The conversation that a message list belongs to.
 */
public interface IMessageResendDelegate {

    boolean isGroup();

    long getLastSeen();

    void resend(Message message);
}
