/*
 * Activates the analytics SDK when the process starts, using the build's API key and with location
 * tracking turned off.
 */
package ru.nordadex.game

import android.app.Application
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

class HatoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppMetrica.activate(
            this,
            AppMetricaConfig.newConfigBuilder(BuildConfig.APPMETRICA_API_KEY)
                .withLocationTracking(false)
                .build(),
        )
    }
}
