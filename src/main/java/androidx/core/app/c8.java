/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package androidx.core.app;

public final class c8 {}
