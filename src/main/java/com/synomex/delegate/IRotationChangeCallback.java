package com.synomex.delegate;

/**
 * Told when the screen orientation changes.
 */
public interface IRotationChangeCallback {

    void onRotationChange(int orientation);
}
