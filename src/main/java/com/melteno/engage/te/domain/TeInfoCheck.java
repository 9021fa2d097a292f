/*
 * Decides which server-defined A/B test groups the current client qualifies for, and activates
 * them. checkActivateData walks the server activation entries and skips any whose experiment is
 * disabled, already activating, finished or not in activate mode 1. Each remaining entry runs
 * through a chain of filters that compare the server's conditions with client profile data from
 * infoData and ad counters from adRevenueAnalytics; a condition left unset passes. Several range
 * filters also send a one-time "out" tracking event when the client value is already above the
 * upper bound, and record a per-group flag in taData so that event is not sent again.
 */
package com.melteno.engage.te.domain;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.util.CommonUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TeInfoCheck {

    /**
     * Supplies both sides of most comparisons: server activation entries and AB test config looked
     * up by key, plus the client profile (level, ids, install and active days, paid amount, system
     * activations).
     */
    private final TeInfoData infoData;
    /**
     * Emits the group-activation event and the one-time "out of range" events raised by the range
     * filters.
     */
    private final TeTATracker taTracker;
    /**
     * Per-group-id flag store: getEnterGroupData tells whether an "out" event was already sent for
     * a group, and setEnterGroup records it.
     */
    private final TeTAData taData ;
    /**
     * Receives the activation request for a group id once every filter for that entry has passed.
     */
    private final TeNetworkManager networkManager ;
    /**
     * Source of rewarded and interstitial ad counts and the 7-day revenue amount; the ad-count and
     * 7-day filters read these instead of the client data object.
     */
    private final AdRevenueAnalytics adRevenueAnalytics ;


    public TeInfoCheck(TeInfoData data , TeTATracker tracker , TeTAData taData  , TeNetworkManager networkManager  , AdRevenueAnalytics analytics){
        this.infoData = data ;
        this.taTracker = tracker ;
        this.taData = taData ;
        this.networkManager = networkManager ;
        this.adRevenueAnalytics = analytics ;
    }

    /**
     * Runs once over the current server activation map, and may activate several groups in one
     * pass. Nothing is returned; the effects are the activating flag, the tracking event and the
     * network request for each qualifying entry.
     */
    public void checkActivateData() {
        for (Map.Entry<String, TeActivateData> item : this.infoData.getServerActivateData().entrySet()) {

            String key = item.getKey();

            TeActivateData activateData = item.getValue();

            // Gate checks run before any filter, so a disabled, missing-config or non-mode-1
            // experiment never triggers filter side effects such as "out" events. checkIsFinish is
            // given the entry's id rather than the map key, because the finished state is stored
            // per group id.
            if (!checkEXPStatus(key) || checkActivating(key) || checkIsFinish(activateData.getId()) || !checkActivateMod(key))
                continue;

            // The && chain short-circuits, so the first failing filter stops evaluation. For
            // example, if checkCountrycode fails, checkCohortDays never runs for that entry, and
            // its "Client CohortDay Out" event is not sent on this pass. Reordering the chain
            // therefore changes which tracking events can fire.
            if (checkLevel(key)
                    && checkLevel_gte(key)
                    && checkLevel_gt(key)
                    && checkBundleId(key)
                    && checkCountrycode(key)
                    && checkAdNetwork(key)
                    && checkMedia_source(key)
                    && checkCampaign(key)
                    && checkAppVersion(key)
                    && checkLevel_range(key)
                    && checkCohortDays(key)
                    && checkActiveDays(key)
                    && checkPayAmount(key)
                    && checkPayAmount_7Days(key)
                    && checkVideoCount(key)
                    && checkVideoCount_7Days(key)
                    && checkInterCount(key)
                    && checkInterCount_7Days(key)
                    && checkSystemActivate(key)) {
                // The activating flag is set before the tracking event and the network request are
                // issued for this group id.
                this.infoData.setActivating(activateData.getId(), true);
                this.taTracker.TA_enterGroupActivate(key);
                this.networkManager.activateAbtestGroup(activateData.getId());
            }
        }
    }

    /**
     * Only an experiment whose config has activateMod equal to 1 is handled here. A missing config
     * also fails, so that entry is skipped.
     */
    private boolean checkActivateMod(String key) {

        TEABtestConfig abTestConfig = this.infoData.getABTestConfig(key);

        if (abTestConfig == null)
            return false;

        int activateMod = abTestConfig.getActivateMod();

        return activateMod == 1;//后台配置为1的时候才走该激活逻辑

    }
    /**
     * A missing config counts as not enabled, which makes checkActivateData skip the entry. Only
     * experimentStatus 0 passes.
     */
    private boolean checkEXPStatus(String key) {
        // 判断该实验是否被禁用
        TEABtestConfig abTestConfig = this.infoData.getABTestConfig(key);
        if (abTestConfig == null)
            return false;// 配置当中没有该实验
        int expStatus = abTestConfig.getExperimentStatus();
        // 0为启用
        return expStatus == 0;
    }

    /**
     * An entry that is not in the server map is treated as not activating. Otherwise the entry's
     * own isActivating flag decides.
     */
    private boolean checkActivating(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null) {
            return false;
        }
        return activateData.getIsActivating();
    }

    /**
     * A null group id counts as finished, so entries without an id are always skipped by
     * checkActivateData. Otherwise the stored activate state for that id is returned.
     */
    private boolean checkIsFinish(String configId) {
        if (configId == null)
            return true;
        return infoData.getAbTestActivateState(configId);
    }

    /**
     * 校验客户端关卡等级
     */
    private boolean checkLevel(String key) {
        // Unlike checkLevel_gte and checkLevel_gt, a nonzero level here must match exactly. With
        // level 5, client level 5 passes, level 4 fails silently, and level 6 fails and sends
        // "Client Level Out" once per group id.
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        if (activateData.getLevel() == 0) {
            return true;
        }
        // Being above the required level is the only case that tracks, since the client can no
        // longer reach an exact match.
        if (infoData.getClientActivateData().getCurrLevel() > activateData.getLevel()) {
            String groupKey = activateData.getId();
            // Returns false without tracking when the id is missing; the level comparison would
            // also have failed here, because the current level is above the target.
            if (groupKey == null || groupKey.isEmpty())
                return false;

            // The taData flag ensures the "out" event is sent at most once per group id, even
            // though checkActivateData may run this filter many times.
            boolean isEnterGroup = this.taData.getEnterGroupData(groupKey);
            if (!isEnterGroup) {
                taTracker.TA_enterGroup(key, false, "Client Level Out");
                this.taData.setEnterGroup(groupKey, true);
            }
        }
        if (infoData.getClientActivateData().getCurrLevel() == activateData.getLevel()) {
            return true;
        }
        return false;

    }


    /**
     * 校验客户端关卡等级
     */
    private boolean checkLevel_gte(String key) {
        // level_gte 0 means no requirement. Otherwise the client level must be at least
        // level_gte: with level_gte 3, client level 3 passes and 2 fails.
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        if (activateData.getLevel_gte() == 0) {
            return true;
        }
        if (infoData.getClientActivateData().getCurrLevel() >= activateData.getLevel_gte()) {
            return true;
        }
        return false;
    }

    /**
     * 校验客户端关卡等级
     */
    private boolean checkLevel_gt(String key) {
        // level_gt 0 means no requirement. Otherwise the bound is strict: level_gt 4 lets
        // client level 5 pass, level_gt 5 does not.
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }

        if (activateData.getLevel_gt() == 0) {
            return true;
        }

        if (infoData.getClientActivateData().getCurrLevel() > activateData.getLevel_gt()) {
            return true;
        }
        return false;
    }

    /**
     * 校验客户端对应等级区间
     */
    private boolean checkLevel_range(String key) {
        // The level range is a pair [lower, upper], both inclusive, where an upper of -1 means no
        // upper bound. An empty or null array passes, and any other length fails. With [3,10],
        // levels 3 to 10 pass, 2 fails silently and 11 fails and tracks; with [5,-1], any level of
        // 5 or more passes.
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        int[] level_range = activateData.getLevelRange();
        if(level_range ==null || level_range.length==0) {
            return true;
        }
        if (level_range.length == 2) {
            int lower = level_range[0];
            int upper = level_range[1];
            int currLevel = infoData.getClientActivateData().getCurrLevel();
            if (upper == -1) {
                return currLevel >= lower;
            } else {
                // Only exceeding the upper bound sends the "out" event. A level below lower can
                // still rise into range, so it just fails.
                if (currLevel > upper) {
                    /* TA埋点打印用户不满足的实验组 说明用户等级已经大于上限 不满足*/
                    String groupKey = activateData.getId();
                    // Returning false early here gives the same result as the final comparison,
                    // since currLevel is already above upper.
                    if (groupKey == null || groupKey.isEmpty())
                        return false;

                    boolean isEnterGroup = this.taData.getEnterGroupData(groupKey);
                    if (!isEnterGroup) {
                        taTracker.TA_enterGroup(key, false, "Client Level Out");
                        this.taData.setEnterGroup(groupKey, true);
                    }

                }
                return (currLevel >= lower && currLevel <= upper) ;
            }
        }
        return false;
    }


    /**
     * 校验bundleId,未配置时直接通过
     */
    private boolean checkBundleId(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String clientBundleId = infoData.getClientActivateData().getBundleId();
        String serverBundleId = activateData.getBundleId();


        // An unset server bundle id accepts every client. Otherwise the match is exact and
        // case-sensitive.
        if (CommonUtils.isNullOrEmpty(serverBundleId)) {
            return true;
        }

        // A null client value is turned into "" so that equals can run; it then fails against any
        // non-empty server value.
        if (clientBundleId == null) {
            clientBundleId = "";
        }

        return clientBundleId.equals(serverBundleId);
    }


    /**
     * 校验countrycode
     */
    private boolean checkCountrycode(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String clientCountrycode = infoData.getClientActivateData().getCountrycode();
        String serverCountrycode = activateData.getCountrycode();
        if (CommonUtils.isNullOrEmpty(serverCountrycode)) {
            return true;
        }
        if (CommonUtils.isNullOrEmpty(clientCountrycode)) {
            return false;
        }
        // Case-insensitive substring test of the client code inside the server string, so the
        // server string can list several codes. With server "US,CA" and client "ca", "us,ca"
        // contains "ca" and the check passes.
        return serverCountrycode.toLowerCase().contains(clientCountrycode.toLowerCase());
    }


    /**
     * 校验adnetwork
     */
    private boolean checkAdNetwork(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String clientAdnetwork = infoData.getClientActivateData().getAdNetwork();
        String serverAdnetwork = activateData.getAdNetwork();
        if (CommonUtils.isNullOrEmpty(serverAdnetwork)) {
            return true;
        }
        if (CommonUtils.isNullOrEmpty(clientAdnetwork)) {
            return false;
        }
        // Same substring rule as the country code: an unset server value passes, an unset client
        // value fails, and otherwise the lowercased server string must contain the lowercased
        // client value.
        return serverAdnetwork.toLowerCase().contains(clientAdnetwork.toLowerCase());
    }

    /**
     * check媒体渠道
     */
    private boolean checkMedia_source(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String media_source = infoData.getClientActivateData().getMedia_source();
        String serverMedia_source = activateData.getMedia_source();
        if (CommonUtils.isNullOrEmpty(serverMedia_source)) {
            return true;
        }
        if (CommonUtils.isNullOrEmpty(media_source)) {
            return false;
        }
        // Media source uses the same case-insensitive containment rule as country code and ad
        // network.
        return serverMedia_source.toLowerCase().contains(media_source.toLowerCase());
    }

    /**
     * check campaign
     */
    private boolean checkCampaign(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String campaign = infoData.getClientActivateData().getCampaign();
        String serverCampaign = activateData.getCampaign();
        if (CommonUtils.isNullOrEmpty(serverCampaign)) {
            return true;
        }
        if (CommonUtils.isNullOrEmpty(campaign)) {
            return false;
        }
        // Campaign uses the same case-insensitive containment rule; the server string may list
        // several campaigns.
        return serverCampaign.toLowerCase().contains(campaign.toLowerCase());
    }


    /**
     * check currAppVersion
     */
    private boolean checkAppVersion(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        String clientAppVersion = infoData.getClientActivateData().getAppVersion();
        String serverAppVersion = activateData.getAppVersion();
        if (CommonUtils.isNullOrEmpty(serverAppVersion)) {
            return true;
        }

        if (clientAppVersion == null) {
            clientAppVersion = "";
        }

        // The server app version is a regular expression that must match the whole client version.
        // For example, the pattern 1\.2\..* matches "1.2.7" but not "1.3.0". The pattern is
        // compiled again on every call.
        return Pattern.compile(activateData.getAppVersion()).matcher(clientAppVersion).matches();
    }


    /**
     * check安装天数
     */
    public boolean checkCohortDays(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        // Install days follow the same [lower, upper] scheme as the level range: inclusive bounds,
        // an upper of -1 for open-ended, an empty array passing and any length other than 2
        // failing.
        int[] cohortDays = activateData.getCohortDay();
        if(cohortDays ==null || cohortDays.length==0) {
            return true;
        }
        if (cohortDays.length == 2) {
            int lower = cohortDays[0];
            int upper = cohortDays[1];
            int currCohortDays = infoData.getClientActivateData().getCurrCohortDays();

            if (upper == -1) {
                return currCohortDays >= lower;
            } else {
                // Exceeding the upper bound is final for install days, so the one-time "Client
                // CohortDay Out" event is sent here.
                if (currCohortDays > upper) {
                    /* TA埋点打印用户不满足的实验组 说明用户安装天数已经大于上限 不满足*/
                    String groupKey = activateData.getId();
                    if (groupKey == null || groupKey.isEmpty())
                        return false;

                    boolean isEnterGroup = this.taData.getEnterGroupData(groupKey);
                    if (!isEnterGroup) {
                        taTracker.TA_enterGroup(key, false, "Client CohortDay Out");
                        this.taData.setEnterGroup(groupKey, true);
                    }
                }
                return (currCohortDays >= lower && currCohortDays <= upper) ;
            }
        }
        return false;
    }

    /**
     * check活跃天数
     */
    public boolean checkActiveDays(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        // Active days use the same inclusive [lower, upper] scheme, with -1 as an open upper
        // bound. With [1,7], a client with 8 active days fails and sends "Client ActiveDay Out"
        // once.
        int[] activeDays = activateData.getActiveDay();
        if(activeDays ==null || activeDays.length==0) {
            return true;
        }
        if(activeDays.length == 2 ) {
            int lower = activeDays[0] ;
            int upper = activeDays[1] ;
            int currActiveDays =infoData.getClientActivateData().getCurrActiveDays() ;

            if (upper == -1) {
                return currActiveDays >= lower;
            } else {

                if (currActiveDays > upper) {
                    /* TA埋点打印用户不满足的实验组 说明用户活跃天数已经大于上限 不满足*/
                    String groupKey = activateData.getId();
                    if (groupKey == null || groupKey.isEmpty())
                        return false;

                    boolean isEnterGroup = this.taData.getEnterGroupData(groupKey);
                    if (!isEnterGroup) {
                        taTracker.TA_enterGroup(key, false, "Client ActiveDay Out");
                        this.taData.setEnterGroup(groupKey, true);
                    }

                }

                return (currActiveDays >= lower && currActiveDays <= upper);
            }
        }
        return false;
    }

    /**
     * check总付费金额
     */
    public boolean checkPayAmount(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        // The paid-amount range uses floats. The -1 sentinel is checked with Float.compare for an
        // exact match. With [0.99,-1.0], any client total of at least 0.99 passes; with [0,10], a
        // total of 12.5 fails and sends the "out" event once.
        float[] totalPaidAmounts = activateData.getTotal_paid_amount();
        if(totalPaidAmounts ==null || totalPaidAmounts.length==0) {
            return true;
        }
        if(totalPaidAmounts.length == 2 ) {
            float lower = totalPaidAmounts[0] ;
            float upper = totalPaidAmounts[1] ;
            float clientPaidAmount =infoData.getClientActivateData().getTotalPaidAmount() ;

            // Logs the client value and both bounds, which helps trace why a paid-amount range
            // rejected a client.
            CommonUtils.debugLog("clientPaidAmount:"+clientPaidAmount+";lower:"+lower+";upper:"+upper);

            if (Float.compare(upper, -1.0F) == 0) {
                return Float.compare(clientPaidAmount, lower) >= 0;
            }

            if (Float.compare(clientPaidAmount, upper) > 0) {
                String groupKey = activateData.getId();
                if (groupKey == null || groupKey.isEmpty())
                    return false;

                boolean isEnterGroup = this.taData.getEnterGroupData(groupKey);
                if (!isEnterGroup) {
                    taTracker.TA_enterGroup(key, false, "Client TotalPaidAmount Out");
                    this.taData.setEnterGroup(groupKey, true);
                }
            }
            return Float.compare(clientPaidAmount, lower) >= 0 && Float.compare(clientPaidAmount, upper) <= 0;
        }
        return false;
    }

    /**
     * check总付费金额(7天）
     */
    public boolean checkPayAmount_7Days(String key) {
        // Unlike the total filters, this one needs no client data object: the 7-day amount comes
        // from adRevenueAnalytics. It never sends an "out" event, since a 7-day value can fall
        // back into range.
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null) {
            return false;
        }
        float[] weekPaidAmounts = activateData.getLastweek_paid_amount();
        if(weekPaidAmounts ==null || weekPaidAmounts.length==0) {
            return true;
        }
        if(weekPaidAmounts.length == 2 ) {
            float lower = weekPaidAmounts[0] ;
            float upper = weekPaidAmounts[1] ;
            float clientWeekAmount =adRevenueAnalytics.getRevenueWeekAmount() ;
            CommonUtils.debugLog("clientWeekAmount:"+clientWeekAmount+";lower:"+lower+";upper:"+upper);
            if (Float.compare(upper, -1.0F) == 0) {
                return Float.compare(clientWeekAmount, lower) >= 0;
            }
            return Float.compare(clientWeekAmount, lower) >= 0 && Float.compare(clientWeekAmount, upper) <= 0;
        }
        return false;
    }


    /**
     * check激励广告播放次数
     */
    public boolean checkVideoCount(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null) {
            return false;
        }
        // The rewarded-video total comes from adRevenueAnalytics, with the same inclusive range,
        // -1 open upper bound and one-time "out" event once the total exceeds upper.
        int[] rvCounts = activateData.getTotal_rv_watch_num();
        if(rvCounts ==null || rvCounts.length==0) {
            return true;
        }
        if(rvCounts.length == 2 ) {
            int lower = rvCounts[0] ;
            int upper = rvCounts[1] ;
            int clientVideoCount =adRevenueAnalytics.getTotalRVCount() ;
            CommonUtils.debugLog("clientVideoCount:"+clientVideoCount+";lower:"+lower+";upper:"+upper);

            if (upper == -1) {
                return (clientVideoCount >= lower);
            }

            if (clientVideoCount > upper) {
                String groupKey = activateData.getId();
                if (groupKey == null || groupKey.isEmpty())
                    return false;

                boolean isEnterGroup = this.taData.getEnterGroupData(groupKey);
                if (!isEnterGroup) {
                    taTracker.TA_enterGroup(key, false, "Client TotalVideoCount Out");
                    this.taData.setEnterGroup(groupKey, true);
                }
            }

            return (clientVideoCount >= lower && clientVideoCount <= upper);
        }
        return false;
    }

    /**
     * check激励广告播放次数(7天）
     */
    public boolean checkVideoCount_7Days(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null) {
            return false;
        }
        // The 7-day rewarded count is a rolling window, so exceeding upper is not tracked; the
        // filter simply fails until the count drops back into range.
        int[] weekRvCounts = activateData.getLastweek_rv_watch_num();
        if(weekRvCounts ==null || weekRvCounts.length==0) {
            return true;
        }
        if(weekRvCounts.length == 2 ) {
            int lower = weekRvCounts[0] ;
            int upper = weekRvCounts[1] ;
            int clientWeekVideoCount =adRevenueAnalytics.getAdWeekRVCount() ;
            CommonUtils.debugLog("clientWeekVideoCount:"+clientWeekVideoCount+";lower:"+lower+";upper:"+upper);
            if (upper == -1) {
                return (clientWeekVideoCount >= lower);
            }
            return clientWeekVideoCount>=lower && clientWeekVideoCount<=upper ;
        }
        return false;
    }


    /**
     * check插屏广告播放次数
     */
    public boolean checkInterCount(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null) {
            return false;
        }
        // The interstitial total mirrors the rewarded-video total. With [0,20], 21 plays fails and
        // sends "Client TotalInterCount Out" once per group id.
        int[] interCounts = activateData.getTotal_fs_watch_num();
        if(interCounts ==null || interCounts.length==0) {
            return true;
        }
        if(interCounts.length == 2 ) {
            int lower = interCounts[0] ;
            int upper = interCounts[1] ;
            int clientInterCount =adRevenueAnalytics.getTotalFSCount() ;
            CommonUtils.debugLog("clientInterCount:"+clientInterCount+";lower:"+lower+";upper:"+upper);

            if (upper == -1) {
                return (clientInterCount >= lower);
            }
            if (clientInterCount > upper) {
                String groupKey = activateData.getId();
                if (groupKey == null || groupKey.isEmpty())
                    return false;

                boolean isEnterGroup = this.taData.getEnterGroupData(groupKey);
                if (!isEnterGroup) {
                    taTracker.TA_enterGroup(key, false, "Client TotalInterCount Out");
                    this.taData.setEnterGroup(groupKey, true);
                }
            }
            return (clientInterCount >= lower && clientInterCount <= upper);
        }
        return false;
    }

    /**
     * check插屏广告播放次数(7天）
     */
    public boolean checkInterCount_7Days(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null) {
            return false;
        }
        // The 7-day interstitial count uses the same range rules as the other 7-day filters and
        // sends no tracking event.
        int[] weekFsCounts = activateData.getLastweek_fs_watch_num();
        if(weekFsCounts ==null || weekFsCounts.length==0) {
            return true;
        }
        if(weekFsCounts.length == 2 ) {
            int lower = weekFsCounts[0] ;
            int upper = weekFsCounts[1] ;
            int clientWeekInterCount =adRevenueAnalytics.getAdWeekFSCount() ;
            CommonUtils.debugLog("clientWeekInterCount:"+clientWeekInterCount+";lower:"+lower+";upper:"+upper);
            if (upper == -1) {
                return (clientWeekInterCount >= lower);
            }
            return (clientWeekInterCount>=lower && clientWeekInterCount<=upper);
        }
        return false;
    }


    /**
     * check系统激活条件
     */
    private boolean checkSystemActivate(String key) {
        TeActivateData activateData = infoData.getServerActivateData(key);
        if (activateData == null || infoData.getClientActivateData() == null) {
            return false;
        }
        // The server value is a comma-separated list of required system activations. The client
        // must hold every one of them, and an unset server value passes.
        List<String> clientActivateList = infoData.getClientActivateData().getClient_system_activate();
        String serverActivate = activateData.getSystem_activate();

        if (CommonUtils.isNullOrEmpty(serverActivate)) {
            return true;
        }

        if (clientActivateList == null || clientActivateList.isEmpty()) {
            return false;
        }
        // Splitting on commas also trims surrounding whitespace, and the server side is
        // lowercased: "Push, Login" becomes ["push","login"].
        List<String> serverList = Arrays.asList(serverActivate.toLowerCase().split("\\s*,\\s*"));
        HashSet<String> clientSet = new HashSet<>(clientActivateList);
        // Client entries are compared as stored, without lowercasing. With the server list above,
        // a client list ["push","login","x"] passes, while ["Push","login"] does not.
        return clientSet.containsAll(serverList);
    }


}
