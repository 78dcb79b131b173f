package com.garritia.viewer.ui;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu item whose accelerator is displayed but unbound from the input map used when the
 * item's window is focused, so the key stroke does not trigger the item directly.
 */
public class JCustomMenuItem extends JMenuItem {

  public JCustomMenuItem(String text) {
    super(text);
  }

  @Override
  public void setAccelerator(KeyStroke keyStroke) {
    super.setAccelerator(keyStroke);
    // Must follow the super call, which registers the accelerator. "none" has no action, so the
    // stroke does nothing.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "none");
  }
}
