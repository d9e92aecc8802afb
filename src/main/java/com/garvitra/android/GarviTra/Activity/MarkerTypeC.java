/*
 * Declares an empty final class with no fields or methods.
 */
package com.garvitra.android.GarviTra.Activity;

public final class MarkerTypeC {

}
