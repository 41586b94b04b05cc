/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves: a
 * MIDP 2.0 Canvas in full-screen mode (176x208 on the emulator's resizable device).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here, unlike Nokia's FullCanvas, which throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
