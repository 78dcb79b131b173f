package com.garritia.viewer;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The program as main() starts it, once for all tests in this JVM (CEF starts once per JVM), with
 * viewer.properties pointing at the stand-in server in stubs/.
 */
final class Viewer {
  static final String SERVER;
  static final MainFrame FRAME;

  static {
    try {
      SERVER = Program.startServer();
      Files.writeString(Path.of("viewer.properties"), "server=" + SERVER + "\n");
      MainFrame.main(new String[0]);
      // Not on the event thread: a lambda of this class would wait there for this initialiser.
      FRAME = Program.started();
      Program.await("the server's page", () -> Program.text(FRAME.getBrowser()).contains("Request"));
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }
}
