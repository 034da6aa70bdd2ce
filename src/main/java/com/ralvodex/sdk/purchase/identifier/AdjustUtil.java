/*
 * Reads advertising identifiers through reflection, so this code needs no compile-time dependency
 * on the identifier libraries. getGoogleAdvertisingId calls
 * AdvertisingIdClient.getAdvertisingIdInfo and then getId on the result, and getAdjustAdid calls
 * Adjust.getAdid. Both go through invokeStatic or invokeInstance, which pass the class to
 * invokeMethod to find a public method by name and parameter types and invoke it.
 */
package com.ralvodex.sdk.purchase.identifier;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AdjustUtil {

    private static Object getAdInfo(Context context)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        return AdjustUtil.invokeStatic(
                "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                "getAdvertisingIdInfo", new Class[]{Context.class},
                new Object[]{context});
    }

    public static String getGoogleAdvertisingId(Context context) {

        // Throws IllegalStateException when called on the main looper's thread, before the try
        // block, so the exception reaches the caller; the method has to run on a background
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Google Play Services info can't be accessed from the main thread");
        }


        String advertisingId = null;
        try {
            Object adInfoObject = getAdInfo(context);
            if (adInfoObject != null) {
                // awsome, we got an AdvertisingIdInfo object
                advertisingId = (String) AdjustUtil.invokeInstance(adInfoObject,
                        "getId", null);
            }

        } catch (Throwable e) {
            // Any other failure, including a missing class or an exception thrown inside the call,
            // returns null.
            return null;
        }

        return advertisingId;
    }


    /**
     * Returns '' when the reflective call throws, but null if getAdid itself returns null.
     */
    public static String getAdjustAdid() {
        String adid = "";
        try {
            adid = (String) invokeStatic("com.adjust.sdk.Adjust", "getAdid", null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adid;
    }


    /**
     * When argsClasses is null, getMethod looks for a method with no parameters, and args is
     * passed to invoke as given.
     */
    public static Object invokeStatic(String className, String method,
                                      Class[] argsClasses, Object... args) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        return AdjustUtil.invokeMethod(Class.forName(className), method, null,
                argsClasses, args);
    }

    public static Object invokeInstance(Object instance, String method,
                                        Class[] argsClasses, Object... args) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        return AdjustUtil.invokeMethod(instance.getClass(), method, instance,
                argsClasses, args);
    }

    public static Object invokeMethod(Class clazz, String method,
                                      Object instance, Class[] argsClasses, Object... args)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // getMethod searches public methods, inherited ones included, and throws
        // NoSuchMethodException when no method matches the name and parameter types.
        final Method methodObject = clazz.getMethod(method, argsClasses);
        if (methodObject == null) {
            return null;
        } else {
            return methodObject.invoke(instance, args);
        }
    }

}
