package com.drasalio.font;

import java.util.HashMap;
import java.util.Map;

/**
 * The glyph and layout tables that the parser builds formulas from.
 */
public class Font {

    /** The lexer's operator characters, the comma and the invisible plus U+2064. */
    private static final String OPERATORS = "*+-;<=>×→∈∙∧∨≟≤≥⊂⊆⊗⋅,\u2064";
    /**
     * Symbol glyphs are not operators, so they stay part of an operand when a numerator is
     * gathered.
     */
    private static final String SYMBOLS =
            "αβγδεζηθικλμνξοπρςστυφχψωΑΒΓΔΕΖΗΘΙΚΛΜΝΞΟΠΡΣΤΥΦΧΨΩ∞";

    private final Map<String, Glyph> operators = new HashMap<>();
    private final Map<String, Glyph> symbols = new HashMap<>();

    public Font() {
        // Each character here is a single UTF-16 unit, so toCharArray yields one glyph per
        // character.
        for (char c : OPERATORS.toCharArray()) {
            // Marked as operators, so each one, the comma included, ends a numerator in
            // CursorActions.
            operators.put(String.valueOf(c), new Glyph(String.valueOf(c), true));
        }
        for (char c : SYMBOLS.toCharArray()) {
            symbols.put(String.valueOf(c), new Glyph(String.valueOf(c), false));
        }
    }

    public boolean isOperator(String text) {
        return operators.containsKey(text);
    }

    /**
     * @return the operator glyph, or null if text is no operator
     */
    public Glyph getOperator(String text) {
        return operators.get(text);
    }

    public boolean isSymbol(String text) {
        return symbols.containsKey(text);
    }

    /**
     * @return the symbol glyph, or null if text is no symbol
     */
    public Glyph getSymbol(String text) {
        return symbols.get(text);
    }

    public Glyph getGlyph(String text) {
        // Makes a new non-operator glyph for any text on each call, without a table lookup.
        return new Glyph(text, false);
    }

    public CommandLayout getCommandLayout(CommandType type) {
        switch (type) {
            case FRAC:
            case NROOT:
            case LOG:
            case DEFINT:
            case PRODEQ:
            case SUMEQ:
                // Two slots; LOG gets two even with no base written, so "log(x)" shows an empty
                // base, "log(,x)".
                return new CommandLayout(type, 2);
            case ATOMICPRE:
            case ATOMICPOST:
                return new CommandLayout(type, 3);
            // Every other type, group types included, gets one slot.
            default:
                return new CommandLayout(type, 1);
        }
    }

    /**
     * @return the layout of a group type, or null for a type that is no group
     */
    public DelimiterLayout getDelimiterLayout(CommandType type) {
        switch (type) {
            case CURLY:
                return new DelimiterLayout(type, "{", "}", ",");
            case FLOOR:
                return new DelimiterLayout(type, "⌊", "⌋", null);
            case CEIL:
                return new DelimiterLayout(type, "⌈", "⌉", null);
            case APOSTROPHES:
                return new DelimiterLayout(type, "\"", "\"", null);
            case ROUND_BRACKETS:
                return new DelimiterLayout(type, "(", ")", null);
            case SQUARE_BRACKETS:
                return new DelimiterLayout(type, "[", "]", null);
            // Command types that have no delimiters end up here.
            default:
                return null;
        }
    }
}
