/*
 * Tests the viewer's main window driven as a user would, through menu items, key presses sent
 * through the focus manager, and dialogs found by title and answered. Most tests share one frame
 * and browser, so each measures against the state it finds, such as the zoom level or the page
 * text, and some load a page again at the end. The failed-start test runs this class's main() in a
 * separate JVM with an unknown os.arch, where a helper thread closes the error dialog and the test
 * checks the logged error in that JVM's output.
 */
package com.garritia.viewer;

import static com.garritia.viewer.Viewer.FRAME;
import static com.garritia.viewer.Viewer.SERVER;
import static com.garritia.viewer.Program.await;
import static com.garritia.viewer.Program.dialog;
import static com.garritia.viewer.Program.find;
import static com.garritia.viewer.Program.item;
import static com.garritia.viewer.Program.onEdt;
import static com.garritia.viewer.Program.press;
import static com.garritia.viewer.Program.run;
import static com.garritia.viewer.Program.show;
import static com.garritia.viewer.Program.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garritia.viewer.dialog.ProgressDialog;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefLoadHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainFrameTest {
  /**
   * The toolkit's menu shortcut mask, used as the modifier for every Ctrl shortcut pressed below.
   */
  private static final int CTRL = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

  private final CefBrowser browser_ = FRAME.getBrowser();

  @BeforeAll
  static void needsBrowser() {
    Program.needsBrowser();
  }

  @Test
  void startShowsTheServerInTheViewerWindow() throws Exception {
    assertEquals("Orbital Viewer", FRAME.getTitle());
    assertNotNull(FRAME.getIconImage());
    // By the time the page shows text, the progress dialog must no longer be showing.
    assertTrue(text(browser_).startsWith("Orbital"));
    assertFalse(onEdt(() -> Arrays.stream(Window.getWindows())
        .anyMatch(w -> w instanceof ProgressDialog && w.isShowing())), "progress dialog still shown");
  }

  @Test
  void aStartWithoutChromiumShowsItsErrorAndEnds() throws Exception {
    // A directory of its own beside the current one, so the child process starts with no
    // viewer.properties from the other tests.
    Path dir = Files.createDirectories(Path.of("").toAbsolutePath().resolveSibling("failed-start"));
    // jcefmaven has no Chromium for this machine, so the build fails before anything is fetched.
    Process program = new ProcessBuilder(Program.JAVA, "-Dos.arch=none",
        "-cp", System.getProperty("java.class.path"), MainFrameTest.class.getName())
        .directory(dir.toFile()).redirectErrorStream(true).start();
    try {
      // The child must end by itself within 60 s once its error dialog is closed; the output is
      // read only after that, so readAllBytes does not block.
      assertTrue(program.waitFor(60, TimeUnit.SECONDS), "the program still runs");
      String out = new String(program.getInputStream().readAllBytes());
      // The console output of java.util.logging puts the level before the message, which this
      // string matches; stderr is part of the output read here.
      assertTrue(out.contains("SEVERE: Chromium could not be started"), out);
    } finally {
      // Destroying in finally also ends a child that was still running when the wait timed out.
      program.destroy();
    }
  }

  /** The program for the failed start: main() as it starts, its error closed as a user would. */
  public static void main(String[] args) throws Exception {
    // Started before main, since dialog() keeps polling until the error dialog shows.
    new Thread(() -> {
      try {
        JDialog error = dialog("Start failed");
        // The first JButton inside the dialog is clicked, as a user would close it.
        run(() -> find(error, JButton.class).doClick());
      } catch (Exception e) {
        // A Runnable cannot throw a checked exception, so the failure is wrapped.
        throw new IllegalStateException(e);
      }
    }).start();
    MainFrame.main(args);
  }

  @Test
  void settingsRefuseABadUrlThenSaveAndLoadTheServer() throws Exception {
    // The click is queued rather than waited for, as press() does, since it opens a dialog that
    // can hold the event thread.
    SwingUtilities.invokeLater(item(FRAME, "Settings")::doClick);
    JDialog settings = dialog("Settings");
    JTextField server = find(settings, JTextField.class);
    JComboBox<?> locale = find(settings, JComboBox.class);

    // Text that the field's InputVerifier has to refuse.
    run(() -> server.setText("not a url"));
    // What Swing asks when the field would lose focus.
    SwingUtilities.invokeLater(() -> server.getInputVerifier().shouldYieldFocus(server, locale));
    // The refusal shows as its own dialog titled "Server URL" with the message asserted below.
    JOptionPane refusal = find(dialog("Server URL"), JOptionPane.class);
    assertEquals("Enter a valid url like https://orbital.example", refusal.getMessage());
    // One event-thread run closes the refusal, enters a valid server and the "tr" locale, then
    // presses OK.
    run(() -> {
      refusal.setValue(JOptionPane.OK_OPTION);
      server.setText(SERVER + "saved");
      locale.setSelectedItem("tr");
      // What its OK button does.
      find(settings, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
    });

    // The server's page names the path it was asked for, so ": /saved" shows that the browser now
    // loads from the saved server.
    await("the saved server", () -> text(browser_).contains(": /saved\n"));
    Properties saved = new Properties();
    // The relative path reads the file from the test's working directory, where Settings saved it.
    try (FileInputStream in = new FileInputStream("viewer.properties")) {
      saved.load(in);
    }
    assertEquals(SERVER + "saved", saved.getProperty("server"));
    assertEquals("tr", saved.getProperty("locale"));
  }

  @Test
  void refreshAndForceRefreshFetchThePageAgain() throws Exception {
    // The awaits need the text to differ from the previous fetch, so this page changes on every
    // fetch; F5 refreshes and Ctrl+F5 forces a refresh.
    show(browser_, "refresh");
    String first = text(browser_);
    press(FRAME, KeyEvent.VK_F5, 0);
    await("a refresh", () -> text(browser_).contains(": /refresh\n") && !text(browser_).equals(first));
    String second = text(browser_);
    press(FRAME, KeyEvent.VK_F5, CTRL);
    await("a force refresh", () -> text(browser_).contains(": /refresh\n") && !text(browser_).equals(second));
  }

  @Test
  void zoomStepsByOneLevel() throws Exception {
    // Measured from the start level: three F8 presses give start + 3.0, then one F7 gives start +
    // 2.0, where the zoom is left.
    double start = onEdt(browser_::getZoomLevel);
    for (int i = 0; i < 3; i++)
      press(FRAME, KeyEvent.VK_F8, 0);
    await("zoom in", () -> onEdt(browser_::getZoomLevel) == start + 3.0);
    press(FRAME, KeyEvent.VK_F7, 0);
    await("zoom out", () -> onEdt(browser_::getZoomLevel) == start + 2.0);
  }

  @Test
  void fullScreenHidesTheFrameDecorationAndMenuAndBack() throws Exception {
    // F11 toggles: first the frame must show again undecorated with its menu bar hidden, then
    // decorated with its menu bar back.
    press(FRAME, KeyEvent.VK_F11, 0);
    await("full screen", () -> onEdt(() -> FRAME.isShowing() && FRAME.isUndecorated() && !FRAME.getJMenuBar().isVisible()));
    press(FRAME, KeyEvent.VK_F11, 0);
    await("the window", () -> onEdt(() -> FRAME.isShowing() && !FRAME.isUndecorated() && FRAME.getJMenuBar().isVisible()));
  }

  @Test
  void newWindowOpensAnotherBrowserOnTheSameCef() throws Exception {
    // frames() counts only showing MainFrames, so windows closed by earlier tests are not counted.
    int before = onEdt(() -> frames().size());
    press(FRAME, KeyEvent.VK_N, CTRL);
    await("a new window", () -> onEdt(() -> frames().size()) == before + 1);
    // The last showing MainFrame in Frame.getFrames order is taken as the new one.
    MainFrame opened = onEdt(() -> frames().get(frames().size() - 1));
    assertNotEquals(browser_, opened.getBrowser());
    // A different browser, but with a client of the same class.
    assertEquals(browser_.getClient().getClass(), opened.getBrowser().getClient().getClass());
    await("its page", () -> text(opened.getBrowser()).contains("Request"));
  }

  @Test
  void printToPdfKeepsAPdfExtensionInAnyCaseAndAddsOneOtherwise() throws Exception {
    Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "pdf");
    // Pairs of chosen name and expected file: "report.PDF" is kept as it is, since the extension
    // check ignores case, and "report" becomes "report.pdf".
    for (String[] names : new String[][]{{"report.PDF", "report.PDF"}, {"report", "report.pdf"}}) {
      press(FRAME, KeyEvent.VK_S, CTRL);
      JFileChooser chooser = find(dialog("Save"), JFileChooser.class);
      run(() -> {
        chooser.setSelectedFile(dir.resolve(names[0]).toFile());
        chooser.approveSelection();
      });
      // The success dialog names the full path the PDF was written to.
      JOptionPane success = find(dialog("Success"), JOptionPane.class);
      Path pdf = dir.resolve(names[1]);
      assertEquals("PDF saved to " + pdf, success.getMessage());
      run(() -> success.setValue(JOptionPane.OK_OPTION));
      // A PDF file starts with the four bytes "%PDF".
      assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4));
    }
    // Exactly two files, so no second extension was added to report.PDF.
    assertEquals(2, dir.toFile().list().length);
  }

  @Test
  void printReachesTheBrowserAndTheWindowStaysUsable() throws Exception {
    // No printer exists here: what can be seen is that Ctrl+P is bound and the page goes on working.
    assertEquals(KeyEvent.VK_P, item(FRAME, "Print...").getAccelerator().getKeyCode());
    // Loading a page afterwards shows that the browser still works after Ctrl+P.
    press(FRAME, KeyEvent.VK_P, CTRL);
    show(browser_, "after-print");
  }

  @Test
  void devToolsOpenOnceAtATimeAndAgainAfterClosing() throws Exception {
    // A second F12 must not open a second DevTools dialog; the pause gives one time to appear
    // before the windows are counted.
    press(FRAME, KeyEvent.VK_F12, 0);
    JDialog devTools = dialog("DEV Tools");
    press(FRAME, KeyEvent.VK_F12, 0);
    Thread.sleep(1000);
    assertEquals(1, onEdt(() -> Arrays.stream(Window.getWindows())
        .filter(w -> w.isShowing() && w instanceof JDialog && "DEV Tools".equals(((JDialog) w).getTitle())).count()));

    // Closing hides the dialog and DevToolsDialog then disposes it, so isDisplayable turns false
    // and the next F12 opens a new one.
    run(() -> devTools.dispatchEvent(new WindowEvent(devTools, WindowEvent.WINDOW_CLOSING)));
    await("DevTools closed", () -> !onEdt(devTools::isDisplayable));
    press(FRAME, KeyEvent.VK_F12, 0);
    JDialog again = dialog("DEV Tools");
    // Closed at the end so that later tests find no DevTools dialog.
    run(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
  }

  @Test
  void helpOrbitalLoadsItsActionCommand() throws Exception {
    JMenuItem orbital = item(FRAME, "Orbital");
    // The item loads the URL kept in its action command.
    assertEquals("https://orbital.example", orbital.getActionCommand());
    // Pointed at the stand-in, since the Orbital server can't be reached here.
    run(() -> {
      // Pointed at the help path of the test server for one click, then restored in the same
      // event-thread run.
      orbital.setActionCommand(SERVER + "help");
      orbital.doClick();
      orbital.setActionCommand("https://orbital.example");
    });
    await("the help page", () -> text(browser_).contains(": /help\n"));
  }

  @Test
  void failedLoadsAreLoggedWithUrlAndCauseButAbortedOnesAreNot() throws Exception {
    List<String> logged = new CopyOnWriteArrayList<>();
    Logger log = Logger.getLogger(MainFrame.class.getName());
    // Every record from MainFrame's logger passes through this filter, which stores its message;
    // add returns true, so records are still published.
    log.setFilter(record -> logged.add(record.getMessage()));
    try {
      int closedPort;
      // Binding port 0 takes a free port, and closing the socket leaves no listener, so a load to
      // it is refused.
      try (ServerSocket socket = new ServerSocket(0)) {
        closedPort = socket.getLocalPort();
      }
      String url = "http://127.0.0.1:" + closedPort + "/";
      run(() -> browser_.loadURL(url));
      // The logged message starts with the URL and then, on the next line, the cause.
      await("the failure logged", () -> logged.stream().anyMatch(
          m -> m.startsWith("Failed to load " + url + "\nCause: ERR_CONNECTION_REFUSED")));
      // CEF drops a load issued before its (empty) error page has replaced the page and loaded.
      await("the error page", () -> !text(browser_).contains("Request") && !browser_.isLoading());
      logged.clear();
      run(() -> {
        // onLoadError is called directly with ERR_ABORTED, and nothing may be logged for it.
        browser_.getClient().onLoadError(browser_, browser_.getMainFrame(), CefLoadHandler.ErrorCode.ERR_ABORTED,
                                         "net::ERR_ABORTED", SERVER);
      });
      assertEquals(List.of(), logged);
    } finally {
      // The filter is removed in finally, so the logger behaves normally even when an assertion
      // fails.
      log.setFilter(null);
    }
    // The server's root page is loaded again for the tests that follow.
    show(browser_, "");
  }

  /**
   * Showing MainFrames only, in Frame.getFrames order.
   */
  private static List<MainFrame> frames() {
    List<MainFrame> frames = new ArrayList<>();
    for (Frame frame : Frame.getFrames())
      if (frame instanceof MainFrame && frame.isShowing())
        frames.add((MainFrame) frame);
    return frames;
  }
}
