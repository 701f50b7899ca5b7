/*
 * A leaf atom of the formula tree that holds one font glyph and prints as that glyph's text.
 */
package com.drasalio.atom;

import com.drasalio.font.Glyph;

public class GlyphAtom extends Atom {

    private final Glyph glyph;

    public GlyphAtom(Glyph glyph) {
        this.glyph = glyph;
    }

    public Glyph getGlyph() {
        return glyph;
    }

    @Override
    public String toString() {
        return glyph.toString();
    }
}
