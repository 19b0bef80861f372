/* Stand-in: part of the Kotlin runtime, under the shrunk name that the advert module's Java files import. */
package b.e;

import kotlin.reflect.KProperty;

/** KProperty. */
public interface e extends KProperty {
}
