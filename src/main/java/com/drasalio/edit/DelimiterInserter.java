package com.drasalio.edit;

import com.drasalio.atom.GroupAtom;
import com.drasalio.font.CommandType;
import com.drasalio.font.Font;

/**
 * Inserts bracket groups at the cursor.
 */
public class DelimiterInserter {

    private final Font font;

    public DelimiterInserter(Font font) {
        this.font = font;
    }

    /**
     * Inserts a group of the bracket kind that opening opens, '[' square and any other round,
     * holding one empty sequence, and moves the cursor into that sequence.
     */
    public void insert(Cursor cursor, char opening) {
        CommandType type = opening == '[' ? CommandType.SQUARE_BRACKETS : CommandType.ROUND_BRACKETS;
        GroupAtom group = new GroupAtom(font.getDelimiterLayout(type), 1);
        // Inserted at the cursor, so the atoms after it stay after the group in the outer
        // sequence.
        cursor.getSequence().add(cursor.getPosition(), group);
        cursor.setSequence(group.getSequence(0));
        cursor.setPosition(0);
    }
}
