package com.garritia.viewer.handler;

import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;

import org.cef.CefApp.CefAppState;

/**
 * Ends the program once CEF has shut down, which BrowserFrame starts after the last browser closed.
 */
public class AppHandler extends MavenCefAppHandlerAdapter {
  @Override
  public void stateHasChanged(CefAppState state) {
    if (state == CefAppState.TERMINATED)
      System.exit(0);
  }
}
