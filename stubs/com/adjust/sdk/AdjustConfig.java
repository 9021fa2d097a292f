/*
 * Stand-in for the Adjust attribution SDK's start configuration (com.adjust.sdk), which can't be
 * had here. It keeps what it is given for Adjust.onCreate.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;
    LogLevel logLevel;
    boolean hasAppSecret;
    OnAttributionChangedListener onAttributionChangedListener;

    /**
     * The context is dropped here, whereas the Adjust SDK's config keeps it for its own setup.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Only whether a secret was given is kept: nothing here signs requests.
     */
    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.hasAppSecret = true;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.onAttributionChangedListener = listener;
    }
}
