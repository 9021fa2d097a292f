/*
 * Fetches activity strategies and A/B test configurations from the server, and activates
 * client-driven A/B test groups, storing the results in the shared TeInfo singleton and reporting
 * each request and outcome through TeInfo's TA_ tracking calls. requestABTest builds one parameter
 * object from TeInfo's activation data and AdRevenueAnalytics, then sends an activity request and
 * an A/B test request with it. requestActivity sends only the activity request, with just the user
 * id and flavor filled and every other field empty or zero. Each request carries a random
 * transaction id, and a response is accepted only when its error code is 0 and its tsn equals
 * TEClient's server signature of that id. The A/B test and activation paths require a non-empty
 * user id in TeInfo, and first-time group entry is recorded in TeTAData.
 */
package com.melteno.engage.te.domain;

import android.util.Log;

import com.melteno.engage.te.api.TEApiCallback;
import com.melteno.engage.te.api.TEClient;
import com.melteno.engage.te.api.TEClientHelper;
import com.melteno.engage.te.api.TESDKCallback;
import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEABtestGroup;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.engage.te.model.request.TEActivateRequest;
import com.melteno.engage.te.model.request.TEConfigsRequest;
import com.melteno.engage.te.model.request.TERequestParams;
import com.melteno.engage.te.model.response.TEResponse;
import com.melteno.engage.te.model.type.SignatureType;
import com.melteno.engage.te.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * SDK核心逻辑
 */
public class TeNetworkManager {
    private final String TAG = "TEABTest";
    private static TeNetworkManager INSTANCE;
    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot build
     * two managers.
     */
    public static synchronized TeNetworkManager getInstance(){
        if (INSTANCE == null) {
            INSTANCE = new TeNetworkManager();
        }
        return INSTANCE;
    }

    /**
     * 请求ABTest
     * @param templateIdList 模版id
     */
    public void requestABTest(String[] templateIdList,String userId) {
        //刷新玩家信息
        TERequestParams teRequestParams = getRequestParams(userId);

        //请求activity
        getActivityConfigs(templateIdList,teRequestParams,null);
        //请求abtest
        getABTestConfigs(templateIdList,teRequestParams);
    }

    /**
     * 请求activity
     * @param templateIdList 模版
     */
    public void requestActivity(String[] templateIdList, String userId, String activityFlavor, TESDKCallback<List<TEStrategyInfo>> callback) {
        //刷新玩家信息
        TERequestParams teRequestParams = new TERequestParams(userId,"","",activityFlavor,"","", 0,0,0,0f,0,0,0f,0,0);
        //请求activity
        getActivityConfigs(templateIdList,teRequestParams,callback);
    }

