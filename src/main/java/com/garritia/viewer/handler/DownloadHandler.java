package com.garritia.viewer.handler;

import java.awt.Frame;
import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;
import org.cef.handler.CefDownloadHandlerAdapter;

/**
 * Asks where to save a download, the way Print to PDF asks.
 */
public class DownloadHandler extends CefDownloadHandlerAdapter {
  private final Frame owner_;
  private final Set<Integer> cancelled_ = ConcurrentHashMap.newKeySet();

  public DownloadHandler(Frame owner) {
    owner_ = owner;
  }

  @Override
  public boolean onBeforeDownload(CefBrowser browser, CefDownloadItem downloadItem,
                                  String suggestedName, CefBeforeDownloadCallback callback) {
    int id = downloadItem.getId();
    // Swing work runs on the event thread, after this returns.
    SwingUtilities.invokeLater(() -> {
      JFileChooser fc = new JFileChooser();
      fc.setSelectedFile(new File(suggestedName));
      if (fc.showSaveDialog(owner_) == JFileChooser.APPROVE_OPTION)
        callback.Continue(fc.getSelectedFile().getAbsolutePath(), false);
      else
        cancelled_.add(id);
    });
    return true;
  }

  @Override
  public void onDownloadUpdated(CefBrowser browser, CefDownloadItem downloadItem,
                                CefDownloadItemCallback callback) {
    // An unanswered callback continues into the temp directory once it is collected, so a
    // download the user cancelled is stopped here.
    if (cancelled_.contains(downloadItem.getId()))
      callback.cancel();
  }
}
