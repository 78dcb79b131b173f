/*
 * A browser window that loads a server address from viewer.properties, builds CEF the first time a
 * window is created, and gives each window its own client, handlers and browser. The menu items
 * and root-pane shortcuts share the same ActionListener fields, so each command behaves the same
 * from either place. Those listeners read per-window state: the load handler updates isLoading_,
 * the zoom actions keep a running zoomLevel_, and the DevTools flag stops a second dialog from
 * opening. The settings dialog writes the server and locale back to the file and reloads the page.
 * The locale is used only when CEF is built.
 */
package com.garritia.viewer;

import com.garritia.viewer.dialog.DevToolsDialog;
import com.garritia.viewer.handler.AppHandler;
import com.garritia.viewer.handler.ContextMenuHandler;
import com.garritia.viewer.handler.DownloadHandler;
import com.garritia.viewer.handler.KeyboardHandler;
import com.garritia.viewer.handler.ProgressHandler;
import com.garritia.viewer.handler.RequestHandler;
import com.garritia.viewer.ui.JCustomMenuItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.CefInitializationException;
import me.friwi.jcefmaven.UnsupportedPlatformException;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.OS;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.misc.CefPdfPrintSettings;

public class MainFrame extends BrowserFrame {
  private static final Logger log_ = Logger.getLogger(MainFrame.class.getName());

  /**
   * Updated by the load handler's onLoadingStateChange; the refresh actions read it to stop a load
   * that is still running before they reload.
   */
  private boolean isLoading_ = false;
  private boolean isDevToolsVisible_ = false;
  private boolean isFullScreen_ = false;
  /**
   * Starts at 0 for each window and changes by exactly 1.0 per press, with no clamp: F8 twice
   * gives 2.0, then F7 gives 1.0.
   */
  private double zoomLevel_ = 0;
  /**
   * Filled by loadSettings before CEF is built. Read for the server address and the locale, and
   * passed to the RequestHandler.
   */
  private final Properties properties = new Properties();

  private final ActionListener fullScreenAction = e -> fullscreen();

  private final ActionListener refreshAction = e -> {
    if (isLoading_)
      browser_.stopLoad();
    browser_.reload();
  };

  private final ActionListener forceRefreshAction = e -> {
    if (isLoading_)
      browser_.stopLoad();
    browser_.reloadIgnoreCache();
  };

  private final ActionListener zoomOutAction = e -> browser_.setZoomLevel(zoomLevel_ -= 1.0);

  private final ActionListener zoomInAction = e -> browser_.setZoomLevel(zoomLevel_ += 1.0);

  private final ActionListener newWindowAction = e -> createMainFrame();

  private final ActionListener printAction = e -> browser_.print();

