/*
 * Holds one process-wide AndroidComponents instance, set once in the static initializer. It is
 * built reflectively only when a main looper exists and is otherwise null, which isAvailable
 * reports.
 */
package eventbus.android;

import org.greenrobot.eventbus.Logger;
import org.greenrobot.eventbus.MainThreadSupport;

public abstract class AndroidComponents {

    private static final AndroidComponents instance;

    public final Logger logger;
    public final MainThreadSupport mainThreadSupport;
    public AndroidComponents(Logger logger, MainThreadSupport mainThreadSupport) {
        this.logger = logger;
        this.mainThreadSupport = mainThreadSupport;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    public static AndroidComponents getInstance() {
        return instance;
    }

    static {
        if (AndroidComponentsDetector.isMainLooperAvailable()) {
            // createAndroidComponents can also return null, which isAvailable then reports as
            // false.
            instance = AndroidComponentsDetector.createAndroidComponents();
        } else {
            instance = null;
        }
    }
}
