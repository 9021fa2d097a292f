/*
 * Stand-in for the ad service's ad record (com.melteno.googlead.common.model), which can't be had
 * here. A test makes one: the constructor takes the ad's kind and units and gives it a fresh
 * transaction id; setRevenue gives the revenue of this one impression (the eCPM is that revenue
 * per thousand impressions). The creative and bidding fields stay empty (null).
 */
package com.melteno.googlead.common.model;

import java.util.UUID;

public class DGAdInfo {
    private final String transactionId = UUID.randomUUID().toString();
    private final DGAdType adType;
    private final String unitId;
    private final DGAdPlatform platform;
    private final String networkUnitId;
    private final DGAdMedian adMedian;
    private double revenue;

    public DGAdInfo(DGAdType adType, String unitId, DGAdPlatform platform, String networkUnitId, DGAdMedian adMedian) {
        this.adType = adType;
        this.unitId = unitId;
        this.platform = platform;
        this.networkUnitId = networkUnitId;
        this.adMedian = adMedian;
    }

    public DGAdInfo setRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public DGAdType getAdType() {
        return adType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUnitId() {
        return unitId;
    }

    public DGAdPlatform getPlatform() {
        return platform;
    }

    public String getNetworkUnitId() {
        return networkUnitId;
    }

    public DGAdMedian getAdMedian() {
        return adMedian;
    }

    public String getToken() {
        return null;
    }

    public String getCreativeId() {
        return null;
    }

    public String getAdReviewCreativeId() {
        return null;
    }

    public String getAdDspId() {
        return null;
    }

    public String getAdDspName() {
        return null;
    }

    public String getAdWaterfallTestName() {
        return null;
    }

    public double getRevenue() {
        return revenue;
    }

    public double getEcpm() {
        return revenue * 1000;
    }
}
