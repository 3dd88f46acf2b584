/*
 * Empty abstract class with no members, so it cannot be instantiated directly.
 */
package com.sylenix.speech;

public abstract class ReservedSpeechTypeX {
}