    /**
     * 请求Activity信息
     */
    private void getActivityConfigs(String[] templateIdList,TERequestParams teRequestParams, TESDKCallback<List<TEStrategyInfo>> activityCallback) {
        // Both public entry points always pass a freshly built parameter object, so this guard
        // only matters for other callers.
        if (teRequestParams == null){
            Log.e(TAG,"TEInit must be called before request ActivityConfigs");
            return;
        }
        // Arrays.asList gives a fixed-size list backed by the array, so the request sees the same
        // ids in the same order; a null array throws here before anything is sent.
        List<String> templateIdStrList = Arrays.asList(templateIdList);
        //构造请求
        final TEConfigsRequest req = new TEConfigsRequest(TEClient.INSTANCE.getAppId(),templateIdStrList, teRequestParams);
        //transactionID
        final String tid = UUID.randomUUID().toString();
        // Request tracking happens before the network call, so a request is recorded even when it
        // later fails.
        TeInfo.getInstance().TA_ConfigRequest(templateIdList, "activity");
        TEClientHelper.INSTANCE.getConfigs(tid, req, new TEApiCallback<TEResponse<List<TEStrategyInfo>>>() {
            @Override
            public void onError(Throwable t) {
                if (activityCallback != null) {
                    // Transport failures have no server error code, so the caller receives an
                    // empty code and the throwable's text.
                    activityCallback.onError("", t.toString());
                }
                TeInfo.getInstance().TA_ConfigResponse(templateIdList,null,false,"",t.getMessage(),"activity");
                Log.d(TAG, "error:" + t);
            }

            @Override
            public void onSuccess(TEResponse<List<TEStrategyInfo>> teResponse) {
                CommonUtils.debugLog("Activity onSuccess:"+teResponse.toString());
                try {
                    // Any exception from signing, or a null tsn in the next check, is caught below
                    // and reported like any other failure.
                    String myTsn =  TEClient.INSTANCE.signature(tid, SignatureType.Server);
                    if (teResponse.getError()==0 && teResponse.getTsn().equals(myTsn)) {
                        //1.删除所有的模版策略信息
                        TeInfo.getInstance().cleanActivity(templateIdList);

                        //2. 设置模版的策略信息
                        List<String> newTemplateIdStrList = new ArrayList<>();
                        // A null data list is treated as empty, which makes every requested
                        // template count as not delivered in the loop below.
                        if (teResponse.getData()!=null) {
                            //遍历
                            for(TEStrategyInfo strategyInfo : teResponse.getData()) {
                                TeInfo.getInstance().setActivityStrategyInfo(strategyInfo);
                                newTemplateIdStrList.add(strategyInfo.getTplId());
                            }
                        }
                        //3. 服务器未下发策略的模版，打点并弹窗提示
                        TeInfo.getInstance().TA_stateDetail();
                        // Checks every requested id against the delivered ids. Example: requesting
                        // a and b when the response only holds a strategy for a records a strategy
                        // change for both, then no-config tracking and a warning dialog for b
                        // only.
                        for(String templateId : templateIdList) {
                            //TA打点
                            TeInfo.getInstance().TA_strategyChange(templateId);
                            //检查是否下放
                            if (!newTemplateIdStrList.contains(templateId)) {
                                //TA打点
                                TeInfo.getInstance().TA_NoConfig(templateId);
                                CommonUtils.showCommonDialog("警告","模版id:"+templateId+"未下发策略，请联系相关人员排查配置","OK");
                            }
                        }

                        //4. 回调通知
                        if (activityCallback != null) {
                            // The caller receives the raw list, which may be null. An exception
                            // thrown inside this callback lands in the catch below, so the caller
                            // can then also get onError.
                            activityCallback.onSuccess(teResponse.getData());
                        }
                        //TA打点
                        TeInfo.getInstance().TA_ConfigResponse(templateIdList,newTemplateIdStrList,true,"0","","activity");
                    } else if (teResponse.getError()==0) {
                        CommonUtils.debugLog("error:Server tsn verification failed");
                        if (activityCallback != null) {
                            activityCallback.onError("","error:Server tsn verification failed");
                        }
                        TeInfo.getInstance().TA_ConfigResponse(templateIdList,null,false,"","error:Server tsn verification failed","activity");
                    } else {
                        // Any non-zero error code passes the server's own code and message through
                        // to the caller and tracking.
                        CommonUtils.debugLog(teResponse.getErrormsg());
                        if (activityCallback != null) {
                            activityCallback.onError(String.valueOf(teResponse.getError()),teResponse.getErrormsg());
                        }
                        TeInfo.getInstance().TA_ConfigResponse(templateIdList,null,false,String.valueOf(teResponse.getError()),teResponse.getErrormsg(),"activity");
                    }
                } catch (Exception e) {
                    if (activityCallback != null) {
                        activityCallback.onError("",e.toString());
                    }
                    TeInfo.getInstance().TA_ConfigResponse(templateIdList,null,false,"",e.getMessage(),"activity");
                    Log.e(TAG, "Response have null", e);
                }
            }
        });
    }

