package com.drasalio.atom;

import com.drasalio.font.CommandType;
import com.drasalio.font.DelimiterLayout;
import com.drasalio.font.Font;
import com.drasalio.font.Glyph;

import java.util.ArrayList;
import java.util.List;

/**
 * Sequences between an opening and a closing delimiter, such as "{1,2}" or a bracket pair.
 */
public class GroupAtom extends Atom {

    private final DelimiterLayout layout;
    private final List<Sequence> sequences = new ArrayList<>();
    private Glyph separator;

    /**
     * @param sequenceCount how many empty sequences the group starts with
     */
    public GroupAtom(DelimiterLayout layout, int sequenceCount) {
        this.layout = layout;
        // Sequences added later with addSequence come after these initial ones.
        for (int i = 0; i < sequenceCount; i++) {
            sequences.add(new Sequence());
        }
    }

    public void addSequence(Sequence sequence) {
        sequences.add(sequence);
    }

    public Sequence getSequence(int index) {
        return sequences.get(index);
    }

    /**
     * Takes from the font the separator glyph shown between the sequences, once all are in.
     */
    public void applyDelimiters(Font font) {
        // Null when the layout has no separator or the font has no operator for it, and then the
        // sequences are joined with nothing between them.
        separator = font.getOperator(layout.getSeparator());
    }

    @Override
    public boolean isType(CommandType type) {
        return layout.getType() == type;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(layout.getOpening());
        for (int i = 0; i < sequences.size(); i++) {
            // Until applyDelimiters runs, the separator is null, so "{1,2}" would print as "{12}".
            if (i > 0 && separator != null) {
                text.append(separator);
            }
            text.append(sequences.get(i));
        }
        return text.append(layout.getClosing()).toString();
    }
}
