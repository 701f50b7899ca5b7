package com.drasalio.font;

/**
 * What a command atom is made from: its type and how many arguments it holds.
 */
public class CommandLayout {

    private final CommandType type;
    private final int argumentCount;

    public CommandLayout(CommandType type, int argumentCount) {
        this.type = type;
        // Sets the size of CommandAtom's argument array; Font gives 1, 2 or 3.
        this.argumentCount = argumentCount;
    }

    public CommandType getType() {
        return type;
    }

    public int getArgumentCount() {
        return argumentCount;
    }
}
