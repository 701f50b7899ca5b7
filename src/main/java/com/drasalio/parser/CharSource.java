/*
 * Fills a char array from some source; read returns -1 at end.
 */
package com.drasalio.parser;

public interface CharSource
{

  int read(char buffer[], int off, int len);

  void close();

}
