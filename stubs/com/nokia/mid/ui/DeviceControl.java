/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * There are no lights to drive here: setLights keeps the level it was given, per light.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    static final int[] levels = new int[8];

    public static void setLights(int num, int level) {
        levels[num] = level;
    }
}
