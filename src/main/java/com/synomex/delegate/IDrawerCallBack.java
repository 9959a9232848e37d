package com.synomex.delegate;

import android.os.Bundle;

/**
 * Gives the drawer the data of the screen it belongs to.
 */
public interface IDrawerCallBack {

    Bundle getData();
}
