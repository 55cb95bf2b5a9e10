/*
 * Holds Integer.MAX_VALUE converted once to decimal text, as a shared static constant.
 */
package com.soltera.marshmallow.constent;

public class MaxValues {
  public static final String maxIntText = String.valueOf(Integer.MAX_VALUE);
}