    /**
     * 请求AB测试信息
     */
    private void getABTestConfigs(String[] templateIdList, TERequestParams teRequestParams) {
        // Unlike the activity path, this one is skipped entirely when TeInfo has no user id yet.
        if (!isInitialized()) {
            Log.e(TAG, "TEInit must be called before request ABTestConfigs");
            return;
        }
        List<String> templateIdStrList = Arrays.asList(templateIdList);
        //构造请求
        final TEConfigsRequest req = new TEConfigsRequest(TEClient.INSTANCE.getAppId(),templateIdStrList, teRequestParams);
        //transactionID
        final String tid = UUID.randomUUID().toString();
        //TA打点
        TeInfo.getInstance().TA_ConfigRequest(templateIdList,"abtest");
        // There is no caller callback here; results reach the app only through what is stored in
        // TeInfo.
        TEClientHelper.INSTANCE.getABtests(tid, req, new TEApiCallback<TEResponse<List<TEABtestConfig>>>() {
            @Override
            public void onError(Throwable t) {
                //TA打点
                TeInfo.getInstance().TA_ConfigResponse(templateIdList,null,false,"",t.getMessage(),"abtest");

                Log.d(TAG, "error:" + t);
            }

            @Override
            public void onSuccess(TEResponse<List<TEABtestConfig>> teResponse) {
                CommonUtils.debugLog("getABTest onSuccess:"+teResponse.toString());
                try {
                    String myTsn =  TEClient.INSTANCE.signature(tid, SignatureType.Server);
                    // The tsn check matches the activity path; on success the old A/B data for the
                    // requested templates is cleared before the new configs are stored.
                    if (teResponse.getError()==0 && teResponse.getTsn().equals(myTsn)) {
                        //成功下发 清除上次的数据
                        TeInfo.getInstance().cleanABTest(templateIdList);
                        //请求abtest成功
                        List<String> receivedTemplateList = new ArrayList<>();
                        //自动激活且首次进入实验组的模版
                        List<String> activateTemplateList = new ArrayList<>();
                        //遍历
                        if (teResponse.getData() != null) {
                            // For each config the config and its group strategy are stored before
                            // the activation mode is examined.
                            for (TEABtestConfig testConfig : teResponse.getData()) {
                                //设置AB测试信息
                                TeInfo.getInstance().setABTestConfig(testConfig);
                                TEABtestGroup abGroup = testConfig.getAbGroup();
                                String newTemplateID = testConfig.getExperimentTplId();
                                //保存策略
                                if (abGroup != null) {
                                    TeInfo.getInstance().setABTestStrategyInfo(abGroup.getGroupStrategy());
                                }

                                // Mode 0 means the server has already placed the user in a group;
                                // any other mode leaves entry to a later activateAbtestGroup call.
                                if (testConfig.getActivateMod() == 0) {
                                    //自动激活模式
                                    //刷新时间戳
                                    TeInfo.getInstance().setCurrTimestamp(testConfig.getId());
                                    //尚未进入过实验组的才记录
                                    if (!TeTAData.getInstance().getEnterGroupData(testConfig.getId())) {
                                        //添加abtest的实验版id   系列id+模版id：id1,id2
                                        activateTemplateList.add(newTemplateID);
                                        //表示已经进入实验组 下次不会再进行 enter_group 了
                                        TeTAData.getInstance().setEnterGroup(testConfig.getId(),true);
                                    }
                                    //首次下发策略
                                    TeInfo.getInstance().TA_firstGetStrategy(newTemplateID);
                                    //debug
                                    CommonUtils.debugLog("自动激活模式");
                                } else {
                                    //客户端激活模式
                                    //debug
                                    CommonUtils.debugLog("客户端激活模式");
                                }
                                //添加abtest的实验版id   系列id+模版id：id1,id2
                                receivedTemplateList.add(testConfig.getExperimentTplId());
                            }

                            //分配各个实验组
                            TeInfo.getInstance().checkActivateData();
                            //绑定AB测试 公共数据
                            TeInfo.getInstance().TA_setConfigTAProperty();
                            //自动激活才打点
                            if (!activateTemplateList.isEmpty()) {
                                // Enter-group events are sent only after common properties are
                                // bound, so they carry the new configuration.
                                for(String testTemplateID : activateTemplateList) {
                                    //进入实验组打点
                                    TeInfo.getInstance().TA_enterGroup(testTemplateID,true,"");
                                }
                            }
                        }

                        //TA storageItemCollection
                        TeInfo.getInstance().TA_stateDetail();
                        // Strategy-change tracking covers every requested template, but unlike the
                        // activity path there is no dialog for templates the server did not
                        // return.
                        for(String templateId : templateIdList) {
                            //TA策略变更打点
                            TeInfo.getInstance().TA_strategyChange(templateId);
                        }

                        //TA打点
                        TeInfo.getInstance().TA_ConfigResponse(templateIdList,receivedTemplateList,true,"0","","abtest");

                    } else {
                        // No stored A/B data is touched on failure, so earlier configs stay in
                        // effect.
                        CommonUtils.debugLog("getABTest onFail:" + teResponse.getError());
                        if (teResponse.getError()==0) {
                            CommonUtils.debugLog("error:Server tsn verification failed");
                            //TA打点
                            TeInfo.getInstance().TA_ConfigResponse(templateIdList,null,false,"","error:Server tsn verification failed","abtest");
                        } else {
                            CommonUtils.debugLog(teResponse.getErrormsg());
                            //TA打点
                            TeInfo.getInstance().TA_ConfigResponse(templateIdList,null,false,String.valueOf(teResponse.getError()),teResponse.getErrormsg(),"abtest");
                        }
                    }
                } catch (Exception e) {
                    //TA打点
                    TeInfo.getInstance().TA_ConfigResponse(templateIdList,null,false,"",e.getMessage(),"abtest");
                    Log.e(TAG, "Response have null", e);
                }
            }
        });
    }

