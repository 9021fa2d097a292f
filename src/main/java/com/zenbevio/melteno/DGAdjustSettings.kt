package com.zenbevio.melteno

import com.melteno.common.AppContext

object DGAdjustSettings {
    /**
     * Read once from AppContext when first accessed, then only changed by assignment.
     */
    var isDebug: Boolean = AppContext.getInstance().isDebug()
}
