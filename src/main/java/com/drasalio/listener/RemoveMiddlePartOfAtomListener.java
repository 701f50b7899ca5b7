package com.drasalio.listener;

/**
 * Attached by the parser to a formula's top sequence, for an editor to be told when the middle
 * part of an atom is removed.
 */
public class RemoveMiddlePartOfAtomListener {
}
