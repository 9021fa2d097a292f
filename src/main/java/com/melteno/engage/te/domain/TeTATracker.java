/*
 * Turns the A/B test configuration held in the TeInfoData into ThinkingData analytics events and
 * super properties, and mirrors the group assignments into Firebase Crashlytics custom keys. Every
 * method reads configs and strategy info from infoData, builds a JSONObject or JSONArray, and
 * hands it to the default ThinkingData instance. taData carries the state kept between calls:
 * whether the fetch result was already reported per config id, and the last strategy id and state
 * per template, which TA_strategyChange compares against to decide whether anything changed. Each
 * method catches its own exceptions and only logs them under the "TEABTest" tag, so callers never
 * see a failure.
 */
package com.melteno.engage.te.domain;

import android.util.Log;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.engage.te.util.CommonUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeTATracker {

    private final TeInfoData infoData;
    /**
     * Persistent per-config and per-template memory used to send some events only once or only on
     * change.
     */
    private final TeTAData taData;

    public TeTATracker(TeInfoData infoData, TeTAData taData) {
        this.infoData = infoData;
        this.taData = taData;
    }

    /**
     * 设置用户属性，以便根据ABTest达到自动化的分析结果
     */
    public void TA_setConfigTAProperty(){
        // One JSON object per template the user is currently in, collected into the
        // "abtest_object" super property.
        JSONArray eventList = new JSONArray();

        try {
            Map<String, TEABtestConfig> abTestConfigMap = infoData.getABTestConfig();
            for (Map.Entry<String, TEABtestConfig> entry : abTestConfigMap.entrySet()) {
                String templateId = entry.getKey();
                TEABtestConfig config = entry.getValue();

                // Templates whose user is not in the A/B test are left out entirely, unlike
                // TA_stateDetail, which lists every template.
                if(!infoData.isInABTest(templateId)){
                    continue;
                }

                JSONObject object = new JSONObject();

                // A null config adds no element, so the array can end up shorter than the map.
                if (config != null){

                    object.put("experimentId", config.getExpId());

                    if (config.getAbGroup() != null) {
                        object.put("abTreatmentId", config.getAbGroup().getAbTreatmentId());
                        object.put("abTreatmentName", config.getAbGroup().getAbTreatmentName());
                        object.put("abGroupID", config.getAbGroup().getAbGroupId());
                        object.put("abGroupName", config.getAbGroup().getAbGroupName());
                        object.put("reverseTreatmentId", config.getAbGroup().getReverseTreatmentId());
                    }

                    eventList.put(object);
                }

            }

            // 补缺省值
            if (eventList.length() == 0) {
                // With no qualifying template the property is set to a one-element array holding
                // an empty object rather than an empty array.
                eventList.put(new JSONObject());
            }
            JSONObject objectData = new JSONObject();
            objectData.put("abtest_object", eventList);
            ThinkingData.sharedInstance(TALabel.DEFAULT).setSuperProperty(objectData);

            // Debug Log
            CommonUtils.debugLog("abtest_object:" + eventList.toString());

        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }

        // Runs outside the try block, so the Crashlytics keys are refreshed even when building the
        // super property threw.
        putFirebase();
    }

    /**
     * TA StateDetail 埋点 / 状态明细
     */
    public void TA_stateDetail(){

        JSONArray eventList = new JSONArray();

        try {
            Map<String, TEABtestConfig> abTestConfigMap = infoData.getABTestConfig();
            for (Map.Entry<String, TEABtestConfig> entry : abTestConfigMap.entrySet()) {
                String templateId = entry.getKey();
                TEABtestConfig config = entry.getValue();

                JSONObject object = new JSONObject();

                // Every non-null config is reported here whether or not the user is in its test;
                // the state_details object is always attached, empty when the config has no state
                // detail.
                if (config != null){
                    object.put("templateId", templateId);
                    object.put("current_strategy_id", infoData.getStrategyId(templateId));
                    object.put("experiment_id", config.getExpId());

                    JSONObject state_details = new JSONObject();
                    if (config.getState_detail() != null) {
                        state_details.put("zk_state", config.getState_detail().getZk_state());
                        state_details.put("zk_switch", config.getState_detail().getZk_switch());
                        state_details.put("zk_exp_switch", config.getState_detail().getZk_exp_switch());
                        state_details.put("exp_state", config.getState_detail().getExp_state());
                        state_details.put("exp_ban_state", config.getState_detail().getExp_ban_state());
                        state_details.put("acv_switch", config.getState_detail().getAcv_switch());
                        state_details.put("acv_state", config.getState_detail().getAcv_state());
                    }
                    // 存在进组结果才能说明过期
                    if (infoData.getEnterTimestamp(config.getId()) != 0) {
                        // The entry timestamp is looked up by config id, while the expiry check is
                        // asked by template id.
                        state_details.put("exp_acv_durationExpired", infoData.isOutOfTime(templateId));
                    }
                    object.put("state_details", state_details);

                    eventList.put(object);
                }

            }

            // 补缺省值
            if (eventList.length() == 0) {
                eventList.put(new JSONObject());
            }
            JSONObject objectData = new JSONObject();
            objectData.put("template_state_detailObject", eventList);
            ThinkingData.sharedInstance(TALabel.DEFAULT).setSuperProperty(objectData);

            // Debug Log
            CommonUtils.debugLog("template_state_detailObject:" + eventList.toString());

        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }
    }

    /**
     * TA AbTreatmentResultEnter 埋点 / 进组明细
     */
    public void TA_enterGroup(String templateId, boolean isSuccess, String error_code){
        TEABtestConfig config = infoData.getABTestConfig(templateId);
        // An unknown template produces no event at all, not even a failure event.
        if (config == null) return;

        try{
            JSONObject object = new JSONObject();
            object.put("result", isSuccess);
            object.put("error_code", error_code);
            object.put("template_id", templateId);
            object.put("experiment_id", config.getExpId());

            JSONObject extraObject = new JSONObject();
            // Group ids and the attribution fields are added only for a successful entry with a
            // known group; on failure extra_info is still sent, just empty.
            if (config.getAbGroup() != null && isSuccess) {
                //进组成功后上报分组
                object.put("ab_treatment_id", config.getAbGroup().getAbTreatmentId());
                object.put("ab_group_id", config.getAbGroup().getAbGroupId());

                TeActivateData activateData = infoData.getClientActivateData();
                if (activateData != null){
                    // Each attribution field is written only when non-empty, so missing install
                    // data leaves the key absent rather than blank.
                    if (!CommonUtils.isNullOrEmpty(activateData.getAdNetwork())) {
                        extraObject.put("channel", activateData.getAdNetwork());
                    }
                    if (!CommonUtils.isNullOrEmpty(activateData.getCountrycode())) {
                        extraObject.put("country_code", activateData.getCountrycode());
                    }
                    if (!CommonUtils.isNullOrEmpty(activateData.getMedia_source())) {
                        extraObject.put("media_source", activateData.getMedia_source());
                    }
                    if (!CommonUtils.isNullOrEmpty(activateData.getCampaign())) {
                        extraObject.put("campaign", activateData.getCampaign());
                    }
                }

                CommonUtils.debugLog("模版id为：" + templateId + "；进组成功，当前用户为：" + config.getAbGroup().getAbTreatmentName() + "组；具体分组为：" + config.getAbGroup().getAbGroupName());
                CommonUtils.showToast("模版id：" + templateId + "分组为：" + config.getAbGroup().getAbGroupName());
            }

            // Receipt properties are copied as a nested object and only when the map has entries.
            if (config.getOpsReceiptProperties() != null && !config.getOpsReceiptProperties().isEmpty()) {
                object.put("#ops_receipt_properties", new JSONObject(config.getOpsReceiptProperties()));
            }
            object.put("extra_info", extraObject);
            ThinkingData.sharedInstance(TALabel.DEFAULT).track("enter_group", object);

            // Debug Log
            CommonUtils.debugLog("enter_group:" + object);

        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }


    }

    /**
     * TA AbTreatmentResultEnter 埋点 / 进组激活
     */
    public void TA_enterGroupActivate(String templateId){
        TEABtestConfig config = infoData.getABTestConfig(templateId);
        // An activate mode of 0 disables this event for the template.
        if (config == null || config.getActivateMod() == 0) return;

        try{
            JSONObject object = new JSONObject();
            object.put("template_id", templateId);
            object.put("experiment_id", config.getExpId());
            object.put("enter_group_ratio", config.getEnterGroupRatio());
            object.put("dayLimitNum", config.getDayLimitNum());

            Gson gson = new Gson();
            // No conditions object gives no server entry; Gson would write it as the text "null".
            String server_info = config.getActivateConditions() == null ? null : gson.toJson(config.getActivateConditions());

            JSONObject extraObject = new JSONObject();
            // The conditions are sent as a JSON string under "server", not as a nested object.
            if (!CommonUtils.isNullOrEmpty(server_info)){
                extraObject.put("server", server_info);
            }

            object.put("extra_info", extraObject);

            ThinkingData.sharedInstance(TALabel.DEFAULT).track("enter_group_activate", object);

            // Debug Log
            CommonUtils.debugLog("enter_group_activate:" + object);

        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }

    }



    /**
     * 初次拉取策略，上报AbTreatmentResult
     */
    public void TA_firstGetStrategy(String templateId){

        TEABtestConfig config = infoData.getABTestConfig(templateId);
        if (config == null) return;

        // The fetch result is reported at most once per config id; the flag set further down
        // blocks later calls.
        if (taData.getAbTreatmentResult(config.getId())) return;

        String strategyInfoStr = infoData.getABTestStrategyInfo(templateId);
        if(strategyInfoStr == null) return;

        Gson gson = new Gson();

        // Parsing happens before the try block, so an exception thrown while parsing reaches the
        // caller instead of being logged here.
        TEStrategyInfo strategyInfo = gson.fromJson(strategyInfoStr, TEStrategyInfo.class);

        try{

            // The result is true only when the stored strategy belongs to the same template id;
            // otherwise error_code is "NO StrategyInfo" and the event is still sent.
            boolean result = strategyInfo.getTplId().equals(templateId);
            String error_code = "";
            if (!result) {
                error_code = "NO StrategyInfo";
            }

            JSONObject object = new JSONObject();
            object.put("result", result);
            object.put("error_code", error_code);
            object.put("template_id", templateId);
            object.put("experiment_id", config.getExpId());

            if (config.getAbGroup() != null) {
                object.put("ab_treatment_id", config.getAbGroup().getAbTreatmentId());
                object.put("ab_group_id", config.getAbGroup().getAbGroupId());
            }

            ThinkingData.sharedInstance(TALabel.DEFAULT).track("fetch_abtreatment_result", object);

            // The flag is written only after tracking, so if anything above throws, the flag stays
            // unset and the next call tries again.
            taData.setAbTreatmentResult(config.getId(), true);

            // Debug Log
            CommonUtils.debugLog("fetch_abtreatment_result:" + object);

        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }
    }

    public void TA_strategyChange(String templateId){
        try{
            String strategyInfoStr = infoData.getStrategyInfo(templateId);
            TEStrategyInfo strategyInfo = null;

            // With no stored strategy info the new id stays empty, which later maps to state
            // "empty" or "null".
            String newStrategyId = "";
            if ((strategyInfoStr != null && !strategyInfoStr.isEmpty())) {
                Gson gson = new Gson();
                strategyInfo = gson.fromJson(strategyInfoStr, TEStrategyInfo.class);
                newStrategyId = strategyInfo.getStrategyId();
                if (newStrategyId == null) newStrategyId = "";
            }

            //策略id
            String oldStrategyId = "";

            //状态
            String oldState = "";
            // The literal text "null" stands for a template with neither an experiment nor a
            // strategy.
            String newState = "null";

            String storedStrategyId = taData.getTemplateTreatmentChange(templateId);
            if (storedStrategyId != null) {
                oldStrategyId = storedStrategyId;
            }

            String storedState = taData.getTemplateTreatmentChangeType(templateId);
            if (storedState != null && !storedState.isEmpty()) {
                oldState = storedState;
            }else{
                // A missing or empty stored state is read as "null", so a template that never had
                // a strategy and still has none compares equal and sends no event.
                oldState = "null";
            }

            // Being in the A/B test wins over having a strategy id: exp, then zk, otherwise
            // "null".
            if (infoData.isInABTest(templateId)){
                newState = "exp";
            }else{
                if (!newStrategyId.isEmpty()){
                    newState = "zk";
                }
            }

            // Debug Log
            CommonUtils.debugLog("oldState:" + oldState + " newState:" + newState + " oldStrategyId:" + oldStrategyId + " newStrategyId:" + newStrategyId);

            // Example: on a first run nothing is stored and the user is outside the test with
            // strategy "s1". oldState "null" differs from newState "zk", so an event goes out with
            // from "" to "s1", and the pair is then stored so the same call sends nothing next
            // time.
            if (!oldState.equals(newState) || !oldStrategyId.equals(newStrategyId)) {

                JSONObject object = new JSONObject();
                object.put("template_id", templateId);
                TEABtestConfig abTestConfig = infoData.getABTestConfig(templateId);
                if (abTestConfig != null){
                    object.put("experiment_id", abTestConfig.getExpId());
                }
                object.put("from_treatment_id", oldStrategyId);
                object.put("to_treatment_id", newStrategyId);

                JSONObject extraObject = new JSONObject();
                extraObject.put("type", newState);
                object.put("extra_info", extraObject);

                if (strategyInfo != null && strategyInfo.getOpsReceiptProperties() != null && !strategyInfo.getOpsReceiptProperties().isEmpty()) {
                    object.put("#ops_receipt_properties", new JSONObject(strategyInfo.getOpsReceiptProperties()));
                }

                // The checks run in priority order: gaining a strategy is "normal", losing one is
                // "empty", experiment membership is "expgroup", then an expired duration, then
                // experiment status 1 as "finish", and anything else falls through to "error".
                if (oldStrategyId.isEmpty() && !newStrategyId.isEmpty()) {
                    //由没有策略--变成有策略
                    object.put("state", "normal");
                } else if (newStrategyId.isEmpty()) {
                    //策略为空
                    object.put("state", "empty");
                } else if (newState.equals("exp")) {
                    //当前分组 实验组
                    object.put("state", "expgroup");
                } else if (infoData.isOutOfTime(templateId)) {
                    object.put("state", "durationExpired");
                } else if (abTestConfig != null && abTestConfig.getExperimentStatus() == 1) {
                    object.put("state", "finish");
                }else{
                    object.put("state", "error");
                }

                ThinkingData.sharedInstance(TALabel.DEFAULT).track("template_treatment_change", object);

                // Stored only after the event is tracked, so a failure before this point leaves
                // the old values and the change is reported again on the next call.
                taData.setTemplateTreatmentChange(templateId, newStrategyId);
                taData.setTemplateTreatmentChangeType(templateId, newState);

                // Debug Log
                CommonUtils.debugLog("template_treatment_change:" + object);
            }
        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }



    }

    public void TA_ConfigRequest(String[] templateIds, String cfgType){
        try {

            if (templateIds == null || templateIds.length == 0) return;
            // Sorting reorders the caller's array in place, so the list is logged in a stable
            // order.
            Arrays.sort(templateIds);

            JSONArray templateList = new JSONArray(Arrays.asList(templateIds));

            JSONObject object = new JSONObject();
            object.put("config_template_list", templateList);
            object.put("cfg_type", cfgType);

            ThinkingData.sharedInstance(TALabel.DEFAULT).track("SDK_getConfig_request", object);

            // Debug Log
            CommonUtils.debugLog("SDK_getConfig_request: " + object.toString());

        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }
    }

    public void TA_ConfigResponse(String[] templateIds, List<String> templateList, boolean result, String errorCode, String errorMsg, String cfgType){
        try {

            JSONObject object = new JSONObject();

            if (templateIds != null && templateIds.length > 0) {
                // The request array is sorted in place, like in TA_ConfigRequest.
                Arrays.sort(templateIds);
                JSONArray templateListRequest = new JSONArray(Arrays.asList(templateIds));
                object.put("config_template_list", templateListRequest);
            }

            if (templateList != null && !templateList.isEmpty()) {
                // The response list is copied to an array before sorting, so the caller's list
                // keeps its order.
                String[] responseIds = templateList.toArray(new String[0]);

                Arrays.sort(responseIds);

                JSONArray templateListResponse = new JSONArray(Arrays.asList(responseIds));
                object.put("config_template_list_reponse", templateListResponse);
            }

            object.put("cfg_type", cfgType);
            object.put("result", result);

            // Error details are attached only for a failed response and only when supplied.
            if (!result) {
                if (errorCode != null) {
                    object.put("error_code", errorCode);
                }
                if (errorMsg != null) {
                    object.put("error_msg", errorMsg);
                }
            }

            ThinkingData.sharedInstance(TALabel.DEFAULT).track("SDK_getConfig_response", object);

            // Debug Log
            CommonUtils.debugLog("SDK_getConfig_response: " + object.toString());

        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }

    }

    public void TA_NoConfig(String templateId){
        try{

            JSONObject object = new JSONObject();
            object.put("template_id", templateId);

            // Sent with only the template id, as a warning that a template got no config.
            ThinkingData.sharedInstance(TALabel.DEFAULT).track("warning_tpl_no_config_fetched", object);

            // Debug Log
            CommonUtils.debugLog("warning_tpl_no_config_fetched: " + object);

        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }
    }

    public void putFirebase(){
        try {
            JSONArray eventList = new JSONArray();

            Map<String, TEABtestConfig> abTestConfigMap = infoData.getABTestConfig();
            for (Map.Entry<String, TEABtestConfig> entry : abTestConfigMap.entrySet()) {
                String experimentid = entry.getKey();
                TEABtestConfig config = entry.getValue();

                JSONObject object = new JSONObject();

                if (config != null){
                    // The map key, the same key the other methods treat as a template id, is
                    // written as "experimentid".
                    object.put("experimentid", experimentid);

                    if (config.getAbGroup() != null) {
                        object.put("treatmentid", config.getAbGroup().getAbTreatmentId());
                        object.put("abgroupid", config.getAbGroup().getAbGroupId());
                    }

                    eventList.put(object);
                }
            }

            // The same user id is set both as the Crashlytics user and as the "abuserid" key; the
            // collected groups are stored as one JSON string under "abtest".
            FirebaseCrashlytics.getInstance().setUserId(infoData.getUserId());
            FirebaseCrashlytics.getInstance().setCustomKey("abuserid", infoData.getUserId());
            FirebaseCrashlytics.getInstance().setCustomKey("abtest", eventList.toString());

        } catch (Exception e) {
            Log.e("TEABTest", e.toString());
        }
    }



}
