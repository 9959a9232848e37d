package com.synomex.delegate;

/**
 * Plain success or failure of a background job, for the screen that started it.
 */
public interface IUICallBack {

    void onSuccess();

    void onFailure();
}
