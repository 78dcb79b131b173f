/*
 * Helpers the tests share to act on the program as a user would and to wait for its results. Swing
 * state is read and changed through onEdt and run, which block the test thread with invokeAndWait
 * and rethrow on it what the call threw; await polls a condition every 100 ms for up to 30 s.
 * text, show, dialog, item and find build on these to reach pages, dialogs and components.
 * startServer launches the server script as a child process and returns the URL from its first
 * line of output.
 */
package com.garritia.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.junit.jupiter.api.Assumptions;

/** What the tests do as a user would, and wait for. */
final class Program {
  interface Condition {
    boolean holds() throws Exception;
  }

  /**
   * The launcher of the running JVM, so child processes run on the same Java.
   */
  static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

  /** Skips a test class on machines that the pom's Chromium (linux-amd64 natives) can't run on. */
  static void needsBrowser() {
    Assumptions.assumeTrue("amd64".equals(System.getProperty("os.arch")), "no JCEF natives for this machine");
  }

  /** The window main() opened. */
  static MainFrame started() {
    // The first MainFrame in Frame.getFrames order; orElseThrow throws when there is none.
    return (MainFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MainFrame).findFirst().orElseThrow();
  }

  /** Starts the stand-in server as the README does, on a free port; it ends with this JVM. */
  static String startServer() throws Exception {
    // The java launcher runs a single .java source file directly; the argument "0" asks for a free
    // port, and basedir is a system property the build has to set.
    Process server = new ProcessBuilder(JAVA,
        Path.of(System.getProperty("basedir"), "stubs", "OrbitalServer.java").toString(), "0")
        .redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    // Only the first line is read, and the URL is everything from its first "http" on.
    String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    return line.substring(line.indexOf("http"));
  }

  /**
   * invokeAndWait must not be called from the event thread itself, so this is for test threads
   * only.
   */
  static <T> T onEdt(Callable<T> call) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(call.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null)
      throw failure.get();
    return result.get();
  }

  interface Action {
    void run() throws Exception;
  }

  static void run(Action action) throws Exception {
    onEdt(() -> {
      action.run();
      return null;
    });
  }

  static void await(String what, Condition condition) throws Exception {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
    // The condition is tried at least once before the deadline is checked, and an exception from
    // it ends the wait at once.
    while (!condition.holds()) {
      if (System.nanoTime() > end)
        throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(100);
    }
  }

  /** The page's text, or "" while the browser has none to give. */
  static String text(CefBrowser browser) throws Exception {
    CompletableFuture<String> text = new CompletableFuture<>();
    // getText answers through a callback; a wait over 2 s or any failure gives "".
    browser.getText(text::complete);
    try {
      return text.get(2, TimeUnit.SECONDS);
    } catch (Exception e) {
      return "";
    }
  }

  /** Loads a page of the stand-in server and waits until it shows. */
  static void show(CefBrowser browser, String path) throws Exception {
    run(() -> browser.loadURL(Viewer.SERVER + path));
    // The server's page names its request path followed by a newline, which tells this page apart
    // from the one shown before.
    await(path, () -> text(browser).contains(": /" + path + "\n"));
  }

  /** A key press in the frame, as Swing delivers it. Later, since it may open a modal dialog. */
  static void press(JFrame frame, int keyCode, int modifiers) {
    // Sent through the focus manager so the frame's key bindings see it as a real press; modifiers
    // are extended masks such as CTRL in the tests.
    SwingUtilities.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
        new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode,
                     KeyEvent.CHAR_UNDEFINED)));
  }

  static JMenuItem item(JFrame frame, String text) {
    // Only the direct items of each top-level menu are searched, not those in submenus.
    for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++)
      for (Component item : frame.getJMenuBar().getMenu(m).getMenuComponents())
        if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText()))
          return (JMenuItem) item;
    throw new AssertionError("no menu item " + text);
  }

  static JDialog dialog(String title) throws Exception {
    AtomicReference<Window> found = new AtomicReference<>();
    // Polls on the event thread for the first showing JDialog whose title matches exactly.
    await("dialog " + title, () -> {
      found.set(onEdt(() -> Arrays.stream(Window.getWindows())
          .filter(w -> w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle()))
          .findFirst().orElse(null)));
      return found.get() != null;
    });
    return (JDialog) found.get();
  }

  static <T extends Component> T find(Container container, Class<T> type) {
    // Depth-first in component order, returning the first match below the container and null when
    // none is found.
    for (Component child : container.getComponents()) {
      if (type.isInstance(child))
        return type.cast(child);
      if (child instanceof Container) {
        T found = find((Container) child, type);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
