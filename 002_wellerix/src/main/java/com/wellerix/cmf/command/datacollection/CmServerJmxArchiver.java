/*
 * Serializes the data from JmxJsonWriter.getAll into a StringWriter and adds the resulting text to
 * the archive as cm_jmx.json, so the whole dump is held in memory first.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.debug.JmxJsonWriter;

import java.io.File;
import java.io.StringWriter;

public class CmServerJmxArchiver extends DataArchiver {

  public CmServerJmxArchiver(File archiveDir, ServiceDataProvider sdp) {
    super(archiveDir, sdp);
  }

  @Override
  public void archive() throws Exception {
    JmxJsonWriter jjw = new JmxJsonWriter(true);
    StringWriter sw = new StringWriter();
    jjw.getAll(sw);
    addToArchive("cm_jmx.json", sw.toString());
  }
}
