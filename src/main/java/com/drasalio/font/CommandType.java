package com.drasalio.font;

/**
 * The kinds of command and group atoms, each with the name it is written with.
 */
public enum CommandType {
    SUPERSCRIPT("^"),
    SUBSCRIPT("_"),
    FRAC("frac"),
    RECURRING_DECIMAL("recurringDecimal"),
    NROOT("nroot"),
    LOG("log"),
    SQRT("sqrt"),
    CBRT("cbrt"),
    ABS("abs"),
    LIMEQ("$limeq"),
    VEC("$vec"),
    DEFINT("$defint"),
    PRODEQ("$prodeq"),
    SUMEQ("$sumeq"),
    ATOMICPRE("$atomicpre"),
    ATOMICPOST("$atomicpost"),
    CEIL("ceil"),
    FLOOR("floor"),
    CURLY("curly"),
    APOSTROPHES("apostrophes"),
    ROUND_BRACKETS("roundBrackets"),
    SQUARE_BRACKETS("squareBrackets");

    private final String name;

    CommandType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the type written with this name, or null if there is none
     */
    public static CommandType fromName(String name) {
        // Linear search with exact comparison, including the leading '$' of some names.
        for (CommandType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        // Returns null rather than throwing for an unknown name, so callers must check.
        return null;
    }
}
