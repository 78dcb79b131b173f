/*
 * Tests how browser windows close. Both tests run against the program's own window that
 * Viewer.FRAME holds. One opens a second MainFrame in this JVM, removes its browser with
 * removeBrowser and checks that the action given to it runs once, including after the window is
 * then closed. The other starts this class's main() as a separate Java process in its own
 * directory, with a viewer.properties naming a newly started server, and reads that process's
 * output until it prints "closed".
 */
package com.garritia.viewer;

import static com.garritia.viewer.Viewer.FRAME;
import static com.garritia.viewer.Program.await;
import static com.garritia.viewer.Program.item;
import static com.garritia.viewer.Program.onEdt;
import static com.garritia.viewer.Program.run;
import static com.garritia.viewer.Program.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BrowserFrameTest {
  /**
   * The assumption in Program.needsBrowser skips every test here when os.arch is not amd64.
   */
  @BeforeAll
  static void needsBrowser() {
    Program.needsBrowser();
  }

  @Test
  void removeBrowserRunsItsActionOnceThenAClosedFrameGoesAtOnce() throws Exception {
    // A second window beside the program's own, on its CEF.
    assertTrue(FRAME.isShowing());
    // The frame is built and shown on the event thread, and onEdt hands it back to the test
    // thread.
    MainFrame frame = onEdt(() -> {
      MainFrame opened = new MainFrame();
      opened.setSize(800, 600);
      opened.setVisible(true);
      return opened;
    });
    // text gives "" until the page has loaded, so await keeps polling until the text contains
    // "Request".
    await("its browser", () -> text(frame.getBrowser()).contains("Request"));
    AtomicInteger runs = new AtomicInteger();
    // run returns when removeBrowser has returned, but the action can come later, so its count is
    // awaited.
    run(() -> frame.removeBrowser(runs::incrementAndGet));
    await("the action", () -> runs.get() == 1);
    assertNull(frame.getBrowser());
    // With its browser already gone, closing the window has to dispose it at once, so
    // isDisplayable is checked with no wait.
    run(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    assertFalse(onEdt(frame::isDisplayable));
    // The pause gives a second run of the action time to happen before the count is checked again.
    Thread.sleep(500);
    assertEquals(1, runs.get());
  }

  @Test
  void exitTakesTheTwoStepCloseInItsOwnProgram() throws Exception {
    // resolveSibling places the directory beside the current one, so the child process reads its
    // own viewer.properties.
    Path dir = Files.createDirectories(Path.of("").toAbsolutePath().resolveSibling("exit-run"));
    Files.writeString(dir.resolve("viewer.properties"), "server=" + Program.startServer() + "\n");
    // The child gets the same classpath and this class as its main class, so it runs main() below;
    // stderr is merged into the output read here.
    Process program = new ProcessBuilder(Program.JAVA,
        "-cp", System.getProperty("java.class.path"), BrowserFrameTest.class.getName())
        .directory(dir.toFile()).redirectErrorStream(true).start();
    try (BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()))) {
      String line;
      // Reads until "closed" or the end of the stream; at the end, line is null and the assertion
      // below fails.
      while ((line = out.readLine()) != null && !line.equals("closed"))
        ;
      assertEquals("closed", line);
      // CEF reports no windowed browser closed on Linux/X11, so CefApp is not disposed there and
      // AppHandler never ends the program.
      if (!program.waitFor(10, TimeUnit.SECONDS)) {
        // A child still running after 10 s is destroyed along with its descendant processes, and
        // the test does not fail on that.
        program.descendants().forEach(ProcessHandle::destroy);
        program.destroy();
      }
    }
  }

  /** The program for the Exit test: it starts as main() starts it and quits through File > Exit. */
  public static void main(String[] args) throws Exception {
    // The program starts as a normal launch starts it; started() then finds the MainFrame that
    // main opened.
    MainFrame.main(args);
    MainFrame frame = Program.started();
    await("the server's page", () -> text(frame.getBrowser()).contains("Request"));
    // The click is queued rather than waited for, so this thread can go on to wait for the window
    // to close.
    SwingUtilities.invokeLater(item(frame, "Exit")::doClick);
    await("the window closed", () -> !onEdt(frame::isDisplayable));
    // The parent test reads this line to learn that the window closed.
    System.out.println("closed");
  }
}
