/*
 * Wraps the steps around mediation start-up: beforeMaxInit initializes ColumbusHelper, and
 * afterMaxInit only writes version information to DGAdLog. Nothing in this object checks that the
 * two calls happen, or that they happen in order.
 */
package com.melteno.lowmediationcombine

import com.melteno.columbusadapter.ColumbusHelper
import com.melteno.googlead.common.utils.DGAdLog

object DGLowMediationHelper {
    fun beforeMaxInit() {
        // This is the only work done before init, and it takes no arguments or context.
        ColumbusHelper.init()
    }

    /**
     * Only logs, with no state read or changed, so calling it more than once just repeats the
     * output.
     */
    fun afterMaxInit() {
        // Every line here uses the same "version" first argument. The first entry logs the
        // combined package's own wrapper version, and each following entry logs its wrapper
        // version and then its SDK version.
        DGAdLog.d("version",
            "low mediation combine自家封装版本 : " + "1.0.2.4.0-batchUpdate_columbus_combine")
        DGAdLog.d("version",
            "chartboost自家封装版本 : " + "9.8.2.1.0")
        DGAdLog.d("version",
            "chartboost版本 : " + "9.8.2.1")
        DGAdLog.d("version",
            "bytedance自家封装版本 : " + "6.5.0.3.0.0-maxPartUpdate")
        DGAdLog.d("version",
            "bytedance版本 : " + "6.5.0.3.0")
        DGAdLog.d("version",
            "vungle自家封装版本 : " + "7.4.2.1.0")
        DGAdLog.d("version",
            "vungle版本 : " + "7.4.2.1")
        DGAdLog.d("version",
            "verve自家封装版本 : " + "3.2.1.0.0")
        DGAdLog.d("version",
            "verve版本 : " + "3.2.1.0")
        DGAdLog.d("version",
            "smaato自家封装版本 : " + "22.7.1.1.0")
        DGAdLog.d("version",
            "smaato版本 : " + "22.7.1.1")
        DGAdLog.d("version",
            "ironsource自家封装版本 : " + "8.9.1.0.0.0")
        DGAdLog.d("version",
            "ironsource版本 : " + "8.9.1.0.0")
        DGAdLog.d("version",
            "bigo自家封装版本 : " + "5.3.0.1.0")
        DGAdLog.d("version",
            "bigo版本 : " + "5.3.0.1")
        DGAdLog.d("version",
            "moloco自家封装版本 : " + "3.9.0.0.0")
        DGAdLog.d("version",
            "moloco版本 : " + "3.9.0.0")
        DGAdLog.d("version",
            "columbus自家封装版本 : " + "13.0.1.2.2-batchUpdate_columbus")
        DGAdLog.d("version",
            "columbus版本 : " + "13.0.1.2")
        DGAdLog.d("version",
            "line自家封装版本 : " + "2025.5.19.0-batchUpdate_columbus_combine")
        DGAdLog.d("version",
            "line版本 : " + "2025.5.19.0")
        DGAdLog.d("version",
            "ogury自家封装版本 : " + "6.1.0.1-batchUpdate_columbus_combine")
        DGAdLog.d("version",
            "ogury版本 : " + "6.1.0.1")
        // The last entry logs three lines, with an adapter version between the wrapper and SDK
        // lines.
        DGAdLog.d("version",
            "zMaticoo自家封装版本 : " + "1.8.5.0")
        DGAdLog.d("version",
            "zMaticoo适配器版本 : " + "1.1.0")
        DGAdLog.d("version",
            "zMaticoo版本 : " + "1.8.5")
    }
}
