package com.drasalio.font;

/**
 * What a group atom is made from: its type, its opening and closing text, and the text shown
 * between its sequences (null where it has none).
 */
public class DelimiterLayout {

    private final CommandType type;
    private final String opening;
    private final String closing;
    /**
     * Only the curly layout sets one (","), which GroupAtom looks up as an operator glyph.
     */
    private final String separator;

    public DelimiterLayout(CommandType type, String opening, String closing, String separator) {
        this.type = type;
        this.opening = opening;
        this.closing = closing;
        this.separator = separator;
    }

    public CommandType getType() {
        return type;
    }

    public String getOpening() {
        return opening;
    }

    public String getClosing() {
        return closing;
    }

    public String getSeparator() {
        return separator;
    }
}