    /**
     * 激活AB测试
     */
    public void activateAbtestGroup(String abTestId) {
        // Activation needs a known user id, and the request parameters are rebuilt from TeInfo's
        // current user and activation data.
        if (!isInitialized()) {
            Log.e(TAG,"TEInit must be called before request ActivateAbtest");
            return;
        }
        final TEActivateRequest req = new TEActivateRequest(TEClient.INSTANCE.getAppId(),abTestId, getRequestParams(TeInfo.getInstance().getUserId()));
        final String tid = UUID.randomUUID().toString();
        // Only one test id is sent, and the response carries a single config rather than a list.
        TEClientHelper.INSTANCE.activiateAbtestGroup(tid, req, new TEApiCallback<TEResponse<TEABtestConfig>>() {
            @Override
            public void onError(Throwable t) {
                Log.d(TAG, "error:" + t);
                // The activating flag for this test is cleared on transport errors too, so another
                // activation can be attempted later.
                TeInfo.getInstance().setActivating(abTestId,false);
                //TA打点
                TeInfo.getInstance().TA_enterGroup(TeInfo.getInstance().getTplId(abTestId),false,String.valueOf(t));
            }

            @Override
            public void onSuccess(TEResponse<TEABtestConfig> testConfigResponse) {
                CommonUtils.debugLog("Activate onSuccess:"+testConfigResponse.toString());
                try {
                    String myTsn =  TEClient.INSTANCE.signature(tid, SignatureType.Server);
                    if (testConfigResponse.getError()==0 && testConfigResponse.getTsn().equals(myTsn)) {
                        // Clears the stored A/B data for this test's template and persists that
                        // clearing before the new config is saved.
                        TeInfo.getInstance().cleanABTest(TeInfo.getInstance().getTplId(abTestId));
                        //保存数据
                        TeInfo.getInstance().setCleanABTest2Prefs();
                        TEABtestConfig abtestConfig = testConfigResponse.getData();
                        // With null data the old entry has already been cleared, but nothing new
                        // is stored and no success tracking is sent.
                        if (abtestConfig != null) {
                            //保存AB测试数据
                            TeInfo.getInstance().setABTestConfig(abtestConfig);

                            TEABtestGroup abGroup = abtestConfig.getAbGroup();
                            //保存策略
                            if (abGroup != null) {
                                //保存策略
                                TeInfo.getInstance().setABTestStrategyInfo(abGroup.getGroupStrategy());
                            }

                            //设置实验激活完成
                            TeInfo.getInstance().setActivateFinish(abtestConfig.getId());
                            //刷新时间戳
                            TeInfo.getInstance().setCurrTimestamp(abtestConfig.getId());
                            String newTemplateID = abtestConfig.getExperimentTplId();
                            //绑定AB测试 公共数据
                            TeInfo.getInstance().TA_setConfigTAProperty();
                            //TA storageItemCollection
                            TeInfo.getInstance().TA_stateDetail();
                            //TA 激活成功打点
                            TeInfo.getInstance().TA_enterGroup(newTemplateID,true,"");
                            //TA 策略变更打点
                            TeInfo.getInstance().TA_strategyChange(newTemplateID);
                            //首次下发的增加首次拿到策略的打点
                            TeInfo.getInstance().TA_firstGetStrategy(newTemplateID);
                        }
                    } else {
                        // This branch covers both a non-zero error code and a tsn mismatch with
                        // code 0; in the latter case the reported reason is "0".
                        CommonUtils.debugLog("Activate onFail:" + testConfigResponse.getError());
                        //TA打点
                        TeInfo.getInstance().TA_enterGroup(TeInfo.getInstance().getTplId(abTestId),false,String.valueOf(testConfigResponse.getError()));
                    }
                } catch (Exception e) {
                    //TA打点
                    TeInfo.getInstance().TA_enterGroup(TeInfo.getInstance().getTplId(abTestId),false,e.getMessage());
                    // The catch also covers exceptions thrown by TeInfo calls in the success
                    // branch, after the old data may already have been cleared.
                    Log.e(TAG, "Response have null", e);
                }
                // Placed after the try/catch so the activating flag is reset for every outcome of
                // onSuccess, matching onError.
                TeInfo.getInstance().setActivating(abTestId,false);
            }
        });
    }

