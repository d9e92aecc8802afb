/* Stand-in for AndroidX's LifecycleOwner under the name b1_2 uses; hands on to the served class. */
package androidx.lifecycle;

import androidx.annotation.NonNull;

public interface p_2 extends LifecycleOwner {
    @NonNull
    l_2 a();

    @NonNull
    @Override
    default Lifecycle getLifecycle() {
        return a();
    }
}