  private final ActionListener printToPdfAction = e -> {
    JFileChooser fc = new JFileChooser();
    if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      File selectedFile = fc.getSelectedFile();
      if (selectedFile != null) {
        // The suffix check ignores case, so "Report.PDF" is kept as it is and "report" becomes
        // "report.pdf".
        if (!selectedFile.getAbsolutePath().toLowerCase().endsWith(".pdf"))
          selectedFile = new File(selectedFile.getAbsolutePath() + ".pdf");
        CefPdfPrintSettings pdfSettings = new CefPdfPrintSettings();
        pdfSettings.display_header_footer = true;
        pdfSettings.print_background = true;
        pdfSettings.landscape = true;
        pdfSettings.paper_width = 8.5;
        pdfSettings.paper_height = 11;
        // The callback gets the path and a success flag. The result dialog is posted to the Swing
        // event thread, not shown from the callback.
        browser_.printToPDF(selectedFile.getAbsolutePath(), pdfSettings,
          (path, ok) -> SwingUtilities.invokeLater(() -> {
            if (ok)
              JOptionPane.showMessageDialog(this, "PDF saved to " + path, "Success", JOptionPane.INFORMATION_MESSAGE);
            else
              JOptionPane.showMessageDialog(this, "PDF failed", "Failed", JOptionPane.ERROR_MESSAGE);
          }));
      }
    }
  };

  private final ActionListener showDevToolsAction = e -> {
    // The flag allows one DevTools dialog per window. The component listener clears it when the
    // dialog is hidden, so the shortcut can open a new one.
    if (!isDevToolsVisible_) {
      DevToolsDialog devToolsDlg = new DevToolsDialog(this, "DEV Tools", browser_);
      devToolsDlg.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentHidden(ComponentEvent e) {
          isDevToolsVisible_ = false;
        }
      });
      devToolsDlg.setVisible(true);
      isDevToolsVisible_ = true;
    }
  };

  private final ActionListener settingsAction = e -> {
    JTextField server = new JTextField(properties.getProperty("server"), 30);
    // The verifier keeps focus in the field while its text is not a valid URL.
    server.setInputVerifier(new URLVerifier());
    JComboBox<String> locale = new JComboBox<>(new String[]{"en_US", "tr"});
    locale.setSelectedItem(properties.getProperty("locale", "en_US"));
    Object[] message = {
            "Server: ", server,
            "Locale:", locale,
    };

    // DEFAULT_OPTION shows a single OK button. Closing the dialog returns CLOSED_OPTION, so
    // nothing is saved or reloaded in that case.
    int option = JOptionPane.showConfirmDialog(this, message, "Settings", JOptionPane.DEFAULT_OPTION);

    if (option == JOptionPane.OK_OPTION) {
      saveSettings(server.getText(), locale.getSelectedItem().toString());
      // The page is reloaded from the stored property, which now holds the value just entered.
      browser_.loadURL(properties.getProperty("server"));
    }
  };

  /**
   * CEF is built once per process, and later windows reuse the instance. If the build fails, the
   * frame is left without a browser, and its caller does not show it.
   */
  public MainFrame() {
    loadSettings();

    CefApp cefApp;
    // Only the first window builds CEF. Later windows get here with CEF already initialized and
    // take the existing instance.
    if (CefApp.getState() != CefApp.CefAppState.INITIALIZED) {
      CefAppBuilder builder = new CefAppBuilder();
      // Windowless rendering is enabled only on Linux; other platforms use windowed rendering.
      builder.getCefSettings().windowless_rendering_enabled = OS.isLinux();
      builder.getCefSettings().background_color =
        builder.getCefSettings().new ColorType(100, 255, 242, 211);
      // Resolved against the working directory, so browser storage persists between runs started
      // from the same directory.
      builder.getCefSettings().cache_path = new File("local_storage").getAbsolutePath();
      builder.getCefSettings().locale = properties.getProperty("locale", "en_US");
      builder.getCefSettings().log_severity = CefSettings.LogSeverity.LOGSEVERITY_DISABLE;
      builder.getJcefArgs().add("--autoplay-policy=no-user-gesture-required");
      builder.getCefSettings().command_line_args_disabled = true;

      ProgressHandler progressHandler = new ProgressHandler(this);
      builder.setProgressHandler(progressHandler);
      builder.setAppHandler(new AppHandler());
      try {
        cefApp = builder.build();
      } catch (IOException | UnsupportedPlatformException | InterruptedException | CefInitializationException e) {
        // On failure the progress window is closed, the error is shown and the frame is disposed
        // with no client or menu bar.
        log_.log(Level.SEVERE, "Chromium could not be started", e);
        progressHandler.dispose();
        JOptionPane.showMessageDialog(this, "Chromium could not be started: " + e, "Start failed", JOptionPane.ERROR_MESSAGE);
        dispose();
        return;
      }
    }
    else {
      cefApp = CefApp.getInstance();
    }

    // Each window gets its own client, so the handlers added below apply only to this window's
    // browser.
    CefClient client = cefApp.createClient();

    client.addContextMenuHandler(new ContextMenuHandler());
    client.addDownloadHandler(new DownloadHandler(this));
    client.addKeyboardHandler(new KeyboardHandler(this));
    client.addRequestHandler(new RequestHandler(properties));
    client.addLoadHandler(new CefLoadHandlerAdapter() {
      @Override
      public void onLoadingStateChange(CefBrowser browser, boolean isLoading, boolean canGoBack, boolean canGoForward) {
        isLoading_ = isLoading;
      }

      @Override
      public void onLoadError(CefBrowser browser, CefFrame frame,
                              CefLoadHandler.ErrorCode errorCode, String errorText, String failedUrl) {
        // Aborted loads, such as one cut off by stopLoad in the refresh actions, are neither
        // logged nor stopped again.
        if (errorCode != CefLoadHandler.ErrorCode.ERR_NONE && errorCode != CefLoadHandler.ErrorCode.ERR_ABORTED) {
          log_.warning("Failed to load " + failedUrl + "\nCause: " + errorCode + (errorText == null ? "" : " " + errorText));
          browser.stopLoad();
        }
      }
    });

    // Falls back to the Orbital address when no server is saved. The two false arguments ask for a
    // windowed, non-transparent browser.
    CefBrowser browser = client.createBrowser(properties.getProperty("server", "https://orbital.example"), false, false, null);
    // setBrowser must run before getBrowser is used below, since the browser field is still null
    // until then.
    setBrowser(browser);

    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.add(getBrowser().getUIComponent(), BorderLayout.CENTER);
    setJMenuBar(createJMenuBar());
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    registerKeyboardActions();
  }

  /**
   * The same commands are bound on the root pane as well as through menu accelerators, so the
   * shortcuts do not depend on the menu bar, which fullscreen hides.
   */
  private void registerKeyboardActions() {
    int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    getRootPane().registerKeyboardAction(fullScreenAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(refreshAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(forceRefreshAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F5, menuShortcutKeyMask),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(zoomInAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(zoomOutAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(showDevToolsAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(newWindowAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_N, menuShortcutKeyMask),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(printAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_P, menuShortcutKeyMask),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().registerKeyboardAction(printToPdfAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutKeyMask),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * Swing allows setUndecorated only on a frame that is not displayable, so each branch disposes
   * the window first and shows it again at the end. The flag flips only after the switch, so each
   * call toggles the mode.
   */
  private void fullscreen() {
    if (isFullScreen_) {
      dispose();
      setUndecorated(false);
      getJMenuBar().setVisible(true);
      getGraphicsConfiguration().getDevice().setFullScreenWindow(null);
      setVisible(true);
    }
    else {
      dispose();
      setUndecorated(true);
      getJMenuBar().setVisible(false);
      getGraphicsConfiguration().getDevice().setFullScreenWindow(this);
      setVisible(true);
    }
    isFullScreen_ = !isFullScreen_;
  }

  private JMenuBar createJMenuBar() {
    JMenuBar jMenuBar = new JMenuBar();

    JMenu fileMenu = new JMenu("File");
    JMenuItem newWindow = new JCustomMenuItem("New window");
    newWindow.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    newWindow.addActionListener(newWindowAction);
    fileMenu.add(newWindow);
    JMenuItem printItem = new JCustomMenuItem("Print...");
    printItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    printItem.addActionListener(printAction);
    fileMenu.add(printItem);
    JMenuItem printToPdfItem = new JCustomMenuItem("Print to PDF");
    printToPdfItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    printToPdfItem.addActionListener(printToPdfAction);
    fileMenu.add(printToPdfItem);
    fileMenu.addSeparator();
    JMenuItem showDevTools = new JCustomMenuItem("Show DevTools");
    showDevTools.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
    showDevTools.addActionListener(showDevToolsAction);
    fileMenu.add(showDevTools);
    fileMenu.addSeparator();
    JMenuItem settingsItem = new JCustomMenuItem("Settings");
    settingsItem.addActionListener(settingsAction);
    fileMenu.add(settingsItem);
    fileMenu.addSeparator();
    JMenuItem exitItem = new JCustomMenuItem("Exit");
    // Posting a WINDOW_CLOSING event sends Exit through the same two-step close as the window's
    // close button.
    exitItem.addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
    fileMenu.add(exitItem);

    JMenu viewMenu = new JMenu("View");
    JMenuItem refreshItem = new JCustomMenuItem("Refresh");
    refreshItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
    refreshItem.addActionListener(refreshAction);
    viewMenu.add(refreshItem);
    JMenuItem forceRefreshItem = new JCustomMenuItem("Force Refresh");
    forceRefreshItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    forceRefreshItem.addActionListener(forceRefreshAction);
    viewMenu.add(forceRefreshItem);
    JMenuItem zoomOutItem = new JCustomMenuItem("Zoom Out");
    zoomOutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
    zoomOutItem.addActionListener(zoomOutAction);
    viewMenu.add(zoomOutItem);
    JMenuItem zoomInItem = new JCustomMenuItem("Zoom In");
    zoomInItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
    zoomInItem.addActionListener(zoomInAction);
    viewMenu.add(zoomInItem);
    JMenuItem fullScreenItem = new JCustomMenuItem("Enter Fullscreen");
    fullScreenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
    fullScreenItem.addActionListener(fullScreenAction);
    viewMenu.add(fullScreenItem);

    JMenu helpMenu = new JMenu("Help");
    JMenuItem orbitalItem = new JCustomMenuItem("Orbital");
    // The action command carries the URL that the listener loads.
    orbitalItem.setActionCommand("https://orbital.example");
    orbitalItem.addActionListener(e -> browser_.loadURL(e.getActionCommand()));
    helpMenu.add(orbitalItem);

    jMenuBar.add(fileMenu);
    jMenuBar.add(viewMenu);
    jMenuBar.add(helpMenu);
    return jMenuBar;
  }

  /**
   * Writes every loaded property to viewer.properties in the working directory. If the file cannot
   * be opened, memory stays unchanged. If writing fails after that, memory holds the new values
   * but the file does not. Either failure is shown.
   */
  private void saveSettings(String server, String locale) {
    try(final FileOutputStream fileOutputStream = new FileOutputStream("viewer.properties")) {
      properties.setProperty("server", server);
      properties.setProperty("locale", locale);
      // store writes every entry in the Properties object, including keys loaded from the file
      // that this dialog does not edit.
      properties.store(fileOutputStream, null);
    } catch (IOException e) {
      JOptionPane.showMessageDialog(this, "Settings not saved: " + e.getMessage(), "Settings", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * A missing or unreadable file is ignored, so properties stays empty and the built-in server and
   * locale defaults apply.
   */
  private void loadSettings() {
    try(final FileInputStream fileInputStream = new FileInputStream("viewer.properties")) {
      properties.load(fileInputStream);
    } catch (IOException ignore) {
    }
  }

  /**
   * A frame whose CEF build failed has no browser and is never shown. Its constructor has already
   * reported the error.
   */
  private static void createMainFrame() {
    MainFrame frame = new MainFrame();
    if (frame.getBrowser() == null)
      return;
    frame.setIconImage(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("/icons/garritia.png")));
    frame.setTitle("Orbital Viewer");
    frame.setMinimumSize(new Dimension(800, 600));
    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
    frame.setVisible(true);
  }

  public static void main(String[] args) {
    createMainFrame();
  }

  /**
   * Checks the server field: the text must parse as a URL and convert to a URI. For example,
   * "orbital.example" has no protocol, so it is rejected.
   */
  private class URLVerifier extends InputVerifier {
    @Override
    public boolean shouldYieldFocus(JComponent input) {
      // When the text fails, the error is shown and false keeps focus in the field until the input
      // is corrected.
      boolean verified = verify(input);
      if (!verified) {
        JOptionPane.showMessageDialog(MainFrame.this,
                "Enter a valid url like https://orbital.example",
                "Server URL",
                JOptionPane.ERROR_MESSAGE);
      }
      return verified;
    }

    @Override
    public boolean verify(JComponent input) {
      // The cast relies on this verifier being attached only to a text component; here that is the
      // server JTextField.
      JTextComponent textComponent = (JTextComponent)input;
      String text = textComponent.getText();
      try {
        new URL(text).toURI();
        return true;
      } catch (URISyntaxException | MalformedURLException ex) {
        return false;
      }
    }
  }
}
