/*
 * Declares three public, mutable static int fields set to fixed numeric values.
 */
package com.im.codes;

public abstract class ThemeResources {
    public static int primaryStyle = 2131820574;
    public static int secondaryStyle = 2131820575;
    public static int accentStyle = 2131820576;
}
