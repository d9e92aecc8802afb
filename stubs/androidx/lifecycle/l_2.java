/*
 * Stand-in for AndroidX's Lifecycle (with its State as c_2) under the names b1_2 uses. It extends the
 * served LifecycleRegistry, because ReportFragment drives only an owner whose lifecycle is one.
 */
package androidx.lifecycle;

public abstract class l_2 extends LifecycleRegistry {
    l_2(LifecycleOwner owner) {
        super(owner);
    }

    public enum c_2 {
        DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

        Lifecycle.State a() {
            return Lifecycle.State.valueOf(name());
        }
    }
}
