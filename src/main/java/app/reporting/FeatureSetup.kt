/*
 * Hooks crash, error and ANR reporting into the SDK's feature manager, but only when automatic
 * app-event logging is on. registerReportFeatures asks the manager about each feature, and each
 * answer arrives later through its own listener object, which switches on the matching handler.
 * The crash listener also reads two more feature flags, so exception analysis, the error guard and
 * thread checks can start only after crash reporting itself has been enabled.
 */
package app.reporting

import com.facebook.internal.FeatureManager
import com.facebook.FacebookSdk
import crashreport.CrashReportHandler
import app.crash2.ErrorGuard
import errorreport.ErrorReportUploader
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.anrreport.ANRHandler
import com.facebook.internal.instrument.threadcheck.ThreadCheckHandler

object FeatureSetup {
    @JvmStatic
    fun registerReportFeatures() {
        // If automatic logging is off, no feature is checked and none of the listeners ever run.
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            FeatureManager.checkFeature(FeatureManager.Feature.CrashReport, CrashFeatureListener)
            FeatureManager.checkFeature(FeatureManager.Feature.ErrorReport, ErrorFeatureListener)
            FeatureManager.checkFeature(FeatureManager.Feature.AnrReport, AnrFeatureListener)
        }
    }

    private object CrashFeatureListener : FeatureManager.Callback {
        override fun onCompleted(enabled: Boolean) {
            if (enabled) {
                CrashReportHandler.enable()

                // This flag is read at the moment the crash callback fires, so crash shielding is
                // never turned on without crash reporting.
                if (FeatureManager.isEnabled(FeatureManager.Feature.CrashShield)) {
                    ExceptionAnalyzer.enable()
                    ErrorGuard.enable()
                }

                if (FeatureManager.isEnabled(FeatureManager.Feature.ThreadCheck)) {
                    ThreadCheckHandler.enable()
                }
            }
        }
    }

    private object ErrorFeatureListener : FeatureManager.Callback {
        override fun onCompleted(enabled: Boolean) {
            if (enabled) {
                // The upload runs only when the error report feature answers true.
                ErrorReportUploader.uploadIfEnabled()
            }
        }
    }

    private object AnrFeatureListener : FeatureManager.Callback {
        override fun onCompleted(enabled: Boolean) {
            if (enabled) {
                ANRHandler.enable()
            }
        }
    }
}
