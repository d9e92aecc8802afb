/* Stand-in for AndroidX's SimpleArrayMap under the name b1_2 uses. */
package androidx.collection;

public class i_2<K, V> extends SimpleArrayMap<K, V> {
}
