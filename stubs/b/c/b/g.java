/* Stand-in: part of the Kotlin runtime, under the shrunk name that the advert module's Java files import. */
package b.c.b;

import kotlin.jvm.internal.Intrinsics;

/** Intrinsics. */
public final class g {
    /** checkNotNullExpressionValue */
    public static void a(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** checkNotNullParameter */
    public static void b(Object value, String parameterName) {
        Intrinsics.checkNotNullParameter(value, parameterName);
    }
}
