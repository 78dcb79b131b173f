package com.garritia.viewer.dialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;

import org.cef.browser.CefBrowser;

/**
 * Shows the DevTools of a browser. Not modal: the owner clears its flag only when this is hidden.
 */
public class DevToolsDialog extends JDialog {
  private final CefBrowser devTools_;

  public DevToolsDialog(Frame owner, String title, CefBrowser browser) {
    super(owner, title, false);
    setLayout(new BorderLayout());
    setSize(800, 600);
    setLocation(owner.getX() + 20, owner.getY() + 20);
    devTools_ = browser.getDevTools();
    add(devTools_.getUIComponent(), BorderLayout.CENTER);
    // Closing hides the dialog; it is then disposed so that the next one gets a fresh DevTools browser.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentHidden(ComponentEvent e) {
        dispose();
      }
    });
  }

  @Override
  public void dispose() {
    devTools_.close(true);
    super.dispose();
  }
}
