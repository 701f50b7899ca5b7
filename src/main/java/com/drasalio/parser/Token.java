/*
 * Holds one lexed token: kind, text, and begin and end line and column as the lexer sets them;
 * toString gives the text.
 */
package com.drasalio.parser;

import java.io.Serializable;

public class Token implements Serializable
{
  public int kind, beginLine, beginColumn, endLine, endColumn;
  public String image;
  public Token next;

  public Token()
  {}

  public Token(int kind, String image)
  {
    this.kind = kind;
    this.image = image;
  }

  @Override
  public String toString()
  {  return image; }

  /**
   * Every kind goes through the single default branch, so this builds a plain Token.
   */
  public static Token create(int ofKind, String image)
  {
    switch(ofKind)
    {
      default :
        return new Token(ofKind, image);
    }
  }
}
