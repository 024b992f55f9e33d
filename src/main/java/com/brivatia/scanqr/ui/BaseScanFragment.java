/*
 * Lets a host call startScanning on whichever scanner fragment is showing, without knowing its
 * concrete type.
 */
package com.brivatia.scanqr.ui;

import androidx.fragment.app.Fragment;

/**
 * Base of the scanners that can be told to scan again.
 */
public abstract class BaseScanFragment extends Fragment {

    public abstract void startScanning();
}
