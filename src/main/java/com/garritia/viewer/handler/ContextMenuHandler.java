package com.garritia.viewer.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefContextMenuHandlerAdapter;

/**
 * The viewer's commands are its menu bar and shortcuts, so the page gets no Chromium context menu.
 */
public class ContextMenuHandler extends CefContextMenuHandlerAdapter {
  @Override
  public void onBeforeContextMenu(CefBrowser browser, CefFrame frame, CefContextMenuParams params,
                                  CefMenuModel model) {
    // An empty model shows no menu.
    model.clear();
  }
}
