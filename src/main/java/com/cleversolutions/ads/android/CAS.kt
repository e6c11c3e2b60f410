package com.cleversolutions.ads.android

import android.content.Context
import android.location.Location
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AgentFactory
import com.cleversolutions.internal.DebugSettings
import com.cleversolutions.internal.LifecycleHandler
import com.cleversolutions.internal.ManagerSettings
import com.cleversolutions.internal.MediationManagerImpl

/**
 * The SDK's start: [initialize] creates a mediation manager and makes it the default one.
 */
object CAS {
    class TargetingOptions {
        /** The user's age, 0 when unknown. */
        var age = 0

        /** 0 unknown, 1 male, 2 female. */
        var gender = 0
        var location: Location? = null
    }

    @JvmStatic
    val settings = ManagerSettings()

    @JvmStatic
    val targetingOptions = TargetingOptions()

    @Volatile
    private var manager: MediationManager? = null

    @JvmStatic
    fun getManager(): MediationManager? = manager

    @JvmStatic
    fun getSDKVersion(): String = "2.0.0"

    /**
     * Creates the manager of [managerID] for the ad types of [enabledAdTypes] (the bits of
     * [AdType.toFlag]). In test-ad mode every network shows its test ads; otherwise the settings
     * cached by an earlier run are used, and loaded from [ManagerSettings.settingsUrl] when they
     * are not actual. The listener hears once when the manager is ready.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        managerID: String,
        enabledAdTypes: Int = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag(),
        testAdMode: Boolean = false,
        onInit: OnInitializationListener? = null
    ): MediationManager {
        LifecycleHandler.register(context)
        DebugSettings.setTestMode(testAdMode)
        val data = if (testAdMode) AdsSettingsData.demo()
        else AgentFactory.readCachedSettings(managerID) ?: AdsSettingsData()
        return MediationManagerImpl(managerID, data, enabledAdTypes, settings, onInit).also { manager = it }
    }
}
