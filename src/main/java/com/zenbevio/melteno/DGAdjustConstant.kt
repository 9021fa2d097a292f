/*
 * Holds the shared strings for the Adjust integration: config key names, query parameter names,
 * placeholder tokens and two tracking URL templates built from those placeholders. The templates
 * keep the placeholder text verbatim, so each one stays in the URL until a caller substitutes a
 * value.
 */
package com.zenbevio.melteno

object DGAdjustConstant {
    /**
     * These hold key names only, each equal to its own identifier, not the token or secret values.
     */
    const val Adjust_App_Token: String = "Adjust_App_Token"//adjust app token
    const val Adjust_App_SecretId: String =
        "Adjust_App_SecretId" //adjust app Secret id
    const val Adjust_App_SecretInfo1: String = "Adjust_App_SecretInfo1"
    const val Adjust_App_SecretInfo2: String = "Adjust_App_SecretInfo2"
    const val Adjust_App_SecretInfo3: String = "Adjust_App_SecretInfo3"
    const val Adjust_App_SecretInfo4: String = "Adjust_App_SecretInfo4"

    /**
     * The URL templates below repeat these parameter names as literals rather than referencing
     * them, so a rename here must be made there too.
     */
    const val k_idfa: String = "idfa"
    const val k_idfv: String = "idfv"
    const val k_gaid: String = "gps_adid"
    const val k_fire_adid: String = "fire_adid"
    const val k_andid: String = "android_id"
    const val k_campaign: String = "campaign"
    const val k_adgroup: String = "adgroup"
    const val k_creative: String = "creative"


    /**
     * Placeholder text need not match its parameter name, for example k_gaid pairs with {gaid} and
     * k_campaign with {campaign_macro}, while v_tracker fills the path segment.
     */
    const val v_idfa: String = "{idfa}"
    const val v_idfv: String = "{idfv}"
    const val v_gaid: String = "{gaid}"
    const val v_fire_adid: String = "{fireadid}"
    const val v_andid: String = "{andid}"
    const val v_campaign: String = "{campaign_macro}"
    const val v_adgroup: String = "{adgroup}"
    const val v_creative: String = "{creative}"
    const val v_tracker: String = "{tracker}"

    /**
     * The impression and click templates differ only in host and path prefix, and their query
     * strings are identical.
     */
    const val impressionTrackUrl: String =
        "https://view.adjust.com/impression/" + v_tracker + "?campaign=" + v_campaign + "&adgroup=" + v_adgroup + "&creative=" + v_creative + "&idfa=" + v_idfa + "&idfv=" + v_idfv + "&gps_adid=" + v_gaid + "&android_id=" + v_andid + "&fire_adid=" + v_fire_adid

    const val clickTrackUrl: String = "https://app.adjust.com/" + v_tracker + "?campaign=" + v_campaign + "&adgroup=" + v_adgroup + "&creative=" + v_creative + "&idfa=" + v_idfa + "&idfv=" + v_idfv + "&gps_adid=" + v_gaid + "&android_id=" + v_andid + "&fire_adid=" + v_fire_adid

    const val k_event_daily_open: String = "daily_open"
    const val k_event_revenue_iap: String = "revenue_iap" //收入打点

    const val kEEA_DMA: String = "EEA"//欧盟
}
