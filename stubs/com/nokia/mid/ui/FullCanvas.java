/*
 * Stand-in for Nokia UI's FullCanvas, which no registry serves: a Canvas in
 * full-screen mode, so that the soft keys (-6/-7) reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
