/*
 * Intercepts raw key-down events from the embedded browser and turns a fixed set of shortcuts into
 * AWT key events fired on the owner frame. The shortcuts are Ctrl+N, Ctrl+P, Ctrl+S, F5 or
 * Ctrl+F5, and plain F7, F8, F11 and F12. The browser's Control flag becomes the platform menu
 * shortcut mask: Ctrl on Windows and Linux, Command on macOS. Each new event is queued to the
 * Swing event thread and dispatched through the current keyboard focus manager, and the key is
 * reported as consumed. Any other key, modifier mix, event type, or press inside an editable field
 * returns false, so the browser handles it normally.
 */
package com.garritia.viewer.handler;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.misc.EventFlags;

public class KeyboardHandler extends CefKeyboardHandlerAdapter {
  /**
   * Quick filter before the switch: a key missing here returns false at once, and a key added here
   * does nothing until it also gets a case below.
   */
  private static final List<Integer> KEYS = List.of(
          KeyEvent.VK_N,
          KeyEvent.VK_P,
          KeyEvent.VK_S,
          KeyEvent.VK_F5,
          KeyEvent.VK_F7,
          KeyEvent.VK_F8,
          KeyEvent.VK_F11,
          KeyEvent.VK_F12);
  /**
   * Source component of every synthesized event, so focus-manager dispatch reaches this frame's
   * listeners.
   */
  private final Frame owner_;

  public KeyboardHandler(Frame owner) {
    owner_ = owner;
  }

  @Override
  public boolean onKeyEvent(CefBrowser cefBrowser, CefKeyboardHandler.CefKeyEvent event) {
    // Only raw key-down events count, so each press yields at most one synthesized event, and keys
    // typed into page text fields are left to the page.
    if (!event.focus_on_editable_field &&
        event.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN &&
        KEYS.contains(event.windows_key_code)) {
      KeyEvent keyEvent = null;
      // Caps Lock and Num Lock set their bits while on; they are no modifiers.
      int modifiers = event.modifiers & ~(EventFlags.EVENTFLAG_CAPS_LOCK_ON | EventFlags.EVENTFLAG_NUM_LOCK_ON);

      switch (event.windows_key_code) {
        case KeyEvent.VK_N:
          // The equality is exact, so Ctrl+Shift+N fails, keyEvent stays null and the method
          // returns false.
          if (modifiers == EventFlags.EVENTFLAG_CONTROL_DOWN) {
            keyEvent = new KeyEvent(owner_, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), KeyEvent.VK_N,
                                    KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
          }
          break;
        case KeyEvent.VK_P:
          if (modifiers == EventFlags.EVENTFLAG_CONTROL_DOWN) {
            keyEvent = new KeyEvent(owner_, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), KeyEvent.VK_P,
                                    KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
          }
          break;
        case KeyEvent.VK_S:
          if (modifiers == EventFlags.EVENTFLAG_CONTROL_DOWN) {
            keyEvent = new KeyEvent(owner_, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(), KeyEvent.VK_S,
                                    KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
          }
          break;
        case KeyEvent.VK_F5:
          // F5 accepts no modifiers or exactly Control, and the event carries 0 or the menu
          // shortcut mask to match, so listeners can tell F5 from Ctrl+F5.
          if (modifiers == EventFlags.EVENTFLAG_NONE || modifiers == EventFlags.EVENTFLAG_CONTROL_DOWN) {
            keyEvent = new KeyEvent(owner_, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                    modifiers == EventFlags.EVENTFLAG_NONE ? 0 : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(),
                                    KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
          }
          break;
        case KeyEvent.VK_F7:
          // The function keys pass only with no modifiers, so Shift+F7 falls through as unhandled.
          if (modifiers == EventFlags.EVENTFLAG_NONE) {
            keyEvent = new KeyEvent(owner_, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                    0, KeyEvent.VK_F7, KeyEvent.CHAR_UNDEFINED,
                                    KeyEvent.KEY_LOCATION_STANDARD);
          }
          break;
        case KeyEvent.VK_F8:
          if (modifiers == EventFlags.EVENTFLAG_NONE) {
            keyEvent = new KeyEvent(owner_, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                    0, KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED,
                    KeyEvent.KEY_LOCATION_STANDARD);
          }
          break;
        case KeyEvent.VK_F11:
          if (modifiers == EventFlags.EVENTFLAG_NONE) {
            keyEvent = new KeyEvent(owner_, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                    0, KeyEvent.VK_F11, KeyEvent.CHAR_UNDEFINED,
                                    KeyEvent.KEY_LOCATION_STANDARD);
          }
          break;
        case KeyEvent.VK_F12:
          if (modifiers == EventFlags.EVENTFLAG_NONE) {
            keyEvent = new KeyEvent(owner_, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                                    0, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED,
                                    KeyEvent.KEY_LOCATION_STANDARD);
          }
          break;
      }

      // Null here means the key was listed but its modifiers did not match, which leaves the
      // browser to handle it.
      if (keyEvent != null) {
        // The lambda needs an effectively final copy because keyEvent is reassigned in the switch.
        KeyEvent finalKeyEvent = keyEvent;
        // Dispatch happens later on the Swing event thread, so this method returns before any
        // listener has run.
        SwingUtilities.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager()
                                                             .dispatchKeyEvent(finalKeyEvent));
        // Returning true tells the browser the key was consumed.
        return true;
      }
    }

    return false;
  }
}
