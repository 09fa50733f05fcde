package external.sdk.android.init;

import android.content.Context;

/**
 * Stand-in for an outside SDK that can't be had here (see README.md). AppDelegate.onCreate calls
 * init; the stand-in does nothing, so the app runs without the SDK.
 */
public final class SdkInitializer {

    private SdkInitializer() {
    }

    public static void init(Context context) {
    }
}
