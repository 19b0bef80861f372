/* Stand-in: part of the Kotlin runtime, under the shrunk name that the advert module's Java files import. */
package b.c.a;

/** Function0. */
public interface a_2 {
    Object a();
}
