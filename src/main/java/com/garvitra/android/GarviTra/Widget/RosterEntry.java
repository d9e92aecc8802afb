/*
 * One widget row: its display text and the roster _id sent on click.
 */
package com.garvitra.android.GarviTra.Widget;

class RosterEntry
{
    public String text;
    long          id;
}
