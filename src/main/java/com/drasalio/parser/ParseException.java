package com.drasalio.parser;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Thrown when the input does not follow the grammar; the message names the offending token, where
 * it stands and what was expected there.
 */
public class ParseException extends Exception {

    public ParseException() {
        super();
    }

    /**
     * @param current the last token consumed; the offending one is current.next
     */
    public ParseException(Token current, int[][] expectedSequences, String[] tokenImage,
            String lexicalStateName) {
        // The message describes the token after current, which is the one that could not be
        // matched.
        super(message(current.next, expectedSequences, tokenImage));
    }

    /**
     * At end of input the column is the one just past the last character.
     */
    private static String message(Token found, int[][] expectedSequences, String[] tokenImage) {
        // Kind 0 is end of input, whose image is tokenImage[0].
        boolean atEnd = found.kind == 0;
        StringBuilder text = new StringBuilder("Encountered ");
        text.append(atEnd ? tokenImage[0] : "\"" + found.image + "\"");
        text.append(" at line ").append(found.beginLine);
        // For input "(a", end of input is reported at column 3, just past the 'a'.
        text.append(", column ").append(atEnd ? found.beginColumn + 1 : found.beginColumn);
        text.append(". Was expecting one of:");
        // A linked set drops duplicate alternatives but keeps the order they were first seen in.
        Set<String> expected = new LinkedHashSet<>();
        for (int[] sequence : expectedSequences) {
            StringBuilder images = new StringBuilder();
            for (int kind : sequence) {
                // Each image is led by a space, giving "one of: \")\" \"]\"."
                images.append(' ').append(tokenImage[kind]);
            }
            expected.add(images.toString());
        }
        for (String images : expected) {
            text.append(images);
        }
        return text.append('.').toString();
    }
}
