/*
 * Stand-in for the device's asynchronous filtering: Filter.filter publishes its results later
 * through the main thread, as on the device (Robolectric's own Filter shadow filters at once,
 * inside the caller).
 */
package stubs.device;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Filter.class)
public class ShadowPostedFilter {
    @RealObject
    private Filter filter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, constraint));
            ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, constraint),
                    ClassParameter.from(ReflectionHelpers.loadClass(Filter.class.getClassLoader(), "android.widget.Filter$FilterResults"), results));
        });
    }
}
