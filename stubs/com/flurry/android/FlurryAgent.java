package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent (a hosted analytics service, not served here): it takes
 * the calls the app makes and sends nothing anywhere.
 */
public final class FlurryAgent {
    private FlurryAgent() {}

    public static void onStartSession(Context context, String apiKey) {}

    public static void onEndSession(Context context) {}

    public static void setGender(byte gender) {}

    public static void setAge(int age) {}

    public static void onEvent(String eventId) {}
}
