/* Stand-in: part of the Kotlin runtime, under the shrunk name that the advert module's Java files import. */
package b;

import kotlin.Lazy;
import kotlin.LazyKt;

/** lazy(initializer): the value is computed once. */
public final class d_2 {
    public static c_2 a(b.c.a.a_2 initializer) {
        Lazy<Object> lazy = LazyKt.lazy(initializer::a);
        return lazy::getValue;
    }
}
