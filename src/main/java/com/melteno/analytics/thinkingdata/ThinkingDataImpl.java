/*
 * Adapts TAImpl calls keyed by label text to ThinkingData. Each call turns the label into a
 * TALabel with valueOf and forwards to that label's shared instance, which is created on first
 * use.
 */
package com.melteno.analytics.thinkingdata;

import com.melteno.sdk.TAImpl;

import org.json.JSONObject;

/**
 * The TA implementation: each call goes to the ThinkingData instance of its label.
 */
public class ThinkingDataImpl implements TAImpl {
    @Override
    public void track(String label, String event, JSONObject properties) {
        // valueOf throws IllegalArgumentException for any label other than "DEFAULT" and
        // NullPointerException for null, so a wrong label fails here instead of being ignored.
        ThinkingData.sharedInstance(TALabel.valueOf(label)).track(event, properties);
    }

    @Override
    public void userAdd(String label, JSONObject properties) {
        ThinkingData.sharedInstance(TALabel.valueOf(label)).userAdd(properties);
    }

    @Override
    public void userSet(String label, JSONObject properties) {
        ThinkingData.sharedInstance(TALabel.valueOf(label)).userSet(properties);
    }

    @Override
    public void unsetSuperProperty(String label, String name) {
        ThinkingData.sharedInstance(TALabel.valueOf(label)).unsetSuperProperty(name);
    }

    @Override
    public String getDistinctId(String label) {
        return ThinkingData.sharedInstance(TALabel.valueOf(label)).getDistinctId();
    }
}
