package com.drasalio.edit;

import com.drasalio.atom.Atom;
import com.drasalio.atom.CommandAtom;
import com.drasalio.atom.GlyphAtom;
import com.drasalio.atom.Sequence;

/**
 * Moves of atoms around the cursor that build fractions and recurring decimals.
 */
public final class CursorActions {

    private CursorActions() {
    }

    /**
     * Moves the operand just before the cursor into the command's argument 0 and leaves the cursor
     * at its end. The operand runs back to, not including, the nearest operator glyph or space, or
     * to the start of the sequence.
     */
    public static void moveIntoCommand(Cursor cursor, CommandAtom command) {
        Sequence sequence = cursor.getSequence();
        Sequence argument = command.getArgument(0);
        int start = cursor.getPosition();
        // For "x+12" with the cursor at 4, start stops at 2, just after the '+'.
        while (start > 0 && !endsOperand(sequence.get(start - 1))) {
            start--;
        }
        for (int i = start; i < cursor.getPosition(); i++) {
            // Always removes at start, because each removal shifts the rest left while the loop
            // counts the original span.
            argument.add(sequence.remove(start));
        }
        // A round pair wrapping the whole operand is dropped, so "(a+b)/c" gives "frac(a+b,c)".
        argument.finish();
        cursor.setSequence(argument);
        cursor.setPosition(argument.size());
    }

    private static boolean endsOperand(Atom atom) {
        // Only glyphs end an operand, so a command or group before the cursor, such as x^(2),
        // moves whole.
        return atom instanceof GlyphAtom
                && (((GlyphAtom) atom).getGlyph().isOperator() || atom.toString().equals(" "));
    }

    /**
     * Moves the atom before the cursor to the end of target and puts the cursor after it there.
     */
    public static void moveIntoSequence(Cursor cursor, Sequence target) {
        // At position 0 nothing moves, but the cursor still goes into target.
        if (cursor.getPosition() > 0) {
            target.add(cursor.getSequence().remove(cursor.getPosition() - 1));
        }
        cursor.setSequence(target);
        cursor.setPosition(target.size());
    }
}
