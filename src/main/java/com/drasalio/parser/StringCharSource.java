/*
 * Serves a String as a CharSource, handing out its chars in order from readPos.
 */
package com.drasalio.parser;

public class StringCharSource implements CharSource
{

  String source;
  int readPos = 0, sourceLength;

  public StringCharSource(String s)
  {
    source = s;
    sourceLength = s.length();
  }

  /**
   * Copies the smallest of length, the room from offset to the array end, and the chars left; with
   * 3 left and length 2 it gives 2, then 1, then -1.
   */
  @Override
  public int read(char buffer[], int offset, int length)
  {
    int sourceLeft = sourceLength - readPos;
    if (sourceLeft == 0)
      return -1;

    int capacityLeft = buffer.length - offset;
    int lengthToCopy = (capacityLeft > length) ? length : capacityLeft;

    if (lengthToCopy > sourceLeft)
      lengthToCopy = sourceLeft;

    source.getChars(readPos, readPos + lengthToCopy, buffer, offset);
    readPos += lengthToCopy;
    return lengthToCopy;
  }

  @Override
  public void close()
  { source = null; }
}
