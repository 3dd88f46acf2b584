/*
 * Declares an empty abstract class with no declared fields, constructors or methods.
 */
package com.im.codes;

public abstract class ShareBase {
}
