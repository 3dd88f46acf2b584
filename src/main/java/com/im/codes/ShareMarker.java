/*
 * Declares an empty abstract class; it has no declared members of its own.
 */
package com.im.codes;

public abstract class ShareMarker {
}
