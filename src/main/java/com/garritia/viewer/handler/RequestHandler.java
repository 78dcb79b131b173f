package com.garritia.viewer.handler;

import java.util.Properties;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;

/**
 * CEF takes its locale only at start, so each request carries the saved locale itself.
 */
public class RequestHandler extends CefRequestHandlerAdapter {
  private final Properties properties_;

  private final CefResourceRequestHandler resourceRequestHandler_ = new CefResourceRequestHandlerAdapter() {
    @Override
    public boolean onBeforeResourceLoad(CefBrowser browser, CefFrame frame, CefRequest request) {
      // Read at each request, so a locale saved in Settings applies at once. CEF 127 still drops
      // this header from requests it sends to the network and adds its own (en-US) in its place.
      String locale = properties_.getProperty("locale", "en_US");
      request.setHeaderByName("Accept-Language", locale.replace('_', '-'), true);
      return false;
    }
  };

  public RequestHandler(Properties properties) {
    properties_ = properties;
  }

  @Override
  public CefResourceRequestHandler getResourceRequestHandler(CefBrowser browser, CefFrame frame,
      CefRequest request, boolean isNavigation, boolean isDownload, String requestInitiator,
      BoolRef disableDefaultHandling) {
    return resourceRequestHandler_;
  }
}
