/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package android.support.v4.media.session;

public final class l2_2 {}
