/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * The game only asks for one; it wraps the MIDP Graphics it was made for.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }
}
