/*
 * Unlike Nokia's class, addCommand here does not throw IllegalStateException.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stands in for Nokia's UI API class of this name, which no registry serves: a Canvas that turns on
 * full-screen mode. Everything GameCanvas calls through it is Canvas's own.
 */
public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
