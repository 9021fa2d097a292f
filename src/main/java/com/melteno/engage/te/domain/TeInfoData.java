/*
 * Caches per-template A/B test configs, strategy JSON, activation conditions and timing for one
 * user, and mirrors each map into TeUserPrefs under a fixed key so the data survives restarts.
 * getInfoFromPrefs reloads all of it, and most setters update one map and then write that whole
 * map back. The read paths combine the maps: isInABTest checks the config's status, the over flag
 * and the hours elapsed since entry, and getStrategyInfo uses that result to choose between the
 * A/B strategy and the activity strategy. Most maps are keyed by template ID, but entry timestamps
 * and activation state are keyed by config ID, and getTplId maps a config ID back to its template
 * ID.
 */
package com.melteno.engage.te.domain;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.engage.te.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class TeInfoData {

    /**
     * Backing store; each persisted map's key string must match between its putMap call and
     * getInfoFromPrefs, or reloads come back from a different slot.
     */
    private final TeUserPrefs userPrefs;
    private String userId;

    // key: templateID， value: 模板配置
    private Map<String, TEABtestConfig> abTestConfig = new HashMap<>();
    // key: templateID,value: 活动策略信息(JSON)
    private Map<String, String> activityStrategyInfo = new HashMap<>();
    // key: templateID,value: 模板对应的策略
    private Map<String, String> abTestStrategyInfo = new HashMap<>();
    // key: templateId, value: AB实验是否已结束
    private Map<String, Boolean> abTestOver = new HashMap<>();
    // key: config id, value:AB实验激活成功
    private Map<String, Boolean> abTestActivateState = new HashMap<>();
    // key: config id, value: ab实验开始时间戳（秒）
    private Map<String, Long> enterTimestamp = new HashMap<>();
    // key: templateID,value:持续时间 单位：小时
    private Map<String, Integer> timeDuration = new HashMap<>();
    // key: templateID,value:激活条件(服务器)
    private Map<String, TeActivateData> serverActivateData = new HashMap<>();
    // 激活条件(客户端)
    private TeActivateData clientActivateData;
    /**
     * Converts strategy info and activation data to and from JSON strings.
     */
    private final Gson gson = new Gson();

    public TeInfoData(TeUserPrefs userPrefs) {
        this.userPrefs = userPrefs;
    }

    /**
     * Replaces each in-memory map wholesale with the stored one. Each TypeToken captures the full
     * generic type, which a plain Map.class would erase, so values come back as their declared
     * element types.
     */
    public void getInfoFromPrefs() {
        Type map_ABConfig_Type = new TypeToken<Map<String, TEABtestConfig>>() {
        }.getType();
        abTestConfig = userPrefs.getMap("abTestConfig", map_ABConfig_Type);

        Type map_ActivityStrategy_Type = new TypeToken<Map<String, String>>() {
        }.getType();
        activityStrategyInfo = userPrefs.getMap("activityStrategyInfo", map_ActivityStrategy_Type);

        Type map_ABStrategy_Type = new TypeToken<Map<String, String>>() {
        }.getType();
        abTestStrategyInfo = userPrefs.getMap("abTestStrategyInfo", map_ABStrategy_Type);

        Type map_Boolean_Type = new TypeToken<Map<String, Boolean>>() {
        }.getType();
        abTestOver = userPrefs.getMap("abTestOver", map_Boolean_Type);

        // Reuses the Boolean map type, since both flag maps share the same shape.
        abTestActivateState = userPrefs.getMap("abTestActivateState", map_Boolean_Type);

        Type map_long_Type = new TypeToken<Map<String, Long>>() {
        }.getType();
        enterTimestamp = userPrefs.getMap("enterTimestamp", map_long_Type);

        Type map_int_Type = new TypeToken<Map<String, Integer>>() {
        }.getType();
        timeDuration = userPrefs.getMap("timeDuration", map_int_Type);

        Type map_ActivateData_Type = new TypeToken<Map<String, TeActivateData>>() {
        }.getType();
        serverActivateData = userPrefs.getMap("serverActivateData", map_ActivateData_Type);

        clientActivateDataGetPrefs();
    }

    public void setUserId(String userId) {
        this.userId = userId;
        CommonUtils.debugLog("客户端上报的UserId：" + this.userId);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A second config for the same template replaces the first. Activation conditions and duration
     * are derived and persisted before abTestConfig itself is written.
     */
    public void setABTestConfig(TEABtestConfig config) {
        String tplId = config.getExperimentTplId();
        abTestConfig.put(tplId, config);
        setServerActivateData(tplId, config);
        setTimeDuration(tplId, config.getTimeDuration());
        userPrefs.putMap("abTestConfig", abTestConfig);
    }

    public Map<String, TEABtestConfig> getABTestConfig() {
        return abTestConfig;
    }

    public TEABtestConfig getABTestConfig(String tplId) {
        return abTestConfig.get(tplId);
    }

    public void setClientActivateData(TeActivateData activateData) {
        clientActivateData = activateData;
        clientActivateDataPutPrefs();
    }

    /**
     * Linear scan from config ID to template ID. It returns the first match in HashMap iteration
     * order, or null if no config has that ID.
     */
    public String getTplId(String id) {
        for (Map.Entry<String, TEABtestConfig> entry : abTestConfig.entrySet()) {
            String key = entry.getKey();
            TEABtestConfig value = entry.getValue();
            if (value.getId().equals(id)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Never returns null. A lazily created empty instance is not persisted until
     * setClientActivateData is called.
     */
    public TeActivateData getClientActivateData() {
        if (clientActivateData == null) {
            clientActivateData = new TeActivateData();
        }
        return clientActivateData;
    }

    /**
     * Turns the conditions object into TeActivateData by serializing it to JSON and parsing it
     * back, so fields match by name. The config ID is stamped on so setActivating can find the
     * entry later. Null or empty conditions return early and leave the map unchanged.
     */
    public void setServerActivateData(String tplId, TEABtestConfig config) {
        if (config.getActivateConditions() == null) return;

        String jsonStr = gson.toJson(config.getActivateConditions());
        if (CommonUtils.isNullOrEmpty(jsonStr)) return;

        TeActivateData data = gson.fromJson(jsonStr, TeActivateData.class);
        if (data == null) return;

        data.setId(config.getId());
        serverActivateData.put(tplId, data);
        userPrefs.putMap("serverActivateData", serverActivateData);
        CommonUtils.debugLog("客户端激活条件：" + jsonStr);
    }

    public Map<String, TeActivateData> getServerActivateData() {
        return serverActivateData;
    }

    public TeActivateData getServerActivateData(String tplId) {
        return serverActivateData.get(tplId);
    }

    /**
     * A null strategy still rewrites the stored map unchanged.
     */
    public void setActivityStrategyInfo(TEStrategyInfo strategyInfo) {
        if (strategyInfo != null) {
            String info = gson.toJson(strategyInfo);
            activityStrategyInfo.put(strategyInfo.getTplId(), info);
        }

        userPrefs.putMap("activityStrategyInfo", activityStrategyInfo);
    }

    public String getActivityStrategyInfo(String tplId) {
        return activityStrategyInfo.get(tplId);
    }

    public void setABTestStrategyInfo(TEStrategyInfo strategyInfo) {
        if (strategyInfo != null) {
            String tplId = strategyInfo.getTplId();
            String info = gson.toJson(strategyInfo);
            abTestStrategyInfo.put(tplId, info);
        }

        userPrefs.putMap("abTestStrategyInfo", abTestStrategyInfo);
    }

    public String getABTestStrategyInfo(String tplId) {
        return abTestStrategyInfo.get(tplId);
    }

    /**
     * Only ever set to true. cleanABTest does not remove this flag, so a template stays marked
     * over after its config is cleaned.
     */
    public void setAbTestOver(String tplId) {
        abTestOver.put(tplId, true);
        userPrefs.putMap("abTestOver", abTestOver);
    }

    public boolean getAbTestOver(String tplId) {
        return Boolean.TRUE.equals(abTestOver.get(tplId));
    }

    /**
     * Records only the first entry; later calls keep the original value, so elapsed time counts
     * from first entry. The value is in epoch seconds.
     */
    public void setCurrTimestamp(String configId) {
        if (enterTimestamp.get(configId) != null) return;

        Long ts = System.currentTimeMillis() / 1000;
        enterTimestamp.put(configId, ts);
        userPrefs.putMap("enterTimestamp", enterTimestamp);
    }

    /**
     * Returns 0 when unknown, so isOutOfTime measures elapsed time from the epoch for a config
     * that was never entered.
     */
    public long getEnterTimestamp(String configId) {
        Long res = enterTimestamp.get(configId);
        return res != null ? res : 0;
    }

    public void setTimeDuration(String tplId, int duration) {
        timeDuration.put(tplId, duration);
        userPrefs.putMap("timeDuration", timeDuration);
        CommonUtils.debugLog("模板ID为 " + tplId + " 的AB实验持续时间（小时）：" + duration);
    }

    public long getTimeDuration(String tplId) {
        Integer duration = timeDuration.get(tplId);
        return duration != null ? duration : 0;
    }

    /**
     * Elapsed time is truncated to whole hours. For example, entry 1000 and now 8200 give 7200 /
     * 3600 = 2 hours, which is out of time for a duration of 2 (>=) but not for 3. A missing
     * config counts as out of time, and a missing duration reads as 0.
     */
    public boolean isOutOfTime(String tplId) {
        TEABtestConfig config = getABTestConfig(tplId);
        if (config == null) return true;

        long currTimestamp = System.currentTimeMillis() / 1000;
        long enterTimestamp = getEnterTimestamp(config.getId());
        int duration = (int) ((currTimestamp - enterTimestamp) / 3600);

        return duration >= getTimeDuration(tplId);
    }

    /**
     * All three must hold: within the duration, status 0, and not marked over.
     */
    public boolean isInABTest(String tplId) {
        TEABtestConfig config = getABTestConfig(tplId);
        if (config == null) return false;

        int status = config.getExperimentStatus();
        boolean inABTest = false;
        if (!isOutOfTime(tplId) && status == 0 && !getAbTestOver(tplId)) {
            inABTest = true;
        }
        CommonUtils.debugLog("模板ID为 " + tplId + " 的AB实验状态为：" + inABTest);
        return inABTest;
    }

    /**
     * Falls back to the activity strategy when the test is not running or the A/B info is missing
     * or empty; returns null if neither exists.
     */
    public String getStrategyInfo(String tplId) {
        String info = getABTestStrategyInfo(tplId);
        if (!isInABTest(tplId) || info == null || info.isEmpty()) {
            info = getActivityStrategyInfo(tplId);
        }
        return info;
    }

    /**
     * Returns "" rather than null when there is no info or the parsed info has no strategy ID.
     */
    public String getStrategyId(String tplId) {
        String id = "";
        String info = getStrategyInfo(tplId);
        if (CommonUtils.isNullOrEmpty(info)) {
            return id;
        }

        TEStrategyInfo strategyInfo = gson.fromJson(info, TEStrategyInfo.class);
        String strategyId = strategyInfo.getStrategyId();

        if (strategyId != null) {
            id = strategyId;
        }
        return id;
    }

    /**
     * Removes only activity strategies; a null array does nothing.
     */
    public void cleanActivity(String[] tplIds) {
        if (tplIds == null) return;
        for (String tplId : tplIds) {
            activityStrategyInfo.remove(tplId);
        }

        userPrefs.putMap("activityStrategyInfo", activityStrategyInfo);
    }

    public void cleanABTest(String[] tplIds) {
        if (tplIds == null) return;
        for (String tplId : tplIds) {
            cleanABTest(tplId);
        }
        setCleanABTest2Prefs();
    }

    /**
     * Clears in memory only; setCleanABTest2Prefs must follow to persist, as the array overload
     * does once after its loop. Activity strategy, over flag, entry timestamp and activation state
     * are kept.
     */
    public void cleanABTest(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return;
        }
        abTestConfig.remove(tplId);
        abTestStrategyInfo.remove(tplId);
        timeDuration.remove(tplId);
        serverActivateData.remove(tplId);
    }

    public void setCleanABTest2Prefs() {
        userPrefs.putMap("abTestConfig", abTestConfig);
        userPrefs.putMap("abTestStrategyInfo", abTestStrategyInfo);
        userPrefs.putMap("timeDuration", timeDuration);
        userPrefs.putMap("serverActivateData", serverActivateData);
    }

    /**
     * Keyed by config ID, not template ID.
     */
    public void setActivateFinish(String configId) {
        abTestActivateState.put(configId, true);
        userPrefs.putMap("abTestActivateState", abTestActivateState);
    }

    public boolean getAbTestActivateState(String configId) {
        return Boolean.TRUE.equals(abTestActivateState.get(configId));
    }

    /**
     * Sets the flag on every server entry whose stamped ID matches. Only the in-memory objects
     * change; nothing is written to prefs here.
     */
    public void setActivating(String id, boolean isActivate) {
        for (Map.Entry<String, TeActivateData> entry : serverActivateData.entrySet()) {
            TeActivateData value = entry.getValue();
            if (value.getId().equals(id)) {
                value.setIsActivating(isActivate);
            }
        }
    }

    /**
     * Stored as a JSON string under its own key. Null data writes nothing, leaving any earlier
     * stored value.
     */
    private void clientActivateDataPutPrefs() {
        if (clientActivateData != null) {
            String info = gson.toJson(clientActivateData);
            userPrefs.putString("clientActivateData", info);
        }
    }

    /**
     * A missing or empty stored string leaves the current clientActivateData unchanged.
     */
    private void clientActivateDataGetPrefs() {
        String info = userPrefs.getString("clientActivateData", null);
        if (info != null && !info.isEmpty()) {
            clientActivateData = gson.fromJson(info, TeActivateData.class);
        }
    }
}
