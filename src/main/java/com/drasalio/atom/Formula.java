package com.drasalio.atom;

import com.drasalio.font.Font;

/**
 * A parsed formula: its top sequence and the font it is built with.
 */
public class Formula {

    private final Font font;
    private Sequence root;

    public Formula(Font font) {
        this.font = font;
    }

    public void setRoot(Sequence root) {
        this.root = root;
    }

    public Sequence getRoot() {
        return root;
    }

    @Override
    public String toString() {
        // Throws NullPointerException until setRoot has been called.
        return root.toString();
    }
}
