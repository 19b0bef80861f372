/* Stand-in: part of the Kotlin runtime, under the shrunk name that the advert module's Java files import. */
package b.c.b;

/** DefaultConstructorMarker. */
public final class e {
    private e() {
    }
}
