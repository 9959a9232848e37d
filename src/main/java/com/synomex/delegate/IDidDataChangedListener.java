package com.synomex.delegate;

import com.synomex.model.Message;

/**
 * Told when messages of a conversation are deleted.
 */
public interface IDidDataChangedListener {

    void onDidDeleteAllMessages();

    void onDidDeleteMessage(Message message);
}
