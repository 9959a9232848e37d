package com.synomex.delegate;

import com.synomex.model.Error;
import com.synomex.model.Message;

/**
 * Progress (0-100) and end of a file transfer; the error is null on success.
 */
public interface IFileProgressUpdateDelegate {

    void progressUpdate(int progress);

    void finish(Message message, Error error);
}
