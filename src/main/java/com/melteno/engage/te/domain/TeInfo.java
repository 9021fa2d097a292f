/*
 * Acts as a singleton facade over A/B test and activity state. The constructor wires one
 * TeInfoData backed by TeUserPrefs into a TeTATracker and a TeInfoCheck, and each instance method
 * forwards to one of those three. Because the tracker and the checker receive the same TeInfoData
 * instance, values set through this class are the values they read. setClientActivateData is the
 * only setter that also runs the activation check, and AdRevenueAnalytics triggers that check as
 * well after each ad count increment.
 */
package com.melteno.engage.te.domain;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;

import java.util.List;

public class TeInfo {
    private static TeInfo INSTANCE;
    private final TeInfoData infoData;
    private final TeTATracker taTracker;
    private final TeInfoCheck infoCheck;

    /**
     * The helpers are built in dependency order, because the tracker needs infoData and the
     * checker needs both infoData and the tracker.
     */
    private TeInfo() {
        this.infoData = new TeInfoData(TeUserPrefs.getInstance());
        this.taTracker = new TeTATracker(infoData, TeTAData.getInstance());
        // Getting the AdRevenueAnalytics singleton here ties the checker to the same ad counters
        // that the mediation listener updates.
        this.infoCheck = new TeInfoCheck(infoData, taTracker, TeTAData.getInstance(),
                TeNetworkManager.getInstance(), AdRevenueAnalytics.getInstance());
    }

    /**
     * The method is synchronized so that only one set of helpers and one shared TeInfoData ever
     * exists.
     */
    public static synchronized TeInfo getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TeInfo();
        }
        return INSTANCE;
    }

    /**
     * This loads the stored state into the shared TeInfoData, and it should run before the getters
     * or the activation check rely on that state.
     */
    public void getInfoFromPrefs() {
        infoData.getInfoFromPrefs();
    }

    public void setUserId(String userId) {
        infoData.setUserId(userId);
    }

    public String getUserId() {
        return infoData.getUserId();
    }

    public void setABTestConfig(TEABtestConfig config) {
        infoData.setABTestConfig(config);
    }

    public TEABtestConfig getABTestConfig(String key) {
        return infoData.getABTestConfig(key);
    }

    public void setClientActivateData(TeActivateData data) {
        infoData.setClientActivateData(data);
        // The check runs right after new client activation data is stored, so the data is
        // evaluated without waiting for the next ad display.
        checkActivateData();
    }

    public String getTplId(String key) {
        return infoData.getTplId(key);
    }

    public TeActivateData getClientActivateData() {
        return infoData.getClientActivateData();
    }

    public void setServerActivateData(String key, TEABtestConfig data) {
        infoData.setServerActivateData(key, data);
    }

    public TeActivateData getServerActivateData(String tplId) {
        return infoData.getServerActivateData(tplId);
    }

    public void setActivityStrategyInfo(TEStrategyInfo info) {
        infoData.setActivityStrategyInfo(info);
    }

    public String getActivityStrategyInfo(String tplId) {
        return infoData.getActivityStrategyInfo(tplId);
    }

    public void setABTestStrategyInfo(TEStrategyInfo info) {
        infoData.setABTestStrategyInfo(info);
    }

    public String getABTestStrategyInfo(String tplId) {
        return infoData.getABTestStrategyInfo(tplId);
    }

    public void setAbTestOver(String key) {
        infoData.setAbTestOver(key);
    }

    public boolean getAbTestOver(String key) {
        return infoData.getAbTestOver(key);
    }

    public void setCurrTimestamp(String configId) {
        infoData.setCurrTimestamp(configId);
    }

    public long getEnterTimestamp(String configId) {
        return infoData.getEnterTimestamp(configId);
    }

    public void setTimeDuration(String tplId, int days) {
        infoData.setTimeDuration(tplId, days);
    }

    public long getTimeDuration(String tplId) {
        return infoData.getTimeDuration(tplId);
    }

    public boolean isOutOfTime(String tplId) {
        return infoData.isOutOfTime(tplId);
    }

    public boolean isInABTest(String tplId) {
        return infoData.isInABTest(tplId);
    }

    public String getStrategyInfo(String tplId) {
        return infoData.getStrategyInfo(tplId);
    }

    public String getStrategyId(String tplId) {
        return infoData.getStrategyId(tplId);
    }

    public void cleanActivity(String[] tplIds) {
        infoData.cleanActivity(tplIds);
    }

    /**
     * This overload takes the template ids to clean, and the next one takes a single template id.
     */
    public void cleanABTest(String[] tplIds) {
        infoData.cleanABTest(tplIds);
    }

    /**
     * This single-id form forwards to the matching single-id overload on TeInfoData.
     */
    public void cleanABTest(String tplId) {
        infoData.cleanABTest(tplId);
    }

    /**
     * Saving is kept separate from the clean calls, so callers decide when the cleaned state is
     * written.
     */
    public void setCleanABTest2Prefs() {
        infoData.setCleanABTest2Prefs();
    }

    public void setActivateFinish(String configId) {
        infoData.setActivateFinish(configId);
    }

    public void setActivating(String id, boolean isActivating) {
        infoData.setActivating(id, isActivating);
    }

    /**
     * This is also called from AdRevenueAnalytics.addAdWeekCount, so it can run inside ad display
     * callbacks as well as after setClientActivateData.
     */
    public void checkActivateData() {
        infoCheck.checkActivateData();
    }

    /**
     * The TA_ methods pass their arguments unchanged to the tracker, which shares infoData and so
     * reports the current state.
     */
    public void TA_setConfigTAProperty() {
        taTracker.TA_setConfigTAProperty();
    }

    public void TA_stateDetail() {
        taTracker.TA_stateDetail();
    }

    public void TA_enterGroup(String templateId, boolean isSuccess, String errorCode) {
        taTracker.TA_enterGroup(templateId, isSuccess, errorCode);
    }

    public void TA_enterGroupActivate(String templateId) {
        taTracker.TA_enterGroupActivate(templateId);
    }

    public void TA_firstGetStrategy(String templateId) {
        taTracker.TA_firstGetStrategy(templateId);
    }

    public void TA_strategyChange(String templateId) {
        taTracker.TA_strategyChange(templateId);
    }

    public void TA_ConfigRequest(String[] templateIds, String cfgType) {
        taTracker.TA_ConfigRequest(templateIds, cfgType);
    }

    /**
     * All arguments, including the error details and cfgType, are passed to the tracker unchanged.
     */
    public void TA_ConfigResponse(String[] templateIds, List<String> templateList, boolean result, String errorCode, String errorMessage, String cfgType) {
        taTracker.TA_ConfigResponse(templateIds, templateList, result, errorCode, errorMessage, cfgType);
    }

    public void TA_NoConfig(String templateId) {
        taTracker.TA_NoConfig(templateId);
    }
}
