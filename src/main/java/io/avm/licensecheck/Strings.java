package io.avm.licensecheck;

/**
 * Placeholder for the app's hidden string table, which these sources lack. The table stays
 * hidden: each index gives a token that names it ("s" + index), so different indices stay
 * different, and no real text is held here.
 */
final class Strings {
    private Strings() {}

    static String get(int index) {
        return "s" + index;
    }
}
