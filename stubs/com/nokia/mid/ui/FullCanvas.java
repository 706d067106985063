/*
 * Stand-in for the Nokia UI API's FullCanvas, which MicroEmulator does not have: a Canvas that
 * uses the whole screen, as the phone's FullCanvas does.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
