package com.melteno.engage.te.domain;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;

import java.util.List;

/**
 * Single entry point that forwards each call to the stored data, the TA tracker or the activation
 * checker.
 */
public class TeInfo {
    private static TeInfo INSTANCE;
    private final TeInfoData infoData;
    private final TeTATracker taTracker;
    private final TeInfoCheck infoCheck;

    /**
     * infoData is built first because both the tracker and the checker take it.
     */
    private TeInfo() {
        this.infoData = new TeInfoData(TeUserPrefs.getInstance());
        this.taTracker = new TeTATracker(infoData, TeTAData.getInstance());
        // AdRevenueAnalytics's constructor does not touch TeInfo, so building both singletons from
        // here does not recurse.
        this.infoCheck = new TeInfoCheck(infoData, taTracker, TeTAData.getInstance(),
                TeNetworkManager.getInstance(), AdRevenueAnalytics.getInstance());
    }

    /**
     * Lazily created under a class-level lock, so concurrent first calls build only one instance.
     */
    public static synchronized TeInfo getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TeInfo();
        }
        return INSTANCE;
    }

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

    /**
     * Storing new client activation data re-runs the activation check at once.
     */
    public void setClientActivateData(TeActivateData data) {
        infoData.setClientActivateData(data);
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

    public String getActivityStrategyInfo(String testFlag) {
        return infoData.getActivityStrategyInfo(testFlag);
    }

    public void setABTestStrategyInfo(TEStrategyInfo info) {
        infoData.setABTestStrategyInfo(info);
    }

    public String getABTestStrategyInfo(String testFlag) {
        return infoData.getABTestStrategyInfo(testFlag);
    }

    public void setAbTestOver(String key) {
        infoData.setAbTestOver(key);
    }

    public boolean getAbTestOver(String key) {
        return infoData.getAbTestOver(key);
    }

    public void setCurrTimestamp(String tplId) {
        infoData.setCurrTimestamp(tplId);
    }

    public long getEnterTimestamp(String tplId) {
        return infoData.getEnterTimestamp(tplId);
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

    public boolean isInABTest(String testFlag) {
        return infoData.isInABTest(testFlag);
    }

    public String getStrategyInfo(String testFlag) {
        return infoData.getStrategyInfo(testFlag);
    }

    public String getStrategyId(String tplId) {
        return infoData.getStrategyId(tplId);
    }

    public void cleanActivity(String[] keepArray) {
        infoData.cleanActivity(keepArray);
    }

    /**
     * This overload takes the ids to keep, and the next one takes a single test flag.
     */
    public void cleanABTest(String[] keepArray) {
        infoData.cleanABTest(keepArray);
    }

    public void cleanABTest(String testFlag) {
        infoData.cleanABTest(testFlag);
    }

    public void setCleanABTest2Prefs() {
        infoData.setCleanABTest2Prefs();
    }

    public void setActivateFinish(String Tpl_ID) {
        infoData.setActivateFinish(Tpl_ID);
    }

    public void setActivating(String Activity_ID, boolean isActivating) {
        infoData.setActivating(Activity_ID, isActivating);
    }

    /**
     * Also called from AdRevenueAnalytics after each counted ad display, so a display can be the
     * first call that builds this singleton.
     */
    public void checkActivateData() {
        infoCheck.checkActivateData();
    }

    /**
     * The TA_ methods only forward to the tracker and add no logic of their own.
     */
    public void TA_setConfigTAProperty() {
        taTracker.TA_setConfigTAProperty();
    }

    public void TA_stateDetail() {
        taTracker.TA_stateDetail();
    }

    public void TA_enterGroup(String activityId, boolean flag, String name) {
        taTracker.TA_enterGroup(activityId, flag, name);
    }

    public void TA_enterGroupActivate(String activityId) {
        taTracker.TA_enterGroupActivate(activityId);
    }

    public void TA_firstGetStrategy(String time) {
        taTracker.TA_firstGetStrategy(time);
    }

    public void TA_strategyChange(String time) {
        taTracker.TA_strategyChange(time);
    }

    public void TA_ConfigRequest(String[] keysArray, String mCurrentTime) {
        taTracker.TA_ConfigRequest(keysArray, mCurrentTime);
    }

    public void TA_ConfigResponse(String[] keysArray, List<String> result_Info, boolean result, String errorCode, String errorMessage, String detailInfo) {
        taTracker.TA_ConfigResponse(keysArray, result_Info, result, errorCode, errorMessage, detailInfo);
    }

    public void TA_NoConfig(String Config_ID) {
        taTracker.TA_NoConfig(Config_ID);
    }
}
