/*
 * Supplies the grid with its sofas: how many there are, each view, its cell coordinates and
 * orientation, and which sofa and seat are selected.
 */
package com.solvimex.seating.smartcomfort.Views;

abstract public class SofaLayoutGridAdapter {

    public abstract int getSofaCount();

    public abstract int getSelectSofa();

    /**
     * A null return makes the grid skip that index when measuring.
     */
    public abstract SofaView getSofa(int position);

    public abstract int getSofaXAsix(int position);

    public abstract int getSofaYAsix(int position);

    public abstract int getOrientation(int position);

    public abstract int getSelectPosition();

}
