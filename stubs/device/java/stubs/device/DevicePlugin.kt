package stubs.device

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowBuild

/**
 * Stand-in for the phone itself, for runs and tests under Robolectric (not a device): before the
 * app starts, the device's maker (system property device.manufacturer, "samsung" unless set) and
 * the AndroidKeyStore that EncryptedSharedPreferences needs.
 */
class DevicePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowBuild.setManufacturer(System.getProperty("device.manufacturer", "samsung"))
        FakeAndroidKeyStore.install()
    }
}
