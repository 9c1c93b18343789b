/*
 * Builds, once at class load, an int table sized to the EntryType constant count, with slots 0, 1
 * and 2 set to 1, 2 and 3 and any further slots left at 0.
 */
package app.dictionary;

/**
 * Ordinal lookup table used by switch statements over {@link EntryType}.
 */
public abstract class IconKindMapping {
    public static final int[] $SwitchMap$app$dictionary$EntryType;

    static {
        int[] table = new int[EntryType.values().length];
        // Each try catches only NoSuchFieldError from reading EntryType.Idiom, so a missing
        // constant leaves that slot at 0 instead of failing class initialization.
        try {
            EntryType kind = EntryType.Idiom;
            table[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            EntryType kind = EntryType.Idiom;
            table[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            EntryType kind = EntryType.Idiom;
            table[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$dictionary$EntryType = table;
    }
}
