package com.quarano.vega.utils;

import android.app.Activity;

public class FragmentUtils {

    /**
     * Check activity supports the given interface
     * 
     * @param activity
     *            activity to check
     * @param theInterface
     *            interface to check
     * @param optional
     *            if true then return null if no interface is supported
     * @return activity
     */
    public static <T> T tryActivityCast(Activity activity, Class<T> theInterface,
            boolean optional) {
        // Class.cast throws ClassCastException when the interface is not implemented. A null
        // activity casts to null and is returned without error.
        try {
            return theInterface.cast(activity);
        } catch (Exception ex) {
            if (!optional)
                throw new IllegalStateException(
                        activity.getClass().getSimpleName() +
                        " should implement " + theInterface);
            return null;
        }
    }

}
