package com.drasalio.edit;

import com.drasalio.atom.Sequence;
import com.drasalio.font.Font;

/**
 * A place in a formula: a sequence and a position in it.
 */
public class Cursor {

    private final Font font;
    private Sequence root;
    private Sequence sequence;
    private int position;

    public Cursor(Font font) {
        this.font = font;
    }

    /**
     * Sets the top sequence and puts the cursor at its start.
     */
    public void setRoot(Sequence root) {
        this.root = root;
        // The current sequence starts at the root, and setSequence later moves it into nested
        // fields while the root stays.
        this.sequence = root;
        this.position = 0;
    }

    public void setSequence(Sequence sequence) {
        this.sequence = sequence;
    }

    public Sequence getSequence() {
        return sequence;
    }

    /**
     * Not checked against the size of the sequence.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
