package host.lorvatix;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Host part of the "BC" provider: a device ships BouncyCastle as "BC"; under Robolectric this
 * plugin (META-INF/services) registers it before each test's application is set up.
 */
public final class BouncyCastleHost implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        HostCrypto.installBouncyCastle();
    }
}
