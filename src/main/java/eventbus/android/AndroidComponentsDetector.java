/*
 * Probes the runtime by reflection, so the event bus loads without Android present. It can check
 * whether the implementation class loads, build it through its no-arg constructor, and check
 * whether Looper.getMainLooper returns a looper.
 */
package eventbus.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.android.AndroidComponentsImpl;

public abstract class AndroidComponentsDetector {
    public static boolean hasAndroidComponents() {
        try {
            Class.forName("org.greenrobot.eventbus.android.AndroidComponentsImpl");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static AndroidComponents createAndroidComponents() {
        try {
            Class<?> androidComponentsClazz = Class.forName(AndroidComponentsImpl.class.getName());
            // Any failure, including a bad cast or a constructor error, yields null instead of an
            // exception.
            return (AndroidComponents) androidComponentsClazz.getConstructor().newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isMainLooperAvailable() {
        try {
            Class<?> looperClass = Class.forName("android.os.Looper");
            Method getMainLooperMethod = looperClass.getDeclaredMethod("getMainLooper");
            // getMainLooper is static, so invoke takes a null receiver. A JVM without
            // android.os.Looper ends in the catch and returns false.
            Object mainLooper = getMainLooperMethod.invoke(null);
            return mainLooper != null;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            return false;
        }
    }

}
