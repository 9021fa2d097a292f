/*
 * Stand-in for the Adjust attribution SDK's attribution record (com.adjust.sdk), which can't be
 * had here. Plain public fields, as the callers read them.
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String adid;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String trackerName;
    public String clickLabel;
}
