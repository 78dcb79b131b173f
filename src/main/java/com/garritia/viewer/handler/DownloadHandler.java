package com.garritia.viewer.handler;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.handler.CefDownloadHandlerAdapter;

/**
 * Asks where to save a download, the way Print to PDF asks.
 */
public class DownloadHandler extends CefDownloadHandlerAdapter {
  private final Frame owner_;

  public DownloadHandler(Frame owner) {
    owner_ = owner;
  }

  @Override
  public boolean onBeforeDownload(CefBrowser browser, CefDownloadItem downloadItem,
                                  String suggestedName, CefBeforeDownloadCallback callback) {
    // Swing work runs on the event thread; a cancelled dialog never continues, so nothing is saved.
    SwingUtilities.invokeLater(() -> {
      JFileChooser fc = new JFileChooser();
      fc.setSelectedFile(new File(suggestedName));
      if (fc.showSaveDialog(owner_) == JFileChooser.APPROVE_OPTION)
        callback.Continue(fc.getSelectedFile().getAbsolutePath(), false);
    });
    return true;
  }
}
