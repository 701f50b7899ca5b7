/*
 * Checks the parser end to end: each test parses typed input with a default font and compares the
 * formula's text form, where commands print as name(arguments) and groups keep their delimiters.
 * Tests also cover error messages, long input and reuse of one parser after a failure.
 */
package com.drasalio.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drasalio.font.Font;

import org.junit.Test;

public class LatexParserTest {

    private static String tree(String input) throws ParseException {
        return new LatexParser(new Font()).parse(input).toString();
    }

    @Test
    public void symbolsOperatorsSpacesAndCommas() throws ParseException {
        assertEquals("a+b=c", tree("a+b=c"));
        assertEquals("2x y,π", tree("2x y,π"));
    }

    @Test
    public void powers() throws ParseException {
        assertEquals("x^(a+b)", tree("x^(a+b)"));
        assertEquals("x^(-1)", tree("x⁻¹"));
    }

    @Test
    public void subscripts() throws ParseException {
        assertEquals("a_(12)", tree("a_{12}"));
    }

    @Test
    public void fractionsAndMixedNumbers() throws ParseException {
        assertEquals("x+frac(1,y+2)", tree("x+1/(y+2)"));
        assertEquals("1\u2064frac(3,4)", tree("1\u20643/4"));
    }

    @Test
    public void recurringDecimals() throws ParseException {
        assertEquals("1.recurringDecimal(23)", tree("1.2\u03053\u0305"));
    }

    @Test
    public void rootsAndFunctions() throws ParseException {
        assertEquals("sqrt(x)", tree("√(x)"));
        // The typed order is index then radicand, but the tree keeps the radicand in slot 0, so
        // nroot(3,x) prints as nroot(x,3).
        assertEquals("nroot(x,3)", tree("nroot(3,x)"));
    }

    @Test
    public void logarithms() throws ParseException {
        // With no base given, the base slot prints empty, giving log(,x).
        assertEquals("log(,x)", tree("log(x)"));
        assertEquals("log(2,x)", tree("log(2,x)"));
    }

    @Test
    public void bigOperatorsAndThreeArgumentCommands() throws ParseException {
        assertEquals("$sumeq(i=1,n)", tree("$sumeq(i=1,n)"));
        assertEquals("$atomicpost(a,b,c)", tree("$atomicpost(a,b,c)"));
    }

    @Test
    public void bracketsAndGroups() throws ParseException {
        assertEquals("[a,b]", tree("[a,b]"));
        assertEquals("{1,2,3}", tree("{1,2,3}"));
        assertEquals("⌊x⌋", tree("⌊x⌋"));
    }

    @Test
    public void absoluteValueBars() throws ParseException {
        assertEquals("abs(abs(x)-1)", tree("||x|-1|"));
        assertEquals("abs(x)", tree("|x"));
    }

    @Test
    public void quotedText() throws ParseException {
        assertEquals("\"ab c\"", tree("\"ab c\""));
    }

    @Test
    public void malformedInputNamesTokenPositionAndExpected() {
        try {
            tree("(a");
            fail();
        } catch (ParseException e) {
            // Input (a ends after column 2, so end of input is reported one column past it, at 3,
            // with either closing bracket expected.
            assertEquals("Encountered <EOF> at line 1, column 3. Was expecting one of: \")\" \"]\".",
                    e.getMessage());
        }
    }

    @Test
    public void numeratorStopsAtOperatorSpaceOrStart() throws ParseException {
        // The numerator runs back to the nearest operator glyph or space: after + it is 1, after a
        // space it is x, and with neither it is all of x^2.
        assertEquals("x+frac(1,2)", tree("x+1/2"));
        assertEquals("2 frac(x,3)", tree("2 x/3"));
        assertEquals("frac(x^(2),3)", tree("x^2/3"));
    }

    @Test
    public void finishDropsOneRoundPairOnly() throws ParseException {
        // Sequence.finish unwraps a field that is exactly one round-bracket group, so (a+b) loses
        // its brackets, ((a)) keeps one pair and [a] keeps its square ones.
        assertEquals("frac(a+b,c)", tree("(a+b)/c"));
        assertEquals("x^((a))", tree("x^((a))"));
        assertEquals("x^([a])", tree("x^[a]"));
    }

    @Test
    public void unfinishedKeywordsFallBackToCharacters() throws ParseException {
        assertEquals("ab lo sq $x", tree("ab lo sq $x"));
        assertEquals("ab", tree("ab"));
    }

    @Test
    public void inputLongerThanBufferParsesWhole() throws ParseException {
        // Builds 5,501 characters of input, and each of the 500 copies must come back reordered.
        String input = "nroot(3,x)+".repeat(500) + "y";
        assertEquals("nroot(x,3)+".repeat(500) + "y", tree(input));
    }

    @Test
    public void parserReusedAfterErrorInsideBars() throws ParseException {
        // One instance parses again after an error thrown inside bars, and its next results must
        // match those of a fresh parser.
        LatexParser parser = new LatexParser(new Font());
        try {
            parser.parse("|x^|");
            fail();
        } catch (ParseException expected) {
        }
        assertEquals("abs(x)", parser.parse("|x|").toString());
        assertEquals("{1,abs(x)}", parser.parse("{1,|x|}").toString());
    }
}
