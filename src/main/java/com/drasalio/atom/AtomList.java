package com.drasalio.atom;

import com.drasalio.font.Glyph;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of atoms; its text is its atoms' texts in order.
 */
public class AtomList {

    /**
     * Protected so that Sequence can move atoms between lists in bulk.
     */
    protected final List<Atom> atoms = new ArrayList<>();

    public void add(Atom atom) {
        atoms.add(atom);
    }

    public void add(int index, Atom atom) {
        atoms.add(index, atom);
    }

    public void addGlyph(Glyph glyph) {
        atoms.add(new GlyphAtom(glyph));
    }

    /**
     * @return the atom at index, or null outside the list
     */
    public Atom get(int index) {
        // Any out-of-range index, -1 included, gives null, so callers can look before position 0
        // without checking.
        return index >= 0 && index < atoms.size() ? atoms.get(index) : null;
    }

    public int size() {
        return atoms.size();
    }

    public Atom remove(int index) {
        return atoms.remove(index);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Atom atom : atoms) {
            text.append(atom);
        }
        return text.toString();
    }
}
