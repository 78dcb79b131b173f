/*
 * Tests the program's CEF handlers, mostly on the shared browser of Viewer.FRAME. Key handling is
 * tested by building a CefKeyEvent through reflection and passing it to the client's onKeyEvent,
 * which returns whether the frame took the key; a taken zoom key then shows as a changed zoom
 * level. The download test follows a link on a server page and answers the Save chooser that
 * DownloadHandler opens. The context-menu test passes a proxy menu model to the client, and the
 * locale test runs a RequestHandler on a new CefRequest and reads back its Accept-Language header.
 */
package com.garritia.viewer;

import static com.garritia.viewer.Viewer.FRAME;
import static com.garritia.viewer.Viewer.SERVER;
import static com.garritia.viewer.Program.await;
import static com.garritia.viewer.Program.dialog;
import static com.garritia.viewer.Program.find;
import static com.garritia.viewer.Program.onEdt;
import static com.garritia.viewer.Program.run;
import static com.garritia.viewer.Program.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garritia.viewer.handler.RequestHandler;

import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFileChooser;

import org.cef.browser.CefBrowser;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefKeyboardHandler.CefKeyEvent;
import org.cef.handler.CefKeyboardHandler.CefKeyEvent.EventType;
import org.cef.handler.CefRequestHandler;
import org.cef.misc.BoolRef;
import org.cef.misc.EventFlags;
import org.cef.network.CefRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HandlerTest {
  /**
   * CEF's EventFlags bit for Ctrl (1 << 2); CONTROL | 2 below also sets the Shift bit.
   */
  private static final int CONTROL = 4;

  /**
   * Every test instance takes the same browser from the shared frame, so the tests see each
   * other's zoom and page.
   */
  private final CefBrowser browser_ = FRAME.getBrowser();

  @BeforeAll
  static void needsBrowser() {
    Program.needsBrowser();
  }

  @Test
  void listedShortcutsInThePageReachTheFrame() throws Exception {
    // Levels are compared with the level found at the start, so the test holds whatever zoom
    // earlier tests left: F8 gives start + 1.0, and F7 gives start again.
    double start = onEdt(browser_::getZoomLevel);
    // true means the client took the key; the zoom then changes later, which is why it is awaited.
    assertTrue(key(EventType.KEYEVENT_RAWKEYDOWN, 0, KeyEvent.VK_F8, false));
    await("zoom in from the page", () -> onEdt(browser_::getZoomLevel) == start + 1.0);
    assertTrue(key(EventType.KEYEVENT_RAWKEYDOWN, 0, KeyEvent.VK_F7, false));
    await("zoom out from the page", () -> onEdt(browser_::getZoomLevel) == start);
    // Caps Lock and Num Lock bits in the modifiers must not stop F8 from matching; the zoom is
    // left at start + 1.0.
    assertTrue(key(EventType.KEYEVENT_RAWKEYDOWN, EventFlags.EVENTFLAG_CAPS_LOCK_ON | EventFlags.EVENTFLAG_NUM_LOCK_ON,
                   KeyEvent.VK_F8, false), "with Caps Lock and Num Lock on");
    await("zoom in with the locks on", () -> onEdt(browser_::getZoomLevel) == start + 1.0);
  }

  @Test
  void otherKeysStayInThePage() throws Exception {
    // Every case must come back false, so the page keeps the key: a key in an editable field, a
    // key-up, an unlisted key or a listed key with other modifiers.
    assertFalse(key(EventType.KEYEVENT_RAWKEYDOWN, 0, KeyEvent.VK_F8, true), "editable field");
    assertFalse(key(EventType.KEYEVENT_KEYUP, 0, KeyEvent.VK_F8, false), "key-up");
    assertFalse(key(EventType.KEYEVENT_RAWKEYDOWN, CONTROL | 2, KeyEvent.VK_N, false), "Ctrl+Shift+N");
    assertFalse(key(EventType.KEYEVENT_RAWKEYDOWN, 0, KeyEvent.VK_N, false), "N alone");
    assertFalse(key(EventType.KEYEVENT_RAWKEYDOWN, CONTROL, KeyEvent.VK_F8, false), "Ctrl+F8");
    assertFalse(key(EventType.KEYEVENT_RAWKEYDOWN, 0, KeyEvent.VK_A, false), "unlisted");
  }

  @Test
  void aDownloadIsSavedWhereTheDialogSaysAndNotWhenCancelled() throws Exception {
    // Created under the working directory, so only this test's files end up in it.
    Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "download");
    Path target = dir.resolve("saved.txt");
    // The file is fetched straight over HTTP so the saved download can be compared with what the
    // server sends.
    String served = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(SERVER + "files/sample.txt")).build(),
        HttpResponse.BodyHandlers.ofString()).body();

    // DownloadHandler fills the chooser with the name the server suggests.
    JFileChooser chooser = followLink("download");
    assertEquals("sample.txt", chooser.getSelectedFile().getName());
    run(() -> {
      chooser.setSelectedFile(target.toFile());
      // Approving ends showSaveDialog with APPROVE_OPTION, so the handler continues the download
      // into target.
      chooser.approveSelection();
    });
    await("the download", () -> Files.exists(target) && Files.readString(target).equals(served));

    // CEF continues an unanswered download into the temp directory once its callback is collected.
    Path temp = Path.of(System.getProperty("java.io.tmpdir"), "sample.txt");
    // Deleted first, so that a file found there afterwards can only come from the cancelled
    // download.
    Files.deleteIfExists(temp);
    JFileChooser cancelled = followLink("cancel");
    run(() -> {
      cancelled.setSelectedFile(dir.resolve("cancelled.txt").toFile());
      cancelled.cancelSelection();
    });
    // The collection lets CEF drop the unanswered callback, and the 3 s pause gives a download
    // started that way time to appear.
    System.gc();
    Thread.sleep(3000);
    assertFalse(Files.exists(temp));
    // Only saved.txt: the cancelled download was written neither to the temp directory nor to the
    // chosen cancelled.txt.
    assertEquals(1, dir.toFile().list().length);
  }

  @Test
  void thePageGetsNoContextMenu() throws Exception {
    // Starts at 3 items, so a count of 0 can only come from clear.
    AtomicInteger items = new AtomicInteger(3);
    // Only what a menu model needs here: its count, and clear.
    CefMenuModel model = (CefMenuModel) Proxy.newProxyInstance(CefMenuModel.class.getClassLoader(),
        new Class<?>[]{CefMenuModel.class}, (proxy, method, args) -> {
          if (method.getName().equals("clear"))
            items.set(0);
          // getCount reports the counter; every other call, including clear, answers Boolean.TRUE.
          return method.getName().equals("getCount") ? items.get() : Boolean.TRUE;
        });
    // The client's callback is called directly with null params, so the handler must not need
    // them.
    run(() -> browser_.getClient().onBeforeContextMenu(browser_, browser_.getMainFrame(), null, model));
    assertEquals(0, model.getCount());
  }

  @Test
  void requestsCarryTheSavedLocale() throws Exception {
    // Empty properties fall back to "en_US", whose underscore becomes a hyphen to give "en-US";
    // "tr" has none and passes unchanged.
    assertEquals("en-US", acceptLanguage(new RequestHandler(new Properties())));
    Properties saved = new Properties();
    saved.setProperty("locale", "tr");
    assertEquals("tr", acceptLanguage(new RequestHandler(saved)));
  }

  private String acceptLanguage(CefRequestHandler handler) throws Exception {
    // A request created on its own and never sent; the handler sets the header on this object and
    // it is read back below.
    CefRequest request = CefRequest.create();
    request.setURL(SERVER);
    // The handler is looked up and its onBeforeResourceLoad called on the event thread.
    onEdt(() -> handler.getResourceRequestHandler(browser_, browser_.getMainFrame(), request, true, false, "",
                                                  new BoolRef())
                       .onBeforeResourceLoad(browser_, browser_.getMainFrame(), request));
    return request.getHeaderByName("Accept-Language");
  }

  /** Clicks the download link on a page of its own, so the click finds that page in place. */
  private JFileChooser followLink(String page) throws Exception {
    // show waits until the page's text names its path, so the link clicked below is on this page.
    show(browser_, page);
    run(() -> browser_.executeJavaScript("document.querySelector('a').click()", SERVER, 0));
    // The handler's chooser shows in a dialog titled "Save"; find returns the first JFileChooser
    // inside it.
    return find(dialog("Save"), JFileChooser.class);
  }

  /** A key as CEF reports it to the program's client. */
  private boolean key(EventType type, int modifiers, int keyCode, boolean editable) throws Exception {
    // CefKeyEvent cannot be built with new from here, so its constructor is made accessible
    // through reflection.
    Constructor<CefKeyEvent> create = CefKeyEvent.class.getDeclaredConstructor(
        EventType.class, int.class, int.class, int.class, boolean.class, char.class, char.class, boolean.class);
    create.setAccessible(true);
    // The key code goes in as the third argument and editable as the last; all other fields are 0,
    // false or '\0'.
    CefKeyEvent event = create.newInstance(type, modifiers, keyCode, 0, false, '\0', '\0', editable);
    return browser_.getClient().onKeyEvent(browser_, event);
  }
}
