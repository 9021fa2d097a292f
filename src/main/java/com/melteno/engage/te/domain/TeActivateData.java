/*
 * Plain holder with getters and setters and no logic. Gson fills the server fields by reflection;
 * the rest is set by code outside this class.
 */
package com.melteno.engage.te.domain;

import java.util.List;

/**
 * Activation conditions. One class serves both sides: the server's conditions (parsed with Gson
 * from a config's activateConditions, so field names are the JSON keys) and the client's own
 * values, which the game fills and TeInfo.setClientActivateData stores. Ranges are [lower, upper]
 * with -1 as an open upper bound.
 */
public class TeActivateData {
    // server conditions
    private int level;
    /**
     * Gson leaves an int that is absent from the JSON at 0, so a missing level_gte and a level_gte
     * of 0 read the same.
     */
    private int level_gte;
    private int level_gt;
    /**
     * Absent range arrays stay null, so a reader must check for null before indexing the lower and
     * upper bounds.
     */
    private int[] level_range;
    /**
     * The string conditions stay null when absent. These six strings, unlike the other server
     * conditions, have setters.
     */
    private String bundleId;
    private String countrycode;
    private String adNetwork;
    private String media_source;
    private String campaign;
    private String appVersion;
    private int[] cohortDay;
    private int[] activeDay;
    /**
     * The money ranges are float arrays, so a bound such as 4.99 keeps its fraction.
     */
    private float[] total_paid_amount;
    private float[] lastweek_paid_amount;
    private int[] total_rv_watch_num;
    private int[] lastweek_rv_watch_num;
    private int[] total_fs_watch_num;
    private int[] lastweek_fs_watch_num;
    /**
     * The server sends a single string here, while the client holds its values as a list in
     * client_system_activate.
     */
    private String system_activate;

    // client values
    private int currLevel;
    /**
     * In a new object the client values start at 0 or null until their setters run.
     */
    private int currCohortDays;
    private int currActiveDays;
    private float totalPaidAmount;
    private List<String> client_system_activate;

    // the config id these server conditions belong to, and whether its activation is in flight
    private String id;
    private boolean isActivating;

    public int getLevel() {
        return level;
    }

    /**
     * Read separately from level and level_gt; this class does not combine them.
     */
    public int getLevel_gte() {
        return level_gte;
    }

    public int getLevel_gt() {
        return level_gt;
    }

    /**
     * The getter's name differs from the field's. Gson reads and writes fields, so renaming the
     * field, not the getter, changes the JSON key it matches.
     */
    public int[] getLevelRange() {
        return level_range;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public void setAdNetwork(String adNetwork) {
        this.adNetwork = adNetwork;
    }

    public String getMedia_source() {
        return media_source;
    }

    public void setMedia_source(String media_source) {
        this.media_source = media_source;
    }

    public String getCampaign() {
        return campaign;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int[] getCohortDay() {
        return cohortDay;
    }

    public int[] getActiveDay() {
        return activeDay;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this object.
     */
    public float[] getTotal_paid_amount() {
        return total_paid_amount;
    }

    public float[] getLastweek_paid_amount() {
        return lastweek_paid_amount;
    }

    public int[] getTotal_rv_watch_num() {
        return total_rv_watch_num;
    }

    public int[] getLastweek_rv_watch_num() {
        return lastweek_rv_watch_num;
    }

    public int[] getTotal_fs_watch_num() {
        return total_fs_watch_num;
    }

    public int[] getLastweek_fs_watch_num() {
        return lastweek_fs_watch_num;
    }

    public String getSystem_activate() {
        return system_activate;
    }

    public int getCurrLevel() {
        return currLevel;
    }

    public void setCurrLevel(int currLevel) {
        this.currLevel = currLevel;
    }

    public int getCurrCohortDays() {
        return currCohortDays;
    }

    public void setCurrCohortDays(int currCohortDays) {
        this.currCohortDays = currCohortDays;
    }

    public int getCurrActiveDays() {
        return currActiveDays;
    }

    public void setCurrActiveDays(int currActiveDays) {
        this.currActiveDays = currActiveDays;
    }

    public float getTotalPaidAmount() {
        return totalPaidAmount;
    }

    public void setTotalPaidAmount(float totalPaidAmount) {
        this.totalPaidAmount = totalPaidAmount;
    }

    /**
     * Returns the list as it was set, not a copy.
     */
    public List<String> getClient_system_activate() {
        return client_system_activate;
    }

    public void setClient_system_activate(List<String> client_system_activate) {
        this.client_system_activate = client_system_activate;
    }

    /**
     * Null until it is set, unless the parsed JSON itself carries an id key.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getIsActivating() {
        return isActivating;
    }

    public void setIsActivating(boolean isActivating) {
        this.isActivating = isActivating;
    }
}
