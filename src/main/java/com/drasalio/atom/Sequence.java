package com.drasalio.atom;

import com.drasalio.font.CommandType;
import com.drasalio.listener.RemoveMiddlePartOfAtomListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of the formula: the top level, a command's argument or a group's part.
 */
public class Sequence extends AtomList {

    private final List<RemoveMiddlePartOfAtomListener> listeners = new ArrayList<>();
    private int start;

    /**
     * In typed input a pair of round brackets around the whole field only marks what it holds, so
     * a field that is exactly one round-bracket group takes that group's atoms in its place.
     */
    public void finish() {
        // Only one pair is removed: "((a))" keeps its inner pair, and square brackets always stay.
        if (size() == 1 && get(0).isType(CommandType.ROUND_BRACKETS)) {
            // Takes the group's first sequence only; a round-bracket group is built with one
            // sequence.
            atoms.addAll(((GroupAtom) atoms.remove(0)).getSequence(0).atoms);
        }
    }

    /**
     * Records where the delimited content starts.
     */
    public void markStart() {
        start = size();
    }

    public void addListener(RemoveMiddlePartOfAtomListener listener) {
        listeners.add(listener);
    }
}
