/*
 * An empty class with no fields or methods.
 */
package com.gallator.codecs.longvalue;

public class LongUtilities {
}
