package com.drasalio.parser;

/**
 * What the parser and its lexer share: a readable image for each token kind, used in error
 * messages.
 */
public interface FormulaParser {

    /**
     * One entry per token kind 0 to 40: the quoted text of a fixed kind, else a short name.
     */
    String[] tokenImage = {
        "<EOF>", "<SKIP>", "<SKIP>", "<SKIP>", "\"^\"", "\"\u207b\"", "<SUPERSCRIPT>", "<SKIP>",
        "\"_\"", "\"/\"", "\"(\"", "\")\"", "\"[\"", "\"]\"", "\"{\"", "\"}\"", "\"\u0305\"",
        "\"\u2308\"", "\"\u2309\"", "\"\u230a\"", "\"\u230b\"", "\"\\\"\"", "<SQRT>", "\"cbrt(\"",
        "\"nroot(\"", "\"log(\"", "\"abs(\"", "\"$defint\"", "\"$prodeq\"", "\"$sumeq\"",
        "\"$limeq(\"", "\"$vec(\"", "\"$atomicpost\"", "\"$atomicpre\"", "\",\"", "\" \"", "\"|\"",
        "<OPERATOR>", "<CHARACTER>", "\"\\\"\"", "<TEXT_CHARACTER>",
    };
}
