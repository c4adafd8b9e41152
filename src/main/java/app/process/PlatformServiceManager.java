/*
 * Holds the single ServiceManager for this process, choosing the Windows implementation on Windows
 * and the Unix one on every other platform.
 */
package app.process;

import com.lanvavo.util.PlatformLight;

class PlatformServiceManager {
    static final ServiceManager instance = create();

    private static ServiceManager create() {
        if (PlatformLight.isWindows()) {
            return new WindowsServiceManager();
        }

        return new UnixServiceManager();
    }
}
