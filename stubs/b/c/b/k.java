/* Stand-in: part of the Kotlin runtime, under the shrunk name that the advert module's Java files import. */
package b.c.b;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.reflect.KDeclarationContainer;

/** A property reference (PropertyReference1Impl) that is a b.e.e. */
public class k extends PropertyReference1Impl implements b.e.e {
    public k(KDeclarationContainer owner, String name, String signature) {
        super(owner, name, signature);
    }
}
