/*
 * Splits formula text into Token objects. nextToken marks a token start on the LineCharStream and,
 * in DEFAULT, calls matchSingleChar. That method accepts fixed one-char symbols, or for '$', 'a',
 * 'c', 'l' and 'n' walks a chain of per-char keyword matchers that hand over to runNfa, an
 * automaton over state lists, once the keyword stops matching. Each matcher records the best kind
 * in matchedKind and its last char's index in matchLength, and returns how many chars it read.
 * nextToken then pushes the surplus back, builds the token, and changes lexical state through
 * nextLexState, so a '"' enters IN_QUOTE and the next '"' leaves it. All matchers share
 * currentChar, matchedKind, matchLength and the runNfa stacks.
 */
package com.drasalio.parser;

import java.io.IOException;
import java.io.PrintStream;

public class MathLexer implements FormulaParser
{
  public PrintStream out = System.out;
  /**
   * Each of these four-long tables covers one 256-char block: the long at index (low byte >> 6)
   * has one bit per char, at bit (char & 63); the is* helpers choose a table by the char's high
   * byte.
   */
  static final long[] superscriptMinusMask =
  {
    0x0L, 0x800000000000000L, 0x0L, 0x0L,
  };
  static final long[] latinSuperscriptMask =
  {
    0x0L, 0x0L, 0x20c000000000000L, 0x0L,
  };
  static final long[] superscriptMask =
  {
    0x0L, 0x7f1000000000000L, 0x0L, 0x0L,
  };
  static final long[] rootSignMask =
  {
    0x4000000L, 0x0L, 0x0L, 0x0L,
  };
  static final long[] latinOperatorMask =
  {
    0x0L, 0x0L, 0x0L, 0x800000L,
  };
  static final long[] arrowOperatorMask =
  {
    0x0L, 0x0L, 0x40000L, 0x0L,
  };
  static final long[] mathOperatorMask =
  {
    0x18002000100L, 0x3080000000L, 0x800044L, 0x20L,
  };
  /**
   * Fixed image for each token kind, indexed by kind; null makes makeToken take the text from the
   * stream.
   */
  public static final String[] symbolImages =
  {
    "", null, null, null, "^", "\u207b", null, null,
    "_", "/", "(", ")", "[", 
    "]", "{", "}", "\u0305", "\u2308", 
    "\u2309", "\u230a", "\u230b", "\"", null, 
    "cbrt(", "nroot(", "log(", "abs(", "$defint", "$prodeq", "$sumeq", "$limeq(", "$vec(", "$atomicpost", 
    "$atomicpre", ",", " ", "|", null, 
    null, "\"", null, 
  };
  static final int[] stateHolder =
  { 0 };
  /**
   * 0 is DEFAULT and 1 is IN_QUOTE, matching lexStateNames.
   */
  int curLexState = 0;
  int defaultLexState = 0;
  /**
   * Next free slot in the half of stateStack that gathers states for the next char.
   */
  int stackTop;
  /**
   * Stamp of the current runNfa step, compared with stateMarks to drop duplicate states.
   */
  int generation;
  /**
   * Index, counted from the token start, of the last char of the best match so far; 0 means one
   * char.
   */
  int matchLength;
  /**
   * Kind of the best match; Integer.MAX_VALUE while nothing has matched.
   */
  int matchedKind;
  public static final String[] lexStateNames =
  {
    "DEFAULT",
    "IN_QUOTE",
  };
  /**
   * State to enter after each kind, or -1 to stay; kind 21 enters IN_QUOTE and kind 39 returns to
   * DEFAULT.
   */
  public static final int[] nextLexState =
  {
    -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, 1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1, -1, -1, -1, 0,
    -1,
  };
  /**
   * Bit n set means kind n is returned; a kind whose bit is clear is consumed and scanning goes
   * on.
   */
  static final long[] validKindMask =
  {
    0x1ffffffff71L,
  };
  static final long[] secondMask =
  {
    0xeL,
  };
  static final long[] thirdMask =
  {
    0x0L,
  };
  static final long[] fourthMask =
  {
    0x0L,
  };
  protected LineCharStream charStream;
  /**
   * For each NFA state, the generation in which markState last queued it.
   */
  private final int[] stateMarks = new int[9];

