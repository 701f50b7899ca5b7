/*
 * Builds a Formula tree of atoms and sequences from a LaTeX math string by recursive descent.
 * parse resets the token stream, then each parse* method consumes tokens with expect and adds
 * GlyphAtom, CommandAtom or GroupAtom nodes to the AtomList it is given, recursing into fresh
 * Sequences for arguments. To choose between alternatives, the code either peeks one token with
 * readNextKind or runs a lookahead* method, which scans the same linked token list with the match*
 * methods without consuming anything. Fractions, recurring decimals and delimiters also move a
 * shared Cursor, and absolute values depend on the depth and pipes counters. When a token does not
 * fit, expect builds a ParseException from the recorded choice positions and from replayed
 * lookaheads.
 */
package com.drasalio.parser;

import com.drasalio.atom.Atom;
import com.drasalio.atom.AtomList;
import com.drasalio.atom.CommandAtom;
import com.drasalio.atom.Formula;
import com.drasalio.atom.GlyphAtom;
import com.drasalio.atom.GroupAtom;
import com.drasalio.atom.Sequence;
import com.drasalio.edit.Cursor;
import com.drasalio.edit.CursorActions;
import com.drasalio.edit.DelimiterInserter;
import com.drasalio.font.CommandType;
import com.drasalio.font.Font;
import com.drasalio.font.Glyph;
import com.drasalio.listener.RemoveMiddlePartOfAtomListener;

import java.util.ArrayList;
import java.util.List;

/**
 * All parse state lives in instance fields, so one instance must not run two parses at the same
 * time.
 */
public class LatexParser implements FormulaParser {

    /**
     * Entry i of each table pairs with errorPositions[i]; buildParseError reads the low table for
     * token kinds 0 to 31 and the high table for kinds 32 to 63.
     */
    private static int[] expectedTokensLow;
    private static int[] expectedTokensHigh;
    /**
     * A single instance is thrown for every early lookahead success, so no exception object is
     * created per scan.
     */
    private static final LookaheadSuccess lookaheadSuccess;

    static {
        initExpectedLow();
        initExpectedHigh();
        lookaheadSuccess = new LookaheadSuccess();
    }

    private Font font;
    private Cursor cursor;
    private DelimiterInserter delimiterInserter;

    /**
     * Number of parseAbs calls currently open; it rises after an opening kind-36 token and falls
     * after the closing one.
     */
    private int depth;
    /**
     * Starts as the number of '|' characters in the input, made even by parse, and drops by one at
     * each kind-36 token parseAbs consumes; isAtGroupEnd compares it with depth.
     */
    private int pipes;

    // lookahead flag
    private boolean lookaheadActive = false;
    /**
     * Holds the isAtGroupEnd result computed inside matchElement, so the abs alternative there can
     * be rejected before any token is scanned.
     */
    private boolean lookaheadResult;

    public MathLexer lexer;
    LineCharStream charStream;
    /**
     * token is the last consumed token and the anchor of a singly linked list that grows on
     * demand; expect, readNextKind and scanKind all reuse tokens already linked after it.
     */
    public Token token;
    public Token peekToken;
    /**
     * Kind of the token after token, cached by readNextKind; -1 means not read yet, and expect
     * resets it to -1 after each consume.
     */
    private int kind;
    /**
     * Count of tokens consumed by successful expect calls; error slots and lookahead cache entries
     * are compared against it.
     */
    private int tokenPosition;
    /**
     * One slot per choice point, matching the 25 entries of each expected-token table; a slot
     * holds the tokenPosition at which that point last reached its default branch, or -1.
     */
    private final int[] errorPositions = new int[25];
    /**
     * One chain of Choice records per lookahead method; slot indexes 0 to 6 must match both the
     * cacheLookahead calls and the switch in replayLookahead.
     */
    private final Choice[] lookaheadCache = new Choice[7];
    /**
     * True only while replayLookahead runs, so that scanKind records the kinds it visits as
     * expected sequences.
     */
    private boolean recordingLookahead = false;
    /**
     * Counts successful consumes; each time it passes 100, expect clears stale token references in
     * the cache and restarts the count.
     */
    private int cacheCounter = 0;

    /**
     * scanToken is the token the scan last examined, scanStart the farthest token reached, and
     * scanLimit how many new tokens the scan may still take before it stops with success.
     */
    private Token scanToken;
    private Token scanStart;
    private int scanLimit;

    /**
     * Expected token sequences for the next ParseException: single kinds from the tables, longer
     * paths from recordExpansion during replay.
     */
    private List<int[]> expansions = new ArrayList<>();
    private int[] currentExpansion;
    /**
     * Kind that expect wanted when it failed, or -1; buildParseError adds it to the expected set
     * once and resets it.
     */
    private int unexpectedKind = -1;
    /**
     * Kinds visited along the current replayed path, indexed by distance from token; pathLength is
     * how many of them are in use.
     */
    private int[] currentPath = new int[100];
    private int pathLength;

    /**
     * Constructs a new LatexParser instance.
     */
    public LatexParser(Font font) {
        // The CharSource constructor runs first and sets up the lexer over an empty source and the
        // caches; parse later swaps in the real text through reset.
        this(new StringCharSource(""));
        this.font = font;
        this.cursor = new Cursor(font);
        this.delimiterInserter = new DelimiterInserter(font);
    }

    // maps a Unicode superscript character to the atom of its base character
    private static Atom superscriptAtom(Font font, char unicodeChar) {
        // U+2070 and U+2074 to U+2079 are the superscript digits; subtracting 8304 (0x2070) and
        // adding 48 ('0') gives the plain digit, e.g. U+2075 is 8309, and 8309 - 8304 + 48 = 53,
        // which is '5'. Superscript one, two and three are matched below through their Latin-1
        // code points.
        if (unicodeChar >= '\u2070' && unicodeChar <= '\u2079' && unicodeChar != '\u2071'
                && unicodeChar != '\u2072' && unicodeChar != '\u2073') {
            return glyphAtom(Character.toString((char) (unicodeChar - 8304 + 48)), font);
        }
        if (unicodeChar == '\u00b9') {
            return glyphAtom("1", font);
        }
        if (unicodeChar == '\u00b2') {
            return glyphAtom("2", font);
        }
        if (unicodeChar == '\u00b3') {
            return glyphAtom("3", font);
        }
        // The superscript plus and minus map to the font's operator glyphs, while the digits above
        // use the plain glyph lookup.
        if (unicodeChar == '\u207a') {
            return operatorAtom("+", font);
        }
        if (unicodeChar == '\u207b') {
            return operatorAtom("-", font);
        }
        // Any other character ends the whole parse with this unchecked exception rather than a
        // ParseException.
        throw new UnsupportedOperationException("Not a supported superscript");
    }

    private static Atom glyphAtom(String s, Font font) {
        return new GlyphAtom(font.getGlyph(s));
    }

    private static Atom operatorAtom(String s, Font font) {
        return new GlyphAtom(font.getOperator(s));
    }

    private static Glyph resolveGlyph(String s, Font font) {
        Glyph glyph;
        // Lookup order decides ties: a string the font knows as both operator and symbol resolves
        // to the operator, and a string that is neither falls back to a plain glyph.
        if (font.isOperator(s)) {
            glyph = font.getOperator(s);
        } else if (font.isSymbol(s)) {
            glyph = font.getSymbol(s);
        } else {
            glyph = font.getGlyph(s);
        }
        return glyph;
    }

