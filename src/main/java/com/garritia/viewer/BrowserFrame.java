/*
 * A Swing window that hosts one CEF browser and controls how it closes and detaches. A close
 * request goes through the browser's close handshake in two passes. setBrowser installs a life
 * span handler that counts created browsers in a static counter shared by every frame, and shuts
 * CEF down when that count returns to zero. removeBrowser stores an action that the handler runs
 * once on the Swing thread after the browser's parent changes.
 */
package com.garritia.viewer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.cef.CefApp;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefLifeSpanHandlerAdapter;

public class BrowserFrame extends JFrame {
  private static int browserCount_ = 0;
  private volatile boolean isClosed_ = false;
  protected CefBrowser browser_ = null;
  private Runnable afterParentChangedAction_ = null;

  public BrowserFrame() {
    this(null);
  }

  public BrowserFrame(String title) {
    super(title);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // With no browser attached there is nothing to hand off, so the frame closes at once.
        if (browser_ == null) {
          isClosed_ = true;
          dispose();
          return;
        }

        // The first close request only asks the browser to close; a later one forces it and disposes the frame.
        boolean isClosed = isClosed_;

        if (isClosed)
          browser_.setCloseAllowed();

        browser_.close(isClosed);

        if (!isClosed_)
          isClosed_ = true;

        if (isClosed)
          dispose();
      }
    });
  }

  public void removeBrowser(Runnable action) {
    afterParentChangedAction_ = action;
    remove(browser_.getUIComponent());
    browser_.getUIComponent().removeNotify();
    browser_ = null;
  }

  public CefBrowser getBrowser() {
    return browser_;
  }

  public void setBrowser(CefBrowser browser) {
    if (browser_ == null)
      browser_ = browser;

    // Any life span handler the client already holds is removed first, so this frame's handler is
    // the one in place.
    browser_.getClient().removeLifeSpanHandler();
    browser_.getClient().addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
      @Override
      public void onAfterCreated(CefBrowser browser) {
        browserCount_++;
      }

      @Override
      public void onAfterParentChanged(CefBrowser browser) {
        // The action runs only once: it is cleared after being queued, so a later parent change
        // does nothing until removeBrowser stores another.
        if (afterParentChangedAction_ != null) {
          SwingUtilities.invokeLater(afterParentChangedAction_);
          afterParentChangedAction_ = null;
        }
      }

      @Override
      public boolean doClose(CefBrowser browser) {
        return browser.doClose();
      }

      @Override
      public void onBeforeClose(CefBrowser browser) {
        // Shut down CEF once the last browser has closed.
        if (--browserCount_ == 0)
          CefApp.getInstance().dispose();
      }
    });
  }
}