  private final int[] stateStack   = new int[18];

  private final StringBuilder defaultBuffer = new StringBuilder();
  private StringBuilder stringBuffer = defaultBuffer;
  /**
   * Char under test; each matcher reads the next char into it before it switches.
   */
  protected int currentChar;

  /**
   * Maps the number of keyword chars matched (position) and the kinds still possible to an NFA
   * start state, or -1 for none; -1 matches no case in runNfa, so that scan stops after one char
   * with no new kind.
   */
  private final int fallbackState(int position, long validKinds)
  {
    switch(position)
    {
      case 0:
        if ((validKinds & 0x20L) != 0L)
          return 1;
        return -1;
      default :
        return -1;
    }
  }
  /**
   * Falls back from the literal keyword matcher to the NFA once the keyword prefix stops matching,
   * carrying on at position + 1 chars.
   */
  private final int scanFrom(int position, long validKinds)
  { return runNfa(fallbackState(position, validKinds), position + 1); }
  /**
   * Records kind as matched with its last char at index nextState, and returns nextState + 1, the
   * number of chars read. For "log(" the chain ends in acceptToken(3, 25): matchLength 3, 4 chars
   * read.
   */
  private int acceptToken(int nextState, int kind)
  {
    matchedKind = kind;
    matchLength = nextState;
    return nextState + 1;
  }

  /**
   * Chooses by the token's first char. One-char symbols are accepted at once. Keyword starters
   * pass a bitmask of the kinds the keyword can still become (bit n for kind n), and every other
   * char goes to runNfa from state 0.
   */
  private int matchSingleChar()
  {
    switch (currentChar)
    {
      case 32:
        return acceptToken(0, 35);
      case 34:
        return acceptToken(0, 21);
      case 36:
        return matchFirstLetter(0x3f8000000L);
      case 40:
        return acceptToken(0, 10);
      case 41:
        return acceptToken(0, 11);
      case 44:
        return acceptToken(0, 34);
      case 47:
        return acceptToken(0, 9);
      case 91:
        return acceptToken(0, 12);
      case 93:
        return acceptToken(0, 13);
      case 94:
        return acceptToken(0, 4);
      case 95:
        return acceptToken(0, 8);
      case 97:
        return matchFirstLetter(0x4000000L);
      case 99:
        return matchFirstLetter(0x800000L);
      case 108:
        return matchFirstLetter(0x2000000L);
      case 110:
        return matchFirstLetter(0x1000000L);
      case 123:
        return acceptToken(0, 14);
      case 124:
        return acceptToken(0, 36);
      case 125:
        return acceptToken(0, 15);
      case 773:
        return acceptToken(0, 16);
      case 8315:
        // Records kind 5 for this char alone, then lets runNfa go on from state 1, where more
        // chars can extend the match to kind 6.
        return acceptWithNext(0, 5, 1);
      case 8968:
        return acceptToken(0, 17);
      case 8969:
        return acceptToken(0, 18);
      case 8970:
        return acceptToken(0, 19);
      case 8971:
        return acceptToken(0, 20);
      default :
        return runNfa(0, 0);
    }
  }