    /**
     * 获取请求参数
     */
    private static TERequestParams getRequestParams(String userId){
        // Without client activation data these defaults go out unchanged: empty strings and zero
        // counters.
        String adNetwork = "";
        String countryCode = "";
        String appVersion = "";
        String mediaSource = "";
        String campaign = "";
        int level = 0;
        int cohortDays = 0;
        int activeDays = 0;
        float totalPaid = 0;
        TeActivateData activateData = TeInfo.getInstance().getClientActivateData();
        if (activateData != null) {
            //激活信息
            adNetwork = activateData.getAdNetwork();
            countryCode = activateData.getCountrycode();
            appVersion = activateData.getAppVersion();
            mediaSource = activateData.getMedia_source();
            campaign = activateData.getCampaign();
            level = activateData.getCurrLevel();
            cohortDays = activateData.getCurrCohortDays();
            activeDays = activateData.getCurrActiveDays();
            totalPaid = activateData.getTotalPaidAmount();
        }

        //广告信息
        float adWeekRevenue = AdRevenueAnalytics.getInstance().getRevenueWeekAmount();
        int totalRVCount = AdRevenueAnalytics.getInstance().getTotalRVCount();
        int totalFSCount = AdRevenueAnalytics.getInstance().getTotalFSCount();
        int weekRVCount = AdRevenueAnalytics.getInstance().getAdWeekRVCount();
        int weekFSCount = AdRevenueAnalytics.getInstance().getAdWeekFSCount();

        // The arguments must follow the constructor's positional order; swapping two values of the
        // same type would compile without error.
        TERequestParams requestParams = new TERequestParams(userId,
        adNetwork,countryCode,appVersion,mediaSource,campaign,
        level,cohortDays,activeDays,totalPaid,
        totalRVCount,totalFSCount,adWeekRevenue,weekRVCount,weekFSCount);

        CommonUtils.debugLog("刷新玩家请求参数成功"+requestParams);
        return requestParams;
    }

    /**
     * sdk是否初始化成功
     */
    private boolean isInitialized(){
        // The only readiness test is a non-empty user id in TeInfo; nothing else about TEClient is
        // checked.
        return !CommonUtils.isNullOrEmpty(TeInfo.getInstance().getUserId());
    }
}
