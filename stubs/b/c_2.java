/* Stand-in: part of the Kotlin runtime, under the shrunk name that the advert module's Java files import. */
package b;

/** Lazy: a() gives the value. */
public interface c_2 {
    Object a();
}
