package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.InternalBannerLogic

/**
 * A view that shows the banner ads of a mediation manager, the default one unless set.
 */
class CASBannerView : InternalBannerLogic {
    constructor(context: Context) : super(context)

    constructor(context: Context, manager: MediationManager?) : super(context, manager)

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes, 0)

    constructor(context: Context, attributes: AttributeSet?, defaultStyle: Int) : super(context, attributes, defaultStyle)
}