    /**
     * Counts raw '|' characters in the source text before lexing, so every pipe in the string is
     * counted wherever it appears.
     */
    private int countPipes(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '|') {
                count++;
            }
        }
        return count;
    }

    /**
     * && binds tighter than ||, so at depth 0 the result is always true; inside parseAbs it needs
     * the last consumed token to be of kind 37, 36 or 10 and depth < pipes. Example: input with
     * two '|' gives pipes 2; inside the first parseAbs depth is 1 and pipes 1, so 1 < 1 fails and
     * no nested absolute value is tried.
     */
    private boolean isAtGroupEnd() {
        return depth == 0 || (token.kind == 37 || token.kind == 36 || token.kind == 10) && depth < pipes;
    }

    /**
     * This is the public interface method of the parser.
     *
     * @param latex a string containing a LaTeX math formula
     * @return A Formula object with the parsed LaTeX formula
     */
    public Formula parse(String latex) throws ParseException {
        this.pipes = countPipes(latex);
        // An odd count gets one '|' appended, e.g. "|x" becomes "|x|" with pipes 2, so pipes is
        // always even when parsing starts.
        if (this.pipes % 2 != 0) {
            latex += "|";
            this.pipes++;
        }

        // reset clears the token list, error positions and lookahead cache, and depth is cleared
        // too, so one parser instance can run parse repeatedly, even after a ParseException.
        this.depth = 0;
        reset(new StringCharSource(latex));
        Formula formula = new Formula(font);
        Sequence field = new Sequence();
        formula.setRoot(field);
        // The formula and the cursor share the root sequence, because parseFraction,
        // parseRecurringDecimal and parseDelimited move the cursor inside the tree being built.
        cursor.setRoot(field);
        // parseTerm returns at the first token that cannot start an operand, and parse returns the
        // formula as built up to that point.
        parseTerm(field);
        // attach the listener to the topmost sequence
        formula.getRoot().addListener(new RemoveMiddlePartOfAtomListener());
        return formula;
    }

    /**
     * Adds elements to field until the next token can start neither an atom nor a symbol; that
     * token, such as a kind-34 separator or a closer, is left for the caller. Both lookaheads use
     * a limit of 1, so only the next token's kind decides.
     */
    final public void parseSequence(AtomList field) throws ParseException {
        while (true) {
            if (!lookaheadExpression(1)) {
                return;
            }
            if (lookaheadAtom(1)) {
                parseAtom(field);
            } else {
                // Kinds 35, 37 and 38 become single glyphs; kind 34 is not accepted here, unlike
                // parseTerm, which is what lets argument lists split on it.
                switch ((kind == -1) ? readNextKind() : kind) {
                    case 35:
                    case 37:
                    case 38:
                        parseSymbol(field);
                        break;
                    default:
                        // The slot is recorded so buildParseError can list the kinds this choice
                        // allowed; expect(-1) fails on a token of any other kind, and the explicit
                        // throw is reached only if the next token has kind -1.
                        errorPositions[0] = tokenPosition;
                        expect(-1);
                        throw new ParseException();
                }
            }
        }
    }

    /**
     * Dispatches on the next token's kind; each construct method consumes its own leading token,
     * so the peeked kind only selects the branch.
     */
    final public void parseAtom(AtomList field) throws ParseException {
        switch ((kind == -1) ? readNextKind() : kind) {
            case 4:
                parseSuperscript(field);
                break;
            case 6:
                parseUnicodeSuperscript(field);
                break;
            case 8:
                parseSubscript(field);
                break;
            case 9:
                parseFraction(field);
                break;
            case 16:
                parseRecurringDecimal(field);
                break;
            case 22:
            case 23:
            case 26:
            case 30:
            case 31:
                parseFunction(field);
                break;
            case 24:
                parseNthRoot(field);
                break;
            case 25:
                parseLog(field);
                break;
            case 27:
            case 28:
            case 29:
                parseBigOperator(field);
                break;
            case 32:
            case 33:
                parseThreeArgOperator(field);
                break;
            default:
                // Kinds without a fixed construct land here; an absolute value is chosen only when
                // a kind-36 token comes next and isAtGroupEnd allows it, otherwise the inner
                // switch picks a delimited part, braces, floor or ceiling, or text.
                errorPositions[1] = tokenPosition;
                if (lookaheadAbs(Integer.MAX_VALUE) && isAtGroupEnd()) {
                    parseAbs(field);
                    break;
                }
                switch ((kind == -1) ? readNextKind() : kind) {
                    case 10:
                    case 12:
                        parseDelimited(field);
                        break;
                    case 14:
                        parseGroup(field);
                        break;
                    case 17:
                    case 19:
                        parseFloorCeil(field);
                        break;
                    case 21:
                        parseText(field);
                        break;
                    default:
                        errorPositions[2] = tokenPosition;
                        expect(-1);
                        throw new ParseException();
                }
                break;
        }
    }

    /**
     * Same loop as parseSequence but over operands: an operand is an element or a single token of
     * kind 34, 35, 37 or 38, so kind-34 tokens stay in the term as glyphs instead of ending it.
     */
    final public void parseTerm(AtomList field) throws ParseException {
        while (true) {
            if (!lookaheadOperand(1)) {
                return;
            }
            // lookaheadScript tests whether the next token can start an element; elements go to
            // parseAtom and everything else becomes one glyph.
            if (lookaheadScript(1)) {
                parseAtom(field);
            } else {
                switch ((kind == -1) ? readNextKind() : kind) {
                    case 34:
                    case 35:
                    case 37:
                    case 38:
                        parseOperand(field);
                        break;
                    default:
                        errorPositions[3] = tokenPosition;
                        expect(-1);
                        throw new ParseException();
                }
            }
        }
    }

    /**
     * Parses one script argument or denominator: leading kind-35 tokens are dropped, an optional
     * kind-37 token becomes a glyph, then comes either one atom or a run of kind-38 literals, and
     * at most one script ends it. Example: kinds 35 37 38 38 4 add the kind-37 glyph, two literal
     * glyphs and a superscript atom; the method returns after this one piece.
     */
    final public void parseLimits(AtomList field) throws ParseException {
        Token marker = null;
        while (true) {
            switch ((kind == -1) ? readNextKind() : kind) {
                case 35:
                    // Kind-35 tokens before the argument are consumed with no atom added for them.
                    expect(35);
                    continue;
                default:
                    errorPositions[4] = tokenPosition;
                    switch ((kind == -1) ? readNextKind() : kind) {
                        case 37:
                            // The optional kind-37 token is kept in marker and added as a glyph
                            // ahead of the body.
                            marker = expect(37);
                            break;
                        default:
                            errorPositions[5] = tokenPosition;
                            break;
                    }
                    if (marker != null) {
                        field.add(new GlyphAtom(resolveGlyph(marker.image, font)));
                    }
                    // The body is one atom when the next token can start an element; otherwise it
                    // must be kind 38, and any other kind is reported as an error.
                    if (lookaheadTerm(1)) {
                        parseAtom(field);
                    } else {
                        literals:
                        switch ((kind == -1) ? readNextKind() : kind) {
                            case 38:
                                // Consumes kind-38 tokens in a row; the run ends at the first
                                // other kind and may then be followed by one script and one
                                // delimited part.
                                while (true) {
                                    parseLiteral(field);
                                    switch ((kind == -1) ? readNextKind() : kind) {
                                        case 38:
                                            continue;
                                        default:
                                            errorPositions[6] = tokenPosition;
                                            switch ((kind == -1) ? readNextKind() : kind) {
                                                case 4:
                                                case 6:
                                                case 8:
                                                    switch ((kind == -1) ? readNextKind() : kind) {
                                                        case 4:
                                                            parseSuperscript(field);
                                                            break;
                                                        case 6:
                                                            parseUnicodeSuperscript(field);
                                                            break;
                                                        case 8:
                                                            parseSubscript(field);
                                                            break;
                                                        default:
                                                            errorPositions[7] = tokenPosition;
                                                            expect(-1);
                                                            throw new ParseException();
                                                    }
                                                    break;
                                                default:
                                                    errorPositions[8] = tokenPosition;
                                                    break;
                                            }
                                            switch ((kind == -1) ? readNextKind() : kind) {
                                                case 10:
                                                case 12:
                                                    parseDelimited(field);
                                                    break;
                                                default:
                                                    errorPositions[9] = tokenPosition;
                                                    break;
                                            }
                                            // Leaves the literal branch; the inner loop exits only
                                            // here or by an exception, so the error case below is
                                            // never reached from it.
                                            break literals;
                                    }
                                }
                            default:
                                errorPositions[10] = tokenPosition;
                                expect(-1);
                                throw new ParseException();
                        }
                    }
                    // One final script may follow either body; with or without it the method
                    // returns, so a call never parses more than one body.
                    switch ((kind == -1) ? readNextKind() : kind) {
                        case 4:
                        case 6:
                        case 8:
                            switch ((kind == -1) ? readNextKind() : kind) {
                                case 4:
                                    parseSuperscript(field);
                                    return;
                                case 6:
                                    parseUnicodeSuperscript(field);
                                    return;
                                case 8:
                                    parseSubscript(field);
                                    return;
                                default:
                                    errorPositions[11] = tokenPosition;
                                    expect(-1);
                                    throw new ParseException();
                            }
                        default:
                            errorPositions[12] = tokenPosition;
                            break;
                    }
                    return;
            }
        }
    }

    /**
     * One kind-6 token can hold several superscript characters; each becomes one atom in the same
     * SUPERSCRIPT argument, e.g. an image of U+00B2 U+00B3 gives the digits 2 and 3. The content
     * sequence is attached to the command and the field first and filled afterwards.
     */
    final public void parseUnicodeSuperscript(AtomList field) throws ParseException {
        CommandAtom unicodeSup = null;
        Sequence content = null;
        Token unicodeToken = expect(6);
        unicodeSup = new CommandAtom(font.getCommandLayout(CommandType.SUPERSCRIPT));
        content = new Sequence();
        unicodeSup.setArgument(0, content);
        field.add(unicodeSup);
        for (int i = 0; i < unicodeToken.image.length(); ++i) {
            char unicodeChar = unicodeToken.image.charAt(i);
            content.add(superscriptAtom(font, unicodeChar));
        }
    }

    /**
     * The argument is parsed by parseLimits and finished before it is attached, so the command
     * enters field with its content complete.
     */
    final public void parseSuperscript(AtomList field) throws ParseException {
        expect(4);
        final CommandAtom sup = new CommandAtom(font.getCommandLayout(CommandType.SUPERSCRIPT));
        final Sequence supArg = new Sequence();
        parseLimits(supArg);
        supArg.finish();
        sup.setArgument(0, supArg);
        field.add(sup);
    }

    final public void parseFraction(AtomList field) throws ParseException {
        expect(9);
        CommandAtom fraction = new CommandAtom(font.getCommandLayout(CommandType.FRAC));
        Sequence numerator = new Sequence();

        // moveIntoCommand works from the cursor, so the cursor is first put at the end of field,
        // where the fraction is added at the end of this method.
        cursor.setSequence((Sequence) field);
        cursor.setPosition(field.size());

        fraction.setArgument(0, numerator);
        CursorActions.moveIntoCommand(cursor, fraction);
        // Only the denominator is parsed here, with parseLimits; the numerator is created empty
        // and this method adds nothing to it.
        Sequence denominator = new Sequence();
        parseLimits(denominator);
        denominator.finish();
        fraction.setArgument(1, denominator);

        // a trailing invisible plus is taken over by the fraction
        Atom atom = field.get(field.size() - 1);
        // The last atom's text is compared with U+2064, the Unicode invisible plus; on a match the
        // atom is removed, the cursor follows the shorter field, and the fraction stores the flag
        // in its place.
        if (atom != null && atom.toString().equals("\u2064")) {
            field.remove(field.size() - 1);
            cursor.setPosition(field.size());
            fraction.setInvisiblePlus(true);
        }
        field.add(fraction);
    }

    /**
     * Consumes the kind-16 token without parsing any content; it only places the cursor inside a
     * RECURRING_DECIMAL argument.
     */
    final public void parseRecurringDecimal(AtomList field) throws ParseException {
        expect(16);
        final Sequence recurringDecimalArg = new Sequence();
        cursor.setSequence((Sequence) field);
        cursor.setPosition(field.size());
        // size > 1 keeps the index at least 0; e.g. field [RD, 3] has size 2, so index 0 is
        // checked and, being a recurring decimal, is reused with nothing added. Otherwise a new
        // command with an empty argument is appended.
        if (field.size() > 1
                && field.get(field.size() - 2).isType(CommandType.RECURRING_DECIMAL)) {
            final CommandAtom recurringDecimal = (CommandAtom) field.get(field.size() - 2);
            CursorActions.moveIntoSequence(cursor, recurringDecimal.getArgument(0));
        } else {
            final CommandAtom recurringDecimal = new CommandAtom(
                    font.getCommandLayout(CommandType.RECURRING_DECIMAL));
            recurringDecimal.setArgument(0, recurringDecimalArg);
            CursorActions.moveIntoSequence(cursor, recurringDecimal.getArgument(0));
            field.add(recurringDecimal);
        }
    }

    final public void parseSubscript(AtomList field) throws ParseException {
        expect(8);
        CommandAtom subScript = new CommandAtom(font.getCommandLayout(CommandType.SUBSCRIPT));
        Sequence subArg = new Sequence();

        // A kind-14 token opens a whole term that must close with kind 15; otherwise the subscript
        // is exactly one symbol of kind 35, 37 or 38.
        switch ((kind == -1) ? readNextKind() : kind) {
            case 14:
                expect(14);
                parseTerm(subArg);
                expect(15);
                break;
            case 35:
            case 37:
            case 38:
                parseSymbol(subArg);
                break;
            default:
                errorPositions[13] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
        subScript.setArgument(0, subArg);
        field.add(subScript);
    }

    /**
     * Input order is degree, kind 34, radicand, kind 11, but argument 0 receives the radicand and
     * argument 1 the degree. Both parts use parseSequence, so each stops at the next kind-34 or
     * closing token.
     */
    final public void parseNthRoot(AtomList field) throws ParseException {
        expect(24);
        CommandAtom root = new CommandAtom(font.getCommandLayout(CommandType.NROOT));
        Sequence degreeArg = new Sequence();
        parseSequence(degreeArg);
        expect(34);
        Sequence rootArg = new Sequence();
        parseSequence(rootArg);
        root.setArgument(1, degreeArg);
        root.setArgument(0, rootArg);
        // The root enters field before the closing kind 11 is checked, so a failed close leaves it
        // in field when the ParseException propagates.
        field.add(root);
        expect(11);
    }

    /**
     * The operator token's image picks the command type through CommandType.fromName; the lower
     * argument, a kind-34 token and the upper argument follow between kinds 10 and 11.
     */
    final public void parseBigOperator(AtomList field) throws ParseException {
        final Token operator;
        switch ((kind == -1) ? readNextKind() : kind) {
            case 27:
                operator = expect(27);
                break;
            case 28:
                operator = expect(28);
                break;
            case 29:
                operator = expect(29);
                break;
            default:
                errorPositions[14] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
        expect(10);
        // Here too the command is added before expect(11), so it stays in field if the close
        // fails.
        CommandAtom bigop = new CommandAtom(font.getCommandLayout(CommandType.fromName(operator.image)));
        Sequence subArg = new Sequence();
        parseSequence(subArg);
        expect(34);
        Sequence superArg = new Sequence();
        parseSequence(superArg);
        bigop.setArgument(0, subArg);
        bigop.setArgument(1, superArg);
        field.add(bigop);
        expect(11);
    }

    /**
     * Same shape as parseBigOperator with three parseSequence arguments split by two kind-34
     * tokens and stored in input order as arguments 0, 1 and 2.
     */
    final public void parseThreeArgOperator(AtomList field) throws ParseException {
        final Token operator;
        switch ((kind == -1) ? readNextKind() : kind) {
            case 32:
                operator = expect(32);
                break;
            case 33:
                operator = expect(33);
                break;
            default:
                errorPositions[15] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
        expect(10);
        CommandAtom op = new CommandAtom(font.getCommandLayout(CommandType.fromName(operator.image)));
        Sequence argA = new Sequence();
        parseSequence(argA);
        expect(34);
        Sequence argB = new Sequence();
        parseSequence(argB);
        expect(34);
        Sequence argC = new Sequence();
        parseSequence(argC);
        op.setArgument(0, argA);
        op.setArgument(1, argB);
        op.setArgument(2, argC);
        field.add(op);
        expect(11);
    }

    final public void parseFunction(AtomList field) throws ParseException {
        Token name;
        switch ((kind == -1) ? readNextKind() : kind) {
            case 22:
                name = expect(22);
                break;
            case 23:
                name = expect(23);
                break;
            case 26:
                name = expect(26);
                break;
            case 30:
                name = expect(30);
                break;
            case 31:
                name = expect(31);
                break;
            default:
                errorPositions[16] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
        // The command name is the token image without its last character, e.g. an image of four
        // characters gives its first three; the square-root sign U+221A is renamed to sqrt before
        // the lookup.
        String fname = name.image.substring(0, name.image.length() - 1);
        if (fname.equals("\u221a")) {
            fname = "sqrt";
        }
        CommandAtom function = new CommandAtom(font.getCommandLayout(CommandType.fromName(fname)));
        Sequence arg = new Sequence();
        // The argument is a whole term, so kind-34 tokens inside it are kept as glyphs; the call
        // must end with kind 11.
        parseTerm(arg);
        function.setArgument(0, arg);
        field.add(function);
        expect(11);
    }

    final public void parseLog(AtomList field) throws ParseException {
        expect(25);
        CommandAtom log = new CommandAtom(font.getCommandLayout(CommandType.LOG));
        Sequence arg = new Sequence();
        Sequence base = new Sequence();

        // The first sequence is parsed before any argument is set; with no kind 34 after it,
        // argument 0 is the empty sequence and argument 1 the parsed one.
        parseSequence(arg);
        log.setArgument(0, base);
        log.setArgument(1, arg);

        switch ((kind == -1) ? readNextKind() : kind) {
            case 34:
                expect(34);
                parseSequence(base);
                // With a kind-34 token, a second sequence is parsed and both arguments are set
                // again, so argument 0 holds the first sequence and argument 1 the second.
                log.setArgument(0, arg);
                log.setArgument(1, base);
                break;
            default:
                errorPositions[17] = tokenPosition;
        }
        expect(11);
        // Unlike the other commands, log enters field only after kind 11 is consumed, so a failed
        // close adds nothing.
        field.add(log);
    }

    final public void parseDelimited(AtomList field) throws ParseException {
        Token left;
        switch ((kind == -1) ? readNextKind() : kind) {
            case 10:
                left = expect(10);
                break;
            case 12:
                left = expect(12);
                break;
            default:
                errorPositions[18] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
        // write left delimiter now; store positions
        cursor.setSequence((Sequence) field);
        cursor.setPosition(field.size());
        // Only the first character of the opener image is passed to the inserter, and the term is
        // parsed into whichever sequence the cursor is in after insert.
        delimiterInserter.insert(cursor, left.image.charAt(0));
        Sequence delimited = cursor.getSequence();
        delimited.markStart();
        parseTerm(delimited);
        // The closer is consumed without adding anything here; kinds 11 and 13 are both accepted
        // after either opener.
        switch ((kind == -1) ? readNextKind() : kind) {
            case 11:
                expect(11);
                break;
            case 13:
                expect(13);
                break;
            default:
                errorPositions[19] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
    }

    final public void parseFloorCeil(AtomList field) throws ParseException {
        Token left;
        switch ((kind == -1) ? readNextKind() : kind) {
            case 17:
                left = expect(17);
                break;
            case 19:
                left = expect(19);
                break;
            default:
                errorPositions[20] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
        // Kind 17 makes a CEIL group and kind 19 a FLOOR group; either closer kind, 18 or 20, is
        // accepted.
        CommandType type = 17 == left.kind ? CommandType.CEIL : CommandType.FLOOR;
        // The group enters field before its content is parsed, and its single sequence is added
        // once parseSequence returns.
        GroupAtom group = new GroupAtom(font.getDelimiterLayout(type), 0);
        field.add(group);

        Sequence content = new Sequence();
        parseSequence(content);
        group.addSequence(content);

        switch ((kind == -1) ? readNextKind() : kind) {
            case 18:
                expect(18);
                break;
            case 20:
                expect(20);
                break;
            default:
                errorPositions[21] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
    }

    /**
     * Kind-36 tokens open and close the value; depth rises on entry, and pipes falls by one at
     * each of the two tokens, so the content sees depth 1 and pipes one lower. On a ParseException
     * the counters are not restored; parse sets both again at the start of each run.
     */
    final public void parseAbs(AtomList field) throws ParseException {
        expect(36);
        ++depth;
        --pipes;
        CommandAtom abs = new CommandAtom(font.getCommandLayout(CommandType.ABS));
        Sequence absArg = new Sequence();
        parseSequence(absArg);
        abs.setArgument(0, absArg);
        field.add(abs);
        expect(36);
        --depth;
        --pipes;
    }

    final public void parseGroup(AtomList field) throws ParseException {
        Sequence sequence = null;
        GroupAtom delim = null;
        Sequence delimitedSequence = null;
        // throw away the curly
        expect(14);
        sequence = new Sequence();
        // Make the group
        delim = new GroupAtom(font.getDelimiterLayout(CommandType.CURLY), 0);
        field.add(delim);
        parseSequence(sequence);
        delim.addSequence(sequence);
        delimitedSequence = new Sequence();
        loop:
        while (true) {
            // The first sequence is always parsed; each further part needs lookaheadSequence to
            // confirm a kind-34 token comes next before the separator is consumed. Example: kinds
            // 14, x, 34, y, 15 give a group with two sequences.
            if (!lookaheadSequence(Integer.MAX_VALUE)) {
                break loop;
            }
            expect(34);
            parseSequence(delimitedSequence);
            delim.addSequence(delimitedSequence);
            // A fresh sequence is made after each part so no sequence is shared between group
            // parts.
            delimitedSequence = new Sequence();
        }
        expect(15);
        // After all elements have been added to the group, apply the delimiters
        delim.applyDelimiters(font);

    }

    final public void parseText(AtomList field) throws ParseException {
        Sequence textSequence = null;
        GroupAtom styledText = null;
        Token tok;
        expect(21);
        textSequence = new Sequence();
        styledText = new GroupAtom(font.getDelimiterLayout(CommandType.APOSTROPHES), 0);
        styledText.addSequence(textSequence);
        field.add(styledText);

        // The group and its one sequence are added before any text is read; each kind-40 token
        // becomes one glyph, and the first other kind ends the loop and must be kind 39.
        boolean literal = true;
        while (literal) {
            switch ((kind == -1) ? readNextKind() : kind) {
                case 40:
                    tok = expect(40);
                    textSequence.add(new GlyphAtom(font.getGlyph(tok.image)));
                    break;
                default:
                    errorPositions[22] = tokenPosition;
                    literal = false;
                    break;
            }
        }
        expect(39);
    }

    /**
     * Consumes one token of kind 35, 37 or 38 and adds its glyph through resolveGlyph.
     */
    final public void parseSymbol(AtomList field) throws ParseException {
        Token t = null;
        switch ((kind == -1) ? readNextKind() : kind) {
            case 35:
                t = expect(35);
                break;
            case 37:
                t = expect(37);
                break;
            case 38:
                t = expect(38);
                break;
            default:
                errorPositions[23] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
        field.addGlyph(resolveGlyph(t.image, font));
    }

    /**
     * Like parseSymbol but also accepts kind 34, matching the wider operand set that parseTerm
     * tests for.
     */
    final public void parseOperand(AtomList field) throws ParseException {
        Token t = null;
        switch ((kind == -1) ? readNextKind() : kind) {
            case 34:
                t = expect(34);
                break;
            case 35:
                t = expect(35);
                break;
            case 37:
                t = expect(37);
                break;
            case 38:
                t = expect(38);
                break;
            default:
                errorPositions[24] = tokenPosition;
                expect(-1);
                throw new ParseException();
        }
        field.addGlyph(resolveGlyph(t.image, font));
    }

    /**
     * Callers check that the next kind is 38 first; expect still throws a ParseException if it is
     * not.
     */
    final public void parseLiteral(AtomList field) throws ParseException {
        field.addGlyph(resolveGlyph(expect(38).image, font));
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////// lookaheads
    // ///////////////////////////////////////////////////////////////////////////

    private boolean lookaheadExpression(int limit) {
        // Each lookahead method follows this pattern: the scan starts at the current token with a
        // budget of limit new tokens, the match method returns true on failure so its result is
        // negated, an early LookaheadSuccess counts as a match, and finally the attempt is cached
        // in its slot (0 here) for error reporting. With limit 1 only the next token's kind
        // decides.
        scanLimit = limit;
        scanStart = scanToken = token;
        try {
            return !matchElementSequence();
        } catch (LookaheadSuccess ls) {
            return true;
        } finally {
            cacheLookahead(0, limit);
        }
    }

    private boolean lookaheadAtom(int limit) {
        // Slot 1; tests whether the next tokens can start an element, which parseSequence sends to
        // parseAtom.
        scanLimit = limit;
        scanStart = scanToken = token;
        try {
            return !matchElements();
        } catch (LookaheadSuccess ls) {
            return true;
        } finally {
            cacheLookahead(1, limit);
        }
    }

    private boolean lookaheadAbs(int limit) {
        // Slot 2; with Integer.MAX_VALUE the scan still covers only the single kind-36 token that
        // matchAbs checks.
        scanLimit = limit;
        scanStart = scanToken = token;
        try {
            return !matchAbs();
        } catch (LookaheadSuccess ls) {
            return true;
        } finally {
            cacheLookahead(2, limit);
        }
    }

    private boolean lookaheadOperand(int limit) {
        // Slot 3; tests for an element or one operand token, the loop condition of parseTerm.
        scanLimit = limit;
        scanStart = scanToken = token;
        try {
            return !matchOperand();
        } catch (LookaheadSuccess ls) {
            return true;
        } finally {
            cacheLookahead(3, limit);
        }
    }

    private boolean lookaheadScript(int limit) {
        // Slot 4; the element-only test parseTerm uses to choose parseAtom over a single glyph.
        scanLimit = limit;
        scanStart = scanToken = token;
        try {
            return !matchOperandElement();
        } catch (LookaheadSuccess ls) {
            return true;
        } finally {
            cacheLookahead(4, limit);
        }
    }

    private boolean lookaheadTerm(int limit) {
        // Slot 5; used by parseLimits to choose between one atom and a literal run.
        scanLimit = limit;
        scanStart = scanToken = token;
        try {
            return !matchExpressionBody();
        } catch (LookaheadSuccess ls) {
            return true;
        } finally {
            cacheLookahead(5, limit);
        }
    }

    private boolean lookaheadSequence(int limit) {
        // Slot 6; used by parseGroup with no limit to decide whether another kind-34 part follows.
        scanLimit = limit;
        scanStart = scanToken = token;
        try {
            return !matchArgument();
        } catch (LookaheadSuccess ls) {
            return true;
        } finally {
            cacheLookahead(6, limit);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////////// match functions: might throw lookaheadSuccess
    // ///////////////////////////////////////////////////////////////////////////

    private boolean matchSubscriptPart() {

        // Match methods return true when the scan fails and false when it matches, and scanKind
        // uses the same convention; thin wrappers like this one forward to the rule they name.
        if (matchSubscript()) {
            return true;
        }
        return false;
    }

    private boolean matchUnicodeScript() {

        if (matchUnicodeScriptToken()) {
            return true;
        }
        return false;
    }

    private boolean matchFloorCeil() {
        Token xsp;
        // Requires kind 19 or 17 and then, at the very next token, kind 20 or 18; after a failed
        // alternative scanToken is reset to xsp so the next one rescans the same token.
        xsp = scanToken;
        if (scanKind(19)) {
            scanToken = xsp;
            if (scanKind(17)) {
                return true;
            }
        }
        xsp = scanToken;
        if (scanKind(20)) {
            scanToken = xsp;
            if (scanKind(18)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchSymbol() {

        if (matchSymbolToken()) {
            return true;
        }
        return false;
    }

    private boolean matchSuperscript() {

        if (matchSuperscriptToken()) {
            return true;
        }
        return false;
    }

    private boolean matchElement() {
        Token xsp;
        // Tries each alternative from xsp in turn, resetting scanToken after every failure, and
        // returns true only when all of them fail.
        xsp = scanToken;
        if (matchSuperscript()) {
            scanToken = xsp;
            if (matchUnicodeScript()) {
                scanToken = xsp;
                if (matchSubscriptPart()) {
                    scanToken = xsp;
                    if (matchFraction()) {
                        scanToken = xsp;
                        if (matchRecurringCall()) {
                            scanToken = xsp;
                            if (matchNthRoot()) {
                                scanToken = xsp;
                                if (matchLogCall()) {
                                    scanToken = xsp;
                                    if (matchLimits()) {
                                        scanToken = xsp;
                                        if (matchThreeArgOperator()) {
                                            scanToken = xsp;
                                            if (matchFunctionCall()) {
                                                scanToken = xsp;
                                                // The abs alternative is gated by isAtGroupEnd,
                                                // which reads the parser's consumed token and depth
                                                // rather than the scan position; when it is false
                                                // the alternative fails without scanning.
                                                lookaheadActive = true;
                                                lookaheadResult = isAtGroupEnd();
                                                lookaheadActive = false;
                                                if (!lookaheadResult || matchAbsPair()) {
                                                    scanToken = xsp;
                                                    if (matchDelimiters()) {
                                                        scanToken = xsp;
                                                        if (matchFloorCeilGroup()) {
                                                            scanToken = xsp;
                                                            if (matchBraces()) {
                                                                scanToken = xsp;
                                                                if (matchTextLiteral()) {
                                                                    return true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean matchElementSequence() {
        Token xsp;
        // An element first, otherwise a single symbol of kind 38, 37 or 35.
        xsp = scanToken;
        if (matchElements()) {
            scanToken = xsp;
            if (matchSymbol()) {
                return true;
            }
        }
        return false;
    }

    private boolean matchElements() {

        if (matchElement()) {
            return true;
        }
        return false;
    }

    private boolean matchLimitOrDelimiter() {
        Token xsp;
        // One operator of kind 27, 29 or 28, then kinds 10, 34 and 11 in a row; the first block
        // fails only when all three operator kinds fail.
        xsp = scanToken;
        if (scanKind(27)) {
            scanToken = xsp;
            if (scanKind(29)) {
                scanToken = xsp;
                if (scanKind(28)) {
                    return true;
                }
            }
        }
        if (scanKind(10)) {
            return true;
        }
        if (scanKind(34)) {
            return true;
        }
        if (scanKind(11)) {
            return true;
        }
        return false;
    }

    private boolean matchSymbolOperand() {
        Token xsp;
        // One token of kind 38, 37, 35 or 34.
        xsp = scanToken;
        if (scanKind(38)) {
            scanToken = xsp;
            if (scanKind(37)) {
                scanToken = xsp;
                if (scanKind(35)) {
                    scanToken = xsp;
                    if (scanKind(34)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean matchSuperscriptToken() {

        if (scanKind(4)) {
            return true;
        }
        return false;
    }

    private boolean matchUntilEnd() {
        Token xsp;
        // Zero or more element sequences: after the first failure scanToken goes back to where
        // that attempt began and the method reports success, unless the scan limit ends it earlier
        // with LookaheadSuccess.
        while (true) {
            xsp = scanToken;
            if (matchElementSequence()) {
                scanToken = xsp;
                break;
            }
        }
        return false;
    }

    private boolean matchSymbolToken() {
        Token xsp;
        // One token of kind 38, 37 or 35; unlike matchSymbolOperand, kind 34 is not included.
        xsp = scanToken;
        if (scanKind(38)) {
            scanToken = xsp;
            if (scanKind(37)) {
                scanToken = xsp;
                if (scanKind(35)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchDelimitedGroup() {
        Token xsp;
        // Opener kind 10 or 12, any run of operands, then closer kind 11 or 13.
        xsp = scanToken;
        if (scanKind(10)) {
            scanToken = xsp;
            if (scanKind(12)) {
                return true;
            }
        }
        if (matchOperands()) {
            return true;
        }
        xsp = scanToken;
        if (scanKind(11)) {
            scanToken = xsp;
            if (scanKind(13)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchUnicodeScriptToken() {

        if (scanKind(6)) {
            return true;
        }
        return false;
    }

    private boolean matchNthRootParts() {

        // Kinds 24, 34 and 11 directly in sequence.
        if (scanKind(24)) {
            return true;
        }
        if (scanKind(34)) {
            return true;
        }
        if (scanKind(11)) {
            return true;
        }
        return false;
    }

    private boolean matchTextChar() {

        if (scanKind(40)) {
            return true;
        }
        return false;
    }

    private boolean matchSubscriptSymbol() {

        if (matchSymbolToken()) {
            return true;
        }
        return false;
    }

    private boolean matchExpressionBody() {

        if (matchElement()) {
            return true;
        }
        return false;
    }

    private boolean matchBracedOperands() {

        // Kind 14, any run of operands, then kind 15.
        if (scanKind(14)) {
            return true;
        }
        if (matchOperands()) {
            return true;
        }
        if (scanKind(15)) {
            return true;
        }
        return false;
    }

    private boolean matchTextSequence() {
        Token xsp;
        // Kind 21, any number of kind-40 tokens, then kind 39.
        if (scanKind(21)) {
            return true;
        }
        while (true) {
            xsp = scanToken;
            if (matchTextChar()) {
                scanToken = xsp;
                break;
            }
        }
        if (scanKind(39)) {
            return true;
        }
        return false;
    }

    private boolean matchArgSeparator() {

        if (scanKind(34)) {
            return true;
        }
        return false;
    }

    private boolean matchSubscript() {
        Token xsp;
        // Kind 8, then either a braced run of operands or one symbol token.
        if (scanKind(8)) {
            return true;
        }
        xsp = scanToken;
        if (matchBracedOperands()) {
            scanToken = xsp;
            if (matchSubscriptSymbol()) {
                return true;
            }
        }
        return false;
    }

    private boolean matchLogArguments() {
        Token xsp;
        if (scanKind(25)) {
            return true;
        }
        xsp = scanToken;
        // The kind-34 separator is optional: when it fails only scanToken is rewound, and kind 11
        // must come next.
        if (matchArgSeparator()) {
            scanToken = xsp;
        }
        if (scanKind(11)) {
            return true;
        }
        return false;
    }

    private boolean matchArgument() {

        // Kind 34 followed by any number of element sequences; with no limit it succeeds whenever
        // kind 34 comes next.
        if (scanKind(34)) {
            return true;
        }
        if (matchUntilEnd()) {
            return true;
        }
        return false;
    }

    private boolean matchOperandSymbol() {

        if (matchSymbolOperand()) {
            return true;
        }
        return false;
    }

    private boolean matchOperand() {
        Token xsp;
        // An element, or else one symbol token, kind 34 included.
        xsp = scanToken;
        if (matchOperandElement()) {
            scanToken = xsp;
            if (matchOperandSymbol()) {
                return true;
            }
        }
        return false;
    }

    private boolean matchOperandElement() {

        if (matchElement()) {
            return true;
        }
        return false;
    }

    private boolean matchRecurringToken() {

        if (scanKind(16)) {
            return true;
        }
        return false;
    }

    private boolean matchFunctionName() {
        Token xsp;
        // One of kinds 26, 31, 30, 22 or 23, then kind 11 straight after.
        xsp = scanToken;
        if (scanKind(26)) {
            scanToken = xsp;
            if (scanKind(31)) {
                scanToken = xsp;
                if (scanKind(30)) {
                    scanToken = xsp;
                    if (scanKind(22)) {
                        scanToken = xsp;
                        if (scanKind(23)) {
                            return true;
                        }
                    }
                }
            }
        }
        if (scanKind(11)) {
            return true;
        }
        return false;
    }

    private boolean matchOperands() {
        Token xsp;
        // Zero or more operands; it ends at the first failure with scanToken rewound and always
        // reports success.
        while (true) {
            xsp = scanToken;
            if (matchOperand()) {
                scanToken = xsp;
                break;
            }
        }
        return false;
    }

    private boolean matchBracedArgs() {
        Token xsp;
        // Kind 14, any element sequences, any number of kind-34 arguments, then kind 15.
        if (scanKind(14)) {
            return true;
        }
        if (matchUntilEnd()) {
            return true;
        }
        while (true) {
            xsp = scanToken;
            if (matchArgument()) {
                scanToken = xsp;
                break;
            }
        }
        if (scanKind(15)) {
            return true;
        }
        return false;
    }

    private boolean matchAbs() {

        // One kind-36 token.
        if (scanKind(36)) {
            return true;
        }
        return false;
    }

    private boolean matchTextLiteral() {

        if (matchTextSequence()) {
            return true;
        }
        return false;
    }

    private boolean matchBraces() {

        if (matchBracedArgs()) {
            return true;
        }
        return false;
    }

    private boolean matchFloorCeilGroup() {

        if (matchFloorCeil()) {
            return true;
        }
        return false;
    }

    private boolean matchDelimiters() {

        if (matchDelimitedGroup()) {
            return true;
        }
        return false;
    }

    private boolean matchAbsPair() {

        if (matchAbsMarkers()) {
            return true;
        }
        return false;
    }

    private boolean matchFunctionCall() {

        if (matchFunctionName()) {
            return true;
        }
        return false;
    }

    private boolean matchThreeArgOperator() {

        if (matchThreeArgCommand()) {
            return true;
        }
        return false;
    }

    private boolean matchThreeArgCommand() {
        Token xsp;
        xsp = scanToken;
        // Kind 32 or 33, then kinds 10, 34, 34 and 11 in a row.
        if (scanKind(32)) {
            scanToken = xsp;
            if (scanKind(33)) {
                return true;
            }
        }
        if (scanKind(10)) {
            return true;
        }
        if (scanKind(34)) {
            return true;
        }
        if (scanKind(34)) {
            return true;
        }
        if (scanKind(11)) {
            return true;
        }
        return false;
    }

    private boolean matchLimits() {

        if (matchLimitOrDelimiter()) {
            return true;
        }
        return false;
    }

    private boolean matchAbsMarkers() {

        // Two consecutive kind-36 tokens.
        if (scanKind(36)) {
            return true;
        }
        if (scanKind(36)) {
            return true;
        }
        return false;
    }

    private boolean matchLogCall() {

        if (matchLogArguments()) {
            return true;
        }
        return false;
    }

    private boolean matchNthRoot() {

        if (matchNthRootParts()) {
            return true;
        }
        return false;
    }

    private boolean matchFracToken() {

        if (scanKind(9)) {
            return true;
        }
        return false;
    }

    private boolean matchRecurringCall() {

        if (matchRecurringToken()) {
            return true;
        }
        return false;
    }

    private boolean matchFraction() {

        if (matchFracToken()) {
            return true;
        }
        return false;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// token management
    // ///////////////////////////////////////////////////////////////////////////

    private static void initExpectedLow() {
        // Entry i pairs with errorPositions[i]; buildParseError reads these values only bit by
        // bit.
        expectedTokensLow = new int[]{0, 0xffc10350, 0x2a5400, 0x0, 0x0, 0x0, 0x0, 0x150, 0x150,
                0x1400, 0x0, 0x150, 0x150, 0x4000, 0x38000000, 0x0, 0xc4c00000, 0x0, 0x1400, 0x2800,
                0xa0000, 0x140000, 0x0, 0x0, 0x0,};
    }

    private static void initExpectedHigh() {
        // Same pairing as the low table, for token kinds 32 and up.
        expectedTokensHigh = new int[]{0x68, 0x3, 0x0, 0x6c, 0x8, 0x20, 0x40, 0x0, 0x0, 0x0,
                0x40, 0x0, 0x0, 0x68, 0x0, 0x3, 0x0, 0x4, 0x0, 0x0, 0x0, 0x0, 0x100, 0x68, 0x6c,};
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////// constructors and streams
    // //////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////
    public LatexParser(CharSource charSource) {
        // The token list starts with an empty Token as anchor; the first expect or readNextKind
        // fetches the real first token into its next link.
        charStream = new LineCharStream(charSource, 1, 1);
        lexer = new MathLexer(charStream);
        token = new Token();
        kind = -1;
        tokenPosition = 0;
        // Every slot starts at -1, which tokenPosition never equals, so no table entry is reported
        // before its choice point is reached.
        for (int i = 0; i < errorPositions.length; i++) {
            errorPositions[i] = -1;
        }
        // Each slot needs a Choice head, because cacheLookahead and replayLookahead dereference it
        // without a null check.
        for (int i = 0; i < lookaheadCache.length; ++i) {
            lookaheadCache[i] = new Choice();
        }
    }

    public void reset(CharSource charSource) {
        if (charStream == null) {
            charStream = new LineCharStream(charSource, 1, 1);
        } else {
            charStream.reInit(charSource, 1, 1);
        }
        if (lexer == null) {
            lexer = new MathLexer(charStream);
        }
        lexer.reInit(charStream);
        // A new anchor drops the old token list, so no token from the previous source is reused.
        token = new Token();
        kind = -1;
        tokenPosition = 0;
        for (int i = 0; i < errorPositions.length; i++) {
            errorPositions[i] = -1;
        }
        for (int i = 0; i < lookaheadCache.length; ++i) {
            lookaheadCache[i] = new Choice();
        }
    }

    private Token expect(int type) throws ParseException {
        Token t = token;
        // A token already fetched by a lookahead or readNextKind is reused; the lexer is asked
        // only when the list ends here.
        if (token.next != null) {
            token = token.next;
        } else {
            token = token.next = lexer.nextToken();
        }
        // The cached peek is stale once token has moved.
        kind = -1;
        if (token.kind == type) {
            tokenPosition++;
            // Clears token references only in entries whose position is behind tokenPosition;
            // replayLookahead re-runs only entries that reach beyond it.
            if (++cacheCounter > 100) {
                cacheCounter = 0;
                for (int i = 0; i < lookaheadCache.length; ++i) {
                    for (Choice cp = lookaheadCache[i]; cp != null; cp = cp.next) {
                        if (cp.position < tokenPosition) {
                            cp.token = null;
                        }
                    }
                }
            }
            return token;
        }
        // On a mismatch token moves back, so buildParseError gets the last consumed token while
        // the failed one stays linked as its next.
        token = t;
        unexpectedKind = type;
        throw buildParseError();
    }

    private boolean scanKind(int type) {
        // At the frontier (scanToken == scanStart) each step uses one unit of budget and moves the
        // frontier, fetching and linking a new token if none is cached; behind it, after a rewind
        // to xsp, steps follow the list at no cost. Example: with limit 2, rescanning the first
        // token after a failed alternative leaves scanLimit at 1.
        if (scanToken == scanStart) {
            --scanLimit;
            if (scanToken.next == null) {
                Token next = lexer.nextToken();
                scanToken.next = next;
                scanToken = next;
                scanStart = next;
            } else {
                scanToken = scanToken.next;
                scanStart = scanToken;
            }
        } else {
            scanToken = scanToken.next;
        }
        // Only during replay: the distance from token to scanToken gives this kind's place in the
        // expected sequence, e.g. the token right after token has depth 1.
        if (recordingLookahead) {
            int depth = 0;
            Token cur = token;
            while (cur != null && cur != scanToken) {
                ++depth;
                cur = cur.next;
            }
            if (cur != null) {
                recordExpansion(type, depth);
            }
        }
        // A kind mismatch is reported as true, meaning failure.
        if (scanToken.kind != type) {
            return true;
        }
        // When the lookahead budget is used up on a matching token, scanning stops early by
        // throwing the shared success instance. The lookahead methods catch it and treat it as a
        // successful match, since the token budget was fully satisfied.
        if (scanLimit == 0 && scanToken == scanStart) {
            throw lookaheadSuccess;
        }
        return false;
    }

    private int readNextKind() {
        // Peeks without consuming: fetches one token into token.next if needed and caches its kind
        // until the next expect.
        peekToken = token.next;
        if (peekToken == null) {
            token.next = lexer.nextToken();
            kind = token.next.kind;
            return kind;
        }
        kind = peekToken.kind;
        return kind;
    }

    private void recordExpansion(int type, int depth) {
        // Depths at or past the 100 slots of currentPath are not recorded.
        if (depth >= currentPath.length) {
            return;
        }
        // A kind one step deeper than the current path extends it, e.g. depths 1, 2, 3 in a row
        // build a three-kind path.
        if (depth == pathLength + 1) {
            currentPath[pathLength++] = type;
        } else if (pathLength != 0) {
            currentExpansion = new int[pathLength];
            System.arraycopy(currentPath, 0, currentExpansion, 0, pathLength);
            for (int[] ae : expansions) {
                if (ae.length == currentExpansion.length) {
                    boolean match = true;
                    for (int j = 0; j < currentExpansion.length; ++j) {
                        if (ae[j] != currentExpansion[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        expansions.add(currentExpansion);
                        break;
                    }
                }
            }
            // A nonzero depth then cuts the path to that depth and puts the new kind last, so a
            // rescan from an earlier token starts a sibling path; depth 0, as buildParseError
            // passes, only closes the path.
            if (depth != 0) {
                pathLength = depth;
                currentPath[pathLength - 1] = type;
            }
        }
    }

    public ParseException buildParseError() {
        // Starts a fresh list: the kind expect wanted, plus every kind whose table bit is set for
        // a choice point recorded at the current tokenPosition, each as a one-kind sequence.
        expansions.clear();
        boolean[] tokenSet = new boolean[tokenImage.length];
        int[][] expectedSequences;
        if (unexpectedKind >= 0) {
            tokenSet[unexpectedKind] = true;
            unexpectedKind = -1;
        }
        for (int i = 0; i < errorPositions.length; i++) {
            if (errorPositions[i] == tokenPosition) {
                // Bit j of a low entry marks kind j and bit j of a high entry marks kind 32 + j,
                // e.g. bit 0 of a high entry marks kind 32.
                for (int j = 0; j < 32; j++) {
                    if ((expectedTokensLow[i] & (1 << j)) != 0) {
                        tokenSet[j] = true;
                    }
                    if ((expectedTokensHigh[i] & (1 << j)) != 0) {
                        tokenSet[32 + j] = true;
                    }
                }
            }
        }
        for (int i = 0; i < tokenSet.length; i++) {
            if (tokenSet[i]) {
                currentExpansion = new int[1];
                currentExpansion[0] = i;
                expansions.add(currentExpansion);
            }
        }
        // The replay adds longer sequences from lookaheads that had scanned past the error point,
        // and recordExpansion(0, 0) closes the last path they left open.
        pathLength = 0;
        replayLookahead();
        recordExpansion(0, 0);
        expectedSequences = new int[expansions.size()][];
        for (int i = 0; i < expansions.size(); i++) {
            expectedSequences[i] = expansions.get(i);
        }
        // The lexer's current state name is included only when a lexer exists.
        return new ParseException(token, expectedSequences, tokenImage,
                lexer == null ? null : MathLexer.lexStateNames[lexer.curLexState]);
    }

    private void replayLookahead() {
        // scanKind records what it visits only while this flag is on; it is cleared again after
        // all slots are replayed.
        recordingLookahead = true;
        for (int i = 0; i < lookaheadCache.length; i++) {
            // The catch wraps the whole chain walk, so an early success ends the replay of that
            // slot's remaining entries.
            try {
                Choice p = lookaheadCache[i];
                do {
                    // Only attempts that reached beyond the current position are re-run, from
                    // their saved start token with their saved budget, in that slot's match
                    // method.
                    if (p.position > tokenPosition) {
                        scanLimit = p.scanLength;
                        scanStart = scanToken = p.token;
                        switch (i) {
                            case 0:
                                matchElementSequence();
                                break;
                            case 1:
                                matchElements();
                                break;
                            case 2:
                                matchAbs();
                                break;
                            case 3:
                                matchOperand();
                                break;
                            case 4:
                                matchOperandElement();
                                break;
                            case 5:
                                matchExpressionBody();
                                break;
                            case 6:
                                matchArgument();
                                break;
                        }
                    }
                    p = p.next;
                } while (p != null);
            } catch (LookaheadSuccess ls) {
            }
        }
        recordingLookahead = false;
    }

    private void cacheLookahead(int lookahead, int scanLength) {
        // Reuses the first entry whose position is not ahead of tokenPosition, or appends a new
        // one at the end of the chain.
        Choice p = lookaheadCache[lookahead];
        while (true) {
            if (p.position <= tokenPosition) {
                break;
            }
            if (p.next == null) {
                p = p.next = new Choice();
                break;
            }
            p = p.next;
        }
        // scanLength - scanLimit is the number of frontier tokens the scan took, e.g.
        // tokenPosition 5 and a limit-1 scan that read one token give 5 + 1 - 0 = 6. With
        // Integer.MAX_VALUE the subtraction stays in range, since scanLimit only falls from that
        // value.
        p.position = tokenPosition + scanLength - scanLimit;
        p.token = token;
        p.scanLength = scanLength;
    }

    /**
     * One cached lookahead attempt: its start token, its budget, the position it reached, and the
     * next attempt in the same slot.
     */
    static final class Choice {

        int position, scanLength;
        Token token;
        Choice next;
    }

    /**
     * Returning this from fillInStackTrace skips the stack capture that the Throwable constructor
     * would otherwise make; the shared instance only carries control from scanKind back to the
     * lookahead methods and replayLookahead.
     */
    private static final class LookaheadSuccess extends RuntimeException {

        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }
}
