package com.drasalio.font;

/**
 * A piece of text the font can show, marked when it is an operator.
 */
public class Glyph {

    private final String text;
    private final boolean operator;

    public Glyph(String text, boolean operator) {
        this.text = text;
        // Set once; operator glyphs end a numerator when CursorActions gathers it.
        this.operator = operator;
    }

    public boolean isOperator() {
        return operator;
    }

    @Override
    public String toString() {
        return text;
    }
}
