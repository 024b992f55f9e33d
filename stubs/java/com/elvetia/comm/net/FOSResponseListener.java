package com.elvetia.comm.net;

/**
 * Stand-in for the liveness vendor's response callback: the body, or "" on failure.
 */
public interface FOSResponseListener {
    void getResult(String result);
}
