/* Stand-in for AndroidX's LifecycleRegistry under the name b1_2 uses; l is markState. */
package androidx.lifecycle;

public class q_2 extends l_2 {
    public q_2(LifecycleOwner owner) {
        super(owner);
    }

    public void l(c_2 state) {
        markState(state.a());
    }
}
