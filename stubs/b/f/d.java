/* Stand-in: part of the Kotlin runtime, under the shrunk name that the advert module's Java files import. */
package b.f;

import kotlin.text.StringsKt;

/** StringsKt. */
public final class d {
    /** isBlank */
    public static boolean a(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** trim */
    public static String a(String text) {
        return StringsKt.trim((CharSequence) text).toString();
    }

    /** startsWith(prefix, ignoreCase); mask and marker are the default-argument bridge's. */
    public static boolean a(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    /** contains(other, ignoreCase); mask and marker are the default-argument bridge's. */
    public static boolean a(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.contains(text, other, ignoreCase);
    }
}
