package com.getui.gs.sdk;

/**
 * Stand-in for Getui's analytics (GS) SDK. There is no analytics service here, so events are
 * dropped.
 */
public class GsManager {
    private static final GsManager INSTANCE = new GsManager();

    public static GsManager getInstance() {
        return INSTANCE;
    }

    public void onEvent(String eventId) {
    }
}
