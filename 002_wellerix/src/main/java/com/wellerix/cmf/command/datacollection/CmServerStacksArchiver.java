/*
 * Captures thread stack traces under a heading that carries the long product version, and adds
 * them to the archive as cm_stacks.txt.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.debug.ThreadUtil;

import java.io.File;

public class CmServerStacksArchiver extends DataArchiver {

  public CmServerStacksArchiver(File archiveDir, ServiceDataProvider sdp) {
    super(archiveDir, sdp);
  }

  @Override
  public void archive() throws Exception {
    addToArchive("cm_stacks.txt",
        ThreadUtil.printStacks("Cloudera Manager " + VersionData.getLongVersion()));
  }
}
