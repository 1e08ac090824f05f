/*
 * Replaces DownloadAndExecuteHelper for tests with a fixed working directory path that is never
 * created, plus download and delete methods that do nothing, so argument tests touch no files.
 */
package com.wellerix.cmf.command.cdpprivate;

import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;
import com.wellerix.cmf.persist.CmfEntityManager;

/**
 * Test helper for DownloadAndExecute
 */
public class MockDownloadAndExecuteHelper extends DownloadAndExecuteHelper {

  @Override
  public String generateWorkingDir() {
    return "/tmp/download-and-execute-test-directory-does-not-exist";
  }

  protected void deleteWorkingDirectory(String workingDir) {
    return;
  }

  @Override
  protected void download(String url, String workingDir, CmfEntityManager cmfEM) {
    return;
  }
}
