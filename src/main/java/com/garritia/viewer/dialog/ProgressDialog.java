package com.garritia.viewer.dialog;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Shows the state of the CEF start. Not modal, so the start goes on while it is shown.
 */
public class ProgressDialog extends JDialog {
  private final JLabel stateLabel_ = new JLabel(" ");
  private final JProgressBar progressBar_ = new JProgressBar(0, 100);

  public ProgressDialog(Frame owner) {
    super(owner, "Orbital Viewer", false);
    JPanel panel = new JPanel(new BorderLayout(0, 8));
    panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    panel.add(stateLabel_, BorderLayout.NORTH);
    panel.add(progressBar_, BorderLayout.CENTER);
    add(panel);
    setSize(360, 110);
    setResizable(false);
  }

  /**
   * A percent of -1 (EnumProgress.NO_ESTIMATION) shows an indeterminate bar.
   */
  public void update(String state, float percent) {
    stateLabel_.setText(state);
    progressBar_.setIndeterminate(percent < 0);
    if (percent >= 0)
      progressBar_.setValue(Math.round(percent));
  }
}
