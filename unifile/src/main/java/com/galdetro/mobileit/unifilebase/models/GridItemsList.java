package com.galdetro.mobileit.unifilebase.models;

import java.util.ArrayList;

// shared collection of grid items with a single observer
public class GridItemsList implements ObservableGrid {

    /**
     * Static, so every instance shares this list and these flags.
     */
    public static ArrayList<GridItem> gridItems = new ArrayList<>();   //grid items list
    public static boolean refreshContainer = false;                    //refresh container navigation control
    public static boolean refreshProvider = false;                     //refresh provider navigation control
    public static String containerName = " ";
    public static String providerName = " ";
    public static int errorCode = 0;

    GridObserver gridObserver;

    public void registerObserver(GridObserver gridObserver) {
        // Replaces any earlier observer; only one is ever notified.
        this.gridObserver = gridObserver;
    }

    /**
     * Needs registerObserver first; otherwise gridObserver is null and this throws
     * NullPointerException.
     */
    public void triggerObserver() {
        gridObserver.update();
    }
}
