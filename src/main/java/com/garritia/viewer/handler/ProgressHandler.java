/*
 * Opens a progress dialog over the main frame on construction and sends each progress callback to
 * the Swing event thread. There it updates the dialog's text and percentage until the INITIALIZED
 * state closes it.
 */
package com.garritia.viewer.handler;

import com.garritia.viewer.MainFrame;
import com.garritia.viewer.dialog.ProgressDialog;

import javax.swing.SwingUtilities;

import me.friwi.jcefmaven.EnumProgress;
import me.friwi.jcefmaven.IProgressHandler;

public class ProgressHandler implements IProgressHandler {

  private final ProgressDialog progressDialog;

  public ProgressHandler(MainFrame owner) {
    progressDialog = new ProgressDialog(owner);
    progressDialog.setLocationRelativeTo(owner);
    progressDialog.setVisible(true);
  }

  @Override
  public void handleProgress(EnumProgress state, float percent) {
    SwingUtilities.invokeLater(() -> {
      if (state == EnumProgress.INITIALIZED) {
        progressDialog.dispose();
      } else {
        progressDialog.update(state.toString(), percent);
      }
    });
  }

  /**
   * Closes the dialog at once instead of queuing the close on the event thread as handleProgress
   * does.
   */
  public void dispose() {
    progressDialog.dispose();
  }
}
