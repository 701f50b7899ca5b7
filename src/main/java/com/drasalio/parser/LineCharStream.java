/*
 * Buffers characters from a CharSource in a circular array and records the line and column of
 * every buffered char in parallel arrays. A lexer can then back up, replay chars, and ask where a
 * token begins and ends. readChar either replays backed-up chars or advances, calling fillBuffer
 * when the filled area is used up. fillBuffer wraps or grows the array so that the chars of the
 * current token, from tokenStart on, are not overwritten. beginToken has to start each token so
 * that tokenStart is set before getImage or the begin getters are used.
 */
package com.drasalio.parser;

import java.io.IOException;

public class LineCharStream
{
  /**
   * Length of the three parallel arrays; each expandBuffer call adds 2048.
   */
  int bufferSize;
  /**
   * Index the next fill may write up to; after a wrap it drops below bufferSize so the fill stops
   * before tokenStart.
   */
  int bufferLimit;
  /**
   * Index of the current token's first char; it is -1 while beginToken reads, which lets
   * fillBuffer reuse the whole array.
   */
  int tokenStart;
  /**
   * Index of the last char handed out; starting at -1 makes the first readChar land on 0.
   */
  public int bufferPosition = -1;
  protected int[] lineBuffer;
  protected int[] columnBuffer;
  protected int column = 0;
  protected int line = 1;
  protected boolean prevCharCR = false;
  protected boolean prevCharNewline = false;
  protected CharSource reader;
  protected char[] buffer;
  /**
   * Index just past the last char copied in from the reader.
   */
  protected int bufferAvailable = 0;
  /**
   * Chars stepped back over by backup; readChar hands these out again without refilling or
   * recounting lines.
   */
  protected int backupCount = 0;
  /**
   * Tab stop width; with the default of 1 a tab counts as one column.
   */
  protected int tabSize = 1;
  protected boolean atFirstRead = true;

  /**
   * Moves the token's chars to the front of an array 2048 longer. With usePartialBuffer the token
   * has wrapped: with bufferSize 4096, tokenStart 3000 and bufferPosition 100, it copies 1096
   * chars from 3000 on, then 100 chars from 0, and bufferPosition becomes 1196. Without it,
   * tokenStart 1000 and bufferPosition 4096 copy 3096 chars and leave bufferPosition at 3096.
   */
  protected void expandBuffer(boolean usePartialBuffer)
  {
    char[] newBuffer = new char[bufferSize + 2048];
    int newLineBuffer[] = new int[bufferSize + 2048];
    int[] newColumnBuffer = new int[bufferSize + 2048];

    try
    {
      if (usePartialBuffer)
      {
        System.arraycopy(buffer, tokenStart, newBuffer, 0, bufferSize - tokenStart);
        System.arraycopy(buffer, 0, newBuffer, bufferSize - tokenStart, bufferPosition);
        buffer = newBuffer;

        System.arraycopy(lineBuffer, tokenStart, newLineBuffer, 0, bufferSize - tokenStart);
        System.arraycopy(lineBuffer, 0, newLineBuffer, bufferSize - tokenStart, bufferPosition);
        lineBuffer = newLineBuffer;

        System.arraycopy(columnBuffer, tokenStart, newColumnBuffer, 0, bufferSize - tokenStart);
        System.arraycopy(columnBuffer, 0, newColumnBuffer, bufferSize - tokenStart, bufferPosition);
        columnBuffer = newColumnBuffer;

        bufferAvailable = (bufferPosition += (bufferSize - tokenStart));
      }
      else
      {
        System.arraycopy(buffer, tokenStart, newBuffer, 0, bufferSize - tokenStart);
        buffer = newBuffer;

        System.arraycopy(lineBuffer, tokenStart, newLineBuffer, 0, bufferSize - tokenStart);
        lineBuffer = newLineBuffer;

        System.arraycopy(columnBuffer, tokenStart, newColumnBuffer, 0, bufferSize - tokenStart);
        columnBuffer = newColumnBuffer;

        bufferAvailable = (bufferPosition -= tokenStart);
      }
    }
    catch (Throwable t)
    {
      throw new RuntimeException(t.getMessage());
    }

    bufferSize += 2048;
    bufferLimit = bufferSize;
    tokenStart = 0;
  }

  /**
   * Runs when readChar steps past the filled area. Once the fill limit is reached, it wraps to
   * index 0 if the token starts beyond 2048 (reading then stops at tokenStart) or no token is
   * open, and grows otherwise. After a wrap, it reopens the tail once tokenStart is below the
   * limit, grows if fewer than 2048 slots lie before tokenStart, and otherwise reads up to
   * tokenStart.
   */
  protected void fillBuffer() throws IOException
  {
    if (bufferAvailable == bufferLimit)
    {
      if (bufferLimit == bufferSize)
      {
        if (tokenStart > 2048)
        {
          bufferPosition = bufferAvailable = 0;
          bufferLimit = tokenStart;
        }
        else if (tokenStart < 0)
          bufferPosition = bufferAvailable = 0;
        else
          expandBuffer(false);
      }
      else if (bufferLimit > tokenStart)
        bufferLimit = bufferSize;
      else if ((tokenStart - bufferLimit) < 2048)
        expandBuffer(true);
      else
        bufferLimit = tokenStart;
    }

    int i;
    try
    {
      // Reads only into the slots from bufferAvailable to bufferLimit, which the branch above has
      // just judged free.
      if ((i = reader.read(buffer, bufferAvailable, bufferLimit - bufferAvailable)) == -1)
      {
        reader.close();
        throw new IOException();
      }
      else
        bufferAvailable += i;
    }
    catch (IOException e)
    {
      // At end of input, steps bufferPosition back to the last char read; backup(0) wraps -1 to
      // bufferSize - 1, and a token begun here gets a valid start before the exception reaches the
      // caller.
      --bufferPosition;
      backup(0);
      if (tokenStart == -1)
        tokenStart = bufferPosition;
      throw e;
    }
  }