  /**
   * Each matchNth method reads one more char and narrows the candidate kinds to those whose
   * keyword has that char at this place. An empty candidate set, or a char with no case, hands
   * over to scanFrom. At end of input it returns the count read so far and leaves matchedKind as
   * it was.
   */
  private int matchFirstLetter(long activeKinds)
  {
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(0, activeKinds); return 1; }
    switch (currentChar)
    {
      case 97:
        return matchSecondLetter(activeKinds, 0x300000000L);
      case 98:
        return matchSecondLetter(activeKinds, 0x4800000L);
      case 100:
        return matchSecondLetter(activeKinds, 0x8000000L);
      case 108:
        return matchSecondLetter(activeKinds, 0x40000000L);
      case 111:
        return matchSecondLetter(activeKinds, 0x2000000L);
      case 112:
        return matchSecondLetter(activeKinds, 0x10000000L);
      case 114:
        return matchSecondLetter(activeKinds, 0x1000000L);
      case 115:
        return matchSecondLetter(activeKinds, 0x20000000L);
      case 118:
        return matchSecondLetter(activeKinds, 0x80000000L);
      default :
        return scanFrom(0, activeKinds);
    }
  }

  private int matchSecondLetter(long activeKinds, long letterKinds)
  {
    long _partial;
    // _partial keeps only the kinds still possible after the previous char; if none remain, the
    // fallback uses the previous position.
    if ((_partial = letterKinds & (activeKinds)) == 0L)
      return scanFrom(0, activeKinds);
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(1, _partial); return 2; }
    switch (currentChar)
    {
      case 101:
        return matchThirdLetter(_partial, 0x88000000L);
      case 103:
        return matchThirdLetter(_partial, 0x2000000L);
      case 105:
        return matchThirdLetter(_partial, 0x40000000L);
      case 111:
        return matchThirdLetter(_partial, 0x1000000L);
      case 114:
        return matchThirdLetter(_partial, 0x10800000L);
      case 115:
        return matchThirdLetter(_partial, 0x4000000L);
      case 116:
        return matchThirdLetter(_partial, 0x300000000L);
      case 117:
        return matchThirdLetter(_partial, 0x20000000L);
      default :
        return scanFrom(1, _partial);
    }
  }

  private int matchThirdLetter(long activeKinds, long letterKinds)
  {
    long _partial;
    if ((_partial = letterKinds & (activeKinds)) == 0L)
      return scanFrom(1, activeKinds);
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(2, _partial); return 3; }
    switch (currentChar)
    {
      case 40:
        // A '(' ends a keyword only when its kind is still a candidate; otherwise control reaches
        // scanFrom below.
        if ((_partial & 0x2000000L) != 0L)
          return acceptToken(3, 25);
        else if ((_partial & 0x4000000L) != 0L)
          return acceptToken(3, 26);
        break;
      case 99:
        return matchFourthLetter(_partial, 0x80000000L);
      case 102:
        return matchFourthLetter(_partial, 0x8000000L);
      case 109:
        return matchFourthLetter(_partial, 0x60000000L);
      case 111:
        return matchFourthLetter(_partial, 0x311000000L);
      case 116:
        return matchFourthLetter(_partial, 0x800000L);
      default :
        break;
    }
    return scanFrom(2, _partial);
  }

  private int matchFourthLetter(long activeKinds, long letterKinds)
  {
    long _partial;
    if ((_partial = letterKinds & (activeKinds)) == 0L)
      return scanFrom(2, activeKinds);
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(3, _partial); return 4; }
    switch (currentChar)
    {
      case 40:
        if ((_partial & 0x800000L) != 0L)
          return acceptToken(4, 23);
        else if ((_partial & 0x80000000L) != 0L)
          return acceptToken(4, 31);
        break;
      case 100:
        return matchFifthLetter(_partial, 0x10000000L);
      case 101:
        return matchFifthLetter(_partial, 0x60000000L);
      case 105:
        return matchFifthLetter(_partial, 0x8000000L);
      case 109:
        return matchFifthLetter(_partial, 0x300000000L);
      case 116:
        return matchFifthLetter(_partial, 0x1000000L);
      default :
        break;
    }
    return scanFrom(3, _partial);
  }

  private int matchFifthLetter(long activeKinds, long letterKinds)
  {
    long _partial;
    if ((_partial = letterKinds & (activeKinds)) == 0L)
      return scanFrom(3, activeKinds);
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(4, _partial); return 5; }
    switch (currentChar)
    {
      case 40:
        if ((_partial & 0x1000000L) != 0L)
          return acceptToken(5, 24);
        break;
      case 101:
        return matchSixthLetter(_partial, 0x10000000L);
      case 105:
        return matchSixthLetter(_partial, 0x300000000L);
      case 110:
        return matchSixthLetter(_partial, 0x8000000L);
      case 113:
        // One char here can end one keyword and continue another; ending wins while its kind is
        // still a candidate.
        if ((_partial & 0x20000000L) != 0L)
          return acceptToken(5, 29);
        return matchSixthLetter(_partial, 0x40000000L);
      default :
        break;
    }
    return scanFrom(4, _partial);
  }

  private int matchSixthLetter(long activeKinds, long letterKinds)
  {
    long _partial;
    if ((_partial = letterKinds & (activeKinds)) == 0L)
      return scanFrom(4, activeKinds);
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(5, _partial); return 6; }
    switch (currentChar)
    {
      case 40:
        if ((_partial & 0x40000000L) != 0L)
          return acceptToken(6, 30);
        break;
      case 99:
        return matchSeventhLetter(_partial, 0x300000000L);
      case 113:
        if ((_partial & 0x10000000L) != 0L)
          return acceptToken(6, 28);
        break;
      case 116:
        if ((_partial & 0x8000000L) != 0L)
          return acceptToken(6, 27);
        break;
      default :
        break;
    }
    return scanFrom(5, _partial);
  }

  private int matchSeventhLetter(long activeKinds, long letterKinds)
  {
    long _partial;
    if ((_partial = letterKinds & (activeKinds)) == 0L)
      return scanFrom(5, activeKinds);
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(6, _partial); return 7; }
    switch (currentChar)
    {
      case 112:
        return matchEighthLetter(_partial, 0x300000000L);
      default :
        return scanFrom(6, _partial);
    }
  }

  private int matchEighthLetter(long activeKinds, long letterKinds)
  {
    long _partial;
    if ((_partial = letterKinds & (activeKinds)) == 0L)
      return scanFrom(6, activeKinds);
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(7, _partial); return 8; }
    switch (currentChar)
    {
      case 111:
        return matchNinthLetter(_partial, 0x100000000L);
      case 114:
        return matchNinthLetter(_partial, 0x200000000L);
      default :
        return scanFrom(7, _partial);
    }
  }

  private int matchNinthLetter(long activeKinds, long letterKinds)
  {
    long _partial;
    if ((_partial = letterKinds & (activeKinds)) == 0L)
      return scanFrom(7, activeKinds);
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(8, _partial); return 9; }
    switch (currentChar)
    {
      case 101:
        if ((_partial & 0x200000000L) != 0L)
          return acceptToken(9, 33);
        break;
      case 115:
        return matchTenthLetter(_partial, 0x100000000L);
      default :
        break;
    }
    return scanFrom(8, _partial);
  }

  private int matchTenthLetter(long activeKinds, long letterKinds)
  {
    long _partial;
    if ((_partial = letterKinds & (activeKinds)) == 0L)
      return scanFrom(8, activeKinds);
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { fallbackState(9, _partial); return 10; }
    switch (currentChar)
    {
      case 116:
        if ((_partial & 0x100000000L) != 0L)
          return acceptToken(10, 32);
        break;
      default :
        break;
    }
    return scanFrom(9, _partial);
  }

  /**
   * Like acceptToken, but reading goes on: the recorded kind stands unless runNfa, started in
   * targetState at the next offset, finds a longer match. At end of input the one-char match is
   * returned.
   */
  private int acceptWithNext(int nextState, int kind, int targetState)
  {
    matchedKind = kind;
    matchLength = nextState;
    try
    {
      currentChar = charStream.readChar();
    }
    catch(IOException e)
    { return nextState + 1; }
    return runNfa(targetState, nextState + 1);
  }

  /**
   * Steps the automaton one char at a time from nextState, with offset as currentChar's index in
   * the token. Each state in the current list is tested against currentChar; states that can go on
   * are pushed into the other half, and an accepting state sets newKind, keeping the lower kind
   * above 127. It returns the chars read: "sqrt(" walks states 0, 5, 4, 3, 2 and ends with kind
   * 22, matchLength 4 and a return of 5.
   */
  private int runNfa(int nextState, int offset)
  {
    // stateStack holds two alternating state lists of 9 entries each
    int listStart = 0;
    stackTop = 9;
    int stackSize = 1;
    stateStack[0] = nextState;
    int newKind = Integer.MAX_VALUE;
    int state;
    while (true)
    {
      // Generation stamps in stateMarks let markState skip duplicate states without clearing the
      // array each step; wrapping at MAX_VALUE forces a full reset first.
      if (++generation == Integer.MAX_VALUE) resetGeneration();
      if (currentChar < 64)
      {
        // Below 64 the char's own bit is tested against a 64-bit set.
        long classMask = (1L) << (currentChar);
        do
        {
          state = stateStack[--stackSize];
          switch(state)
          {
            case 0:
              if ((0x7800ac0000000000L & classMask) != 0L)
                newKind = 37;
              break;
            case 2:
              if (currentChar == 40)
                newKind = 22;
              break;
            default : 
              break;
          }
        }
        while(stackSize != listStart);
      }
      else if (currentChar < 128)
      {
        long classMask = (1L) << (currentChar & 63);
        do
        {
          state = stateStack[--stackSize];
          switch(state)
          {
            case 0:
              if (currentChar == 115)
                stateStack[stackTop++] = 5;
              break;
            case 3:
              if (currentChar == 116)
                stateStack[stackTop++] = 2;
              break;
            case 4:
              if (currentChar == 114)
                stateStack[stackTop++] = 3;
              break;
            case 5:
              if (currentChar == 113)
                stateStack[stackTop++] = 4;
              break;
            default : 
              break;
          }
        }
        while(stackSize != listStart);
      }
      else
      {
        // Above 127, hiByte chooses the table, charLow chooses one of its four longs, and
        // classMask gives the bit; for char 8315 that is hiByte 32, charLow 1 and bit 59.
        int hiByte = currentChar >> 8;
        int blockLow = hiByte >> 6, charLow = ((currentChar & 0x00ff) >> 6);
        long blockMask = (1L) << (hiByte & 63);
        long classMask = ( (1L) << (currentChar & 63));
        do
        {
          state = stateStack[--stackSize];
          switch(state)
          {
            case 0:
              // markState is used here because both tests can add state 1 for the same char.
              if (isSuperscriptMinus(hiByte, blockLow, charLow, blockMask, classMask))
                markState(1);
              if (isSuperscriptChar(hiByte, blockLow, charLow, blockMask, classMask))
              {
                if (newKind > 6)
                  newKind = 6;
                markState(1);
              }
              if (isRootSign(hiByte, blockLow, charLow, blockMask, classMask))
                stateStack[stackTop++] = 2;
              if (isOperatorChar(hiByte, blockLow, charLow, blockMask, classMask))
              {
                if (newKind > 37)
                  newKind = 37;
              }
              break;
            case 1:
              if (!isSuperscriptChar(hiByte, blockLow, charLow, blockMask, classMask))
                break;
              if (newKind > 6)
                newKind = 6;
              markState(1);
              break;
            case 7:
              if (isRootSign(hiByte, blockLow, charLow, blockMask, classMask))
                stateStack[stackTop++] = 2;
              break;
            case 8:
              if (isOperatorChar(hiByte, blockLow, charLow, blockMask, classMask))
              {
                if (newKind > 37)
                  newKind = 37;
              }
              break;
            default : 
              break;
          }
        }
        while(stackSize != listStart);
      }
      // A kind found at this char replaces any earlier one, with matchLength set to this char's
      // index, so the longest match wins.
      if (newKind != Integer.MAX_VALUE)
      {
        matchedKind   = newKind;
        matchLength   = offset;
        newKind       = Integer.MAX_VALUE;
      }
      ++offset;
      // Swaps the two halves of stateStack: the states just pushed become the current list and the
      // other half becomes the next-list area; if nothing was pushed, no state can continue and
      // the scan ends.
      if ((stackSize = stackTop) == (listStart = 9 - (stackTop = listStart)))
          return offset;
      // End of input stops the scan; the best match so far stands.
      try { currentChar = charStream.readChar(); }
      catch(IOException e) { return offset; }
    }
  }

  /**
   * Inside quotes only '"' matches; any other char returns 1 with nothing matched, and nextToken
   * makes it a one-char kind-40 token.
   */
  private int matchInQuote()
  {
    switch (currentChar)
    {
      case 34:
        return acceptToken(0, 39);
      default :
        return 1;
    }
  }

  /**
   * Builds the token for matchedKind over the stream's current token span, using the fixed image
   * when symbolImages has one.
   */
  protected Token makeToken()
  {
    Token t;
    String im = symbolImages[matchedKind];
    String curTokenImage = (im == null) ? charStream.getImage() : im;
    t = Token.create(matchedKind, curTokenImage);

    t.beginLine     = charStream.getBeginLine();
    t.beginColumn   = charStream.getBeginColumn();
    t.endLine       = charStream.getEndLine();
    t.endColumn     = charStream.getEndColumn();

    return t;
  }


  /**
   * Tests the char only for hiByte 32; every other block gives false.
   */
  private static final boolean isSuperscriptMinus(int hiByte, int blockLow, int charLow, long block, long classMask)
  {
    switch (hiByte)
    {
      case 32:
        return (superscriptMinusMask[charLow] & classMask) != 0L;
      default :
        return false;
    }
  }

  /**
   * Looks up hiBytes 0 and 32, each in its own table; other blocks give false.
   */
  private static final boolean isSuperscriptChar(int hiByte, int blockLow, int charLow, long block, long classMask)
  {
    switch (hiByte)
    {
      case 0:
        return (latinSuperscriptMask[charLow] & classMask) != 0L;
      case 32:
        return (superscriptMask[charLow] & classMask) != 0L;
      default :
        return false;
    }
  }

  private static final boolean isRootSign(int hiByte, int blockLow, int charLow, long block, long classMask)
  {
    switch (hiByte)
    {
      case 34:
        return (rootSignMask[charLow] & classMask) != 0L;
      default :
        return false;
    }
  }

  /**
   * Checks hiBytes 0, 33 and 34, each against its own table; other blocks give false.
   */
  private static final boolean isOperatorChar(int hiByte, int blockLow, int charLow, long block, long classMask)
  {
    switch (hiByte)
    {
      case 0:
        return (latinOperatorMask[charLow] & classMask) != 0L;
      case 33:
        return (arrowOperatorMask[charLow] & classMask) != 0L;
      case 34:
        return (mathOperatorMask[charLow] & classMask) != 0L;
      default :
        return false;
    }
  }


  /**
   * Loops past kinds whose validKindMask bit is clear and returns the next token to be returned.
   * At end of input it returns a kind-0 token; when no kind matched, it throws LexerError.
   */
  public Token nextToken()
  {
    Token matchedToken;
    int curPos = 0;

    EOFLoop : 
    while (true)
    {
      try
      {
        currentChar = charStream.beginToken();
      }
      catch (Exception e)
      {
        matchedKind = 0;
        matchLength = -1;
        return makeToken();
      }

      switch (curLexState)
      {
        case 0:
          try { charStream.backup(0);
          // Skips chars whose bit is set in 0x2600L, each taken as a fresh token start; end of
          // input here goes back to the top, where beginToken fails again and yields the kind-0
          // token.
          while (currentChar <= 13 && (0x2600L & (1L << currentChar)) != 0L)
              currentChar = charStream.beginToken();
          }
          catch (IOException e1) { continue EOFLoop; }
          matchedKind = Integer.MAX_VALUE;
          matchLength = 0;
          curPos = matchSingleChar();
          // Nothing matched, so the first char alone becomes kind 38 and an unmatched char still
          // yields a token.
          if (matchLength == 0 && matchedKind > 38)
          {
            matchedKind = 38;
          }
          break;
        case 1:
          matchedKind = Integer.MAX_VALUE;
          matchLength = 0;
          curPos = matchInQuote();
          if (matchLength == 0 && matchedKind > 40)
          {
            matchedKind = 40;
          }
          break;
      }
      if (matchedKind != Integer.MAX_VALUE)
      {
        // Chars read beyond the match go back to the stream: for "lo+" the keyword chain reads 3
        // chars and nothing matches, so kind 38 gets matchLength 0 and backup(2) returns "o+" for
        // the next token.
        if (matchLength + 1 < curPos)
          charStream.backup(curPos - matchLength - 1);
        // kind >> 6 chooses the long and kind & 077 the bit.
        if ((validKindMask[matchedKind >> 6] & (1L << (matchedKind & 077))) != 0L)
        {
          matchedToken = makeToken();
          // The state change comes after the token is built, so the quote that enters IN_QUOTE is
          // itself scanned in DEFAULT.
          if (nextLexState[matchedKind] != -1)
            curLexState = nextLexState[matchedKind];
          return matchedToken;
        }
        else
        {
          if (nextLexState[matchedKind] != -1)
            curLexState = nextLexState[matchedKind];
          continue EOFLoop;
        }
      }
      // Position of the last char read, reported when nothing matched.
      int errorLine = charStream.getEndLine(), errorColumn = charStream.getEndColumn();
      String errorAfter = null;
      boolean eofSeen = false;
      try { charStream.readChar(); charStream.backup(1); }
      catch (IOException e1)
      {
        eofSeen = true;
        // At end of input a line end moves the error to column 0 of the next line; any other char
        // moves it one column right.
        errorAfter = curPos <= 1 ? "" : charStream.getImage();
        if (currentChar == '\n' || currentChar == '\r')
        {
          errorLine++;
          errorColumn = 0;
        }
        else
          errorColumn++;
      }
      if (!eofSeen)
      {
        charStream.backup(1);
        errorAfter = curPos <= 1 ? "" : charStream.getImage();
      }
      // Carries the lexical state, the position, the text read for this token (empty when at most
      // one char was read), and the char under test.
      throw new LexerError(eofSeen, curLexState, errorLine, errorColumn, errorAfter, currentChar, 0);
    }
  }

  /**
   * Queues state for the next char at most once per generation, so a state reached twice for one
   * char is tested once.
   */
  private void markState(int state)
  {
    if (stateMarks[state] != generation)
    {
      stateStack[stackTop++]       = state;
      stateMarks[state] = generation;
    }
  }

  public MathLexer(LineCharStream stream)
  { charStream = stream; }

  /**
   * Points the lexer at a new stream in the default state; resetting the generation makes old
   * marks stale.
   */
  public void reInit(LineCharStream stream)
  {
    stackTop = 0;
    matchLength = 0;
    curLexState = defaultLexState;
    charStream = stream;
    resetGeneration();
  }

  /**
   * Starts generation just above Integer.MIN_VALUE so no stateMarks entry equals it after the
   * reset.
   */
  private void resetGeneration()
  {
    int i = stateMarks.length;
    generation = Integer.MIN_VALUE + 1;
    while (i-- > 0)
      stateMarks[i] = Integer.MIN_VALUE;
  }

}
