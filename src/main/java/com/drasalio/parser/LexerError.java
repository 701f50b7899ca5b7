package com.drasalio.parser;

/**
 * Thrown by the lexer when no token kind matches the input.
 */
public class LexerError extends Error {

    public LexerError(boolean eofSeen, int lexState, int line, int column, String after,
            int curChar, int reason) {
        // An Error, not a ParseException, so catches of ParseException do not stop it.
        super("Lexical error at line " + line + ", column " + column + ": met "
                + (eofSeen ? "<EOF>" : "\"" + (char) curChar + "\"") + " after \"" + after + "\"");
    }
}
