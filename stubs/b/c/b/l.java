/* Stand-in: part of the Kotlin runtime, under the shrunk name that the advert module's Java files import. */
package b.c.b;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

/** Reflection. */
public final class l {
    /** getOrCreateKotlinClass: the owner of a property reference. */
    public static KDeclarationContainer a(Class owner) {
        return Reflection.getOrCreateKotlinClass(owner);
    }

    /** property1: the reference itself. */
    public static b.e.e a(k property) {
        return (b.e.e) Reflection.property1(property);
    }
}
