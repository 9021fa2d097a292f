/*
 * Stand-in for the ad service's ad record (com.melteno.googlead.common.model), which can't be had
 * here. A test makes one: the constructor takes the ad's kind and units and gives it a fresh
 * transaction id; the chained setters fill the optional creative fields and the revenue of this
 * one impression (the eCPM is that revenue per thousand impressions).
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
    private String token;
    private String creativeId;
    private String adReviewCreativeId;
    private String adDspId;
    private String adDspName;
    private String adWaterfallTestName;
    private double revenue;

    public DGAdInfo(DGAdType adType, String unitId, DGAdPlatform platform, String networkUnitId, DGAdMedian adMedian) {
        this.adType = adType;
        this.unitId = unitId;
        this.platform = platform;
        this.networkUnitId = networkUnitId;
        this.adMedian = adMedian;
    }

    public DGAdInfo setToken(String token) {
        this.token = token;
        return this;
    }

    public DGAdInfo setCreativeId(String creativeId) {
        this.creativeId = creativeId;
        return this;
    }

    public DGAdInfo setAdReviewCreativeId(String adReviewCreativeId) {
        this.adReviewCreativeId = adReviewCreativeId;
        return this;
    }

    public DGAdInfo setAdDsp(String adDspId, String adDspName) {
        this.adDspId = adDspId;
        this.adDspName = adDspName;
        return this;
    }

    public DGAdInfo setAdWaterfallTestName(String adWaterfallTestName) {
        this.adWaterfallTestName = adWaterfallTestName;
        return this;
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
        return token;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getAdReviewCreativeId() {
        return adReviewCreativeId;
    }

    public String getAdDspId() {
        return adDspId;
    }

    public String getAdDspName() {
        return adDspName;
    }

    public String getAdWaterfallTestName() {
        return adWaterfallTestName;
    }

    public double getRevenue() {
        return revenue;
    }

    public double getEcpm() {
        return revenue * 1000;
    }
}
