package com.drasalio.atom;

import com.drasalio.font.CommandLayout;
import com.drasalio.font.CommandType;

/**
 * A command with a fixed number of argument slots, such as a fraction or a root.
 */
public class CommandAtom extends Atom {

    private final CommandLayout layout;
    private final Sequence[] arguments;
    private boolean invisiblePlus;

    public CommandAtom(CommandLayout layout) {
        this.layout = layout;
        // Slots start null, and toString shows an unset slot as empty, e.g. "log(,x)".
        this.arguments = new Sequence[layout.getArgumentCount()];
    }

    public void setArgument(int index, Sequence argument) {
        // No bounds check here: index must be below the layout's argument count.
        arguments[index] = argument;
    }

    public Sequence getArgument(int index) {
        return arguments[index];
    }

    /**
     * Marks a fraction that took over the invisible plus of a mixed number.
     */
    public void setInvisiblePlus(boolean invisiblePlus) {
        this.invisiblePlus = invisiblePlus;
    }

    @Override
    public boolean isType(CommandType type) {
        return layout.getType() == type;
    }

    /**
     * The type's name and the arguments in slot order, e.g. "frac(1,2)"; an unset argument shows
     * empty.
     */
    @Override
    public String toString() {
        // The invisible plus U+2064 goes first so a mixed number keeps it, e.g. "1" U+2064
        // "frac(3,4)".
        StringBuilder text = new StringBuilder(invisiblePlus ? "\u2064" : "");
        text.append(layout.getType().getName()).append('(');
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            if (arguments[i] != null) {
                text.append(arguments[i]);
            }
        }
        return text.append(')').toString();
    }
}