  public char beginToken() throws IOException
  {
    // Clearing tokenStart first lets a refill during this read overwrite the previous token.
    tokenStart = -1;

    char c = readChar();
    tokenStart = bufferPosition;

    return c;
  }

  /**
   * A line change is applied to the char after a line end, so the line end itself keeps the old
   * line. A CR followed by LF counts as one break: the LF sets prevCharNewline, and the next char
   * starts the new line at column 1.
   */
  protected void updateLineColumn(char c)
  {
    column++;

    if (prevCharNewline)
    {
      prevCharNewline = false;
      column = 1;
      line++;
    }
    else if (prevCharCR)
    {
      prevCharCR = false;
      if (c == '\n')
      {
        prevCharNewline = true;
      }
      else
      {
        column = 1;
        line++;
      }
    }

    switch (c)
    {
      case '\r':
        prevCharCR = true;
        break;
      case '\n':
        prevCharNewline = true;
        break;
      case '\t':
        // Rounds up to the next tab stop: with tabSize 4 and column 6 after the increment, it
        // becomes 5, then 5 + (4 - 1) = 8.
        column--;
        column += (tabSize - (column % tabSize));
        break;
      default: break;
    }

    // Stored per slot so the positions survive backup and replay.
    lineBuffer[bufferPosition] = line;
    columnBuffer[bufferPosition] = column;
  }

  public char readChar() throws IOException
  {
    // Replayed chars already have their line and column stored, so updateLineColumn is skipped.
    if (backupCount > 0)
    {
      backupCount--;
      // Wraps because the array is circular.
      if (++bufferPosition == bufferSize)
        bufferPosition = 0;
      return buffer[bufferPosition];
    }

    if (++bufferPosition >= bufferAvailable)
      fillBuffer();

    char c;

    updateLineColumn((c = buffer[bufferPosition]));
    return (c);
  }

  public int getEndColumn()
  { return columnBuffer[bufferPosition]; }

  public int getEndLine()
  { return lineBuffer[bufferPosition]; }

  public int getBeginColumn()
  { return columnBuffer[tokenStart]; }

  public int getBeginLine()
  { return lineBuffer[tokenStart]; }

  /**
   * Moves bufferPosition back by amount, wrapping below 0 to the array end; the next amount
   * readChar calls replay those chars.
   */
  public void backup(int amount)
  {
    backupCount += amount;
    if ((bufferPosition -= amount) < 0)
      bufferPosition += bufferSize;
  }

  public LineCharStream(CharSource reader, int startLine, int startColumn, int bufferSize)
  {
    this.reader = reader;
    this.line = startLine;
    // One less than startColumn because updateLineColumn increments before it stores.
    this.column = startColumn - 1;

    this.bufferSize = bufferSize;
    this.bufferLimit = bufferSize;
    this.buffer = new char[bufferSize];
    this.lineBuffer = new int[bufferSize];
    this.columnBuffer = new int[bufferSize];
  }

  public LineCharStream(CharSource reader, int startLine, int startColumn)
  { this(reader, startLine, startColumn, 4096); }

  public void reInit(CharSource reader, int startLine, int startColumn, int bufferSize)
  {
    this.reader = reader;
    this.line = startLine;
    this.column = startColumn - 1;

    // Keeps the existing arrays when the size is unchanged.
    if (this.buffer == null || bufferSize != this.buffer.length)
    {
      this.bufferSize = bufferSize;
      this.bufferLimit = bufferSize;
      this.buffer = new char[bufferSize];
      this.lineBuffer = new int[bufferSize];
      this.columnBuffer = new int[bufferSize];
    }
    prevCharCR = false;
    prevCharNewline = false;
    bufferAvailable = 0;
    backupCount = 0;
    tokenStart = 0;

    bufferPosition = -1;
  }

  public void reInit(CharSource reader, int startLine, int startColumn)
  { reInit(reader, startLine, startColumn, 4096); }

  /**
   * If the token wrapped past the array end, joins the tail from tokenStart with the head up to
   * bufferPosition.
   */
  public String getImage()
  {
    if (bufferPosition >= tokenStart)
      return new String(buffer, tokenStart, bufferPosition - tokenStart + 1);
    else
      return new String(buffer, tokenStart, bufferSize - tokenStart) +
      new String(buffer, 0, bufferPosition + 1);
  }
}
