/*
 * Copies the agent config file from a fixed local path into the archive, under a folder named from
 * the host's name and address; failures are logged and never thrown.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grabs the agent config and adds it to the archive.
 */
public class AgentConfigArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory
      .getLogger(AgentConfigArchiver.class);

  private static final String PATH_TO_AGENT_CONFIG =
      "/etc/cloudera-scm-agent/config.ini";

  private DbHost host;

  public AgentConfigArchiver(File archiveDir, ServiceDataProvider sdp, DbHost host) {
    super(archiveDir, sdp);
    this.host = host;
  }

  /**
   * Protected so a subclass can supply the config from another source; this version opens the
   * fixed path on the local filesystem.
   */
  protected InputStream getInputStreamForAgentConfig() throws Exception {
    return new FileInputStream(PATH_TO_AGENT_CONFIG); //nosec
  }

  @Override
  public void archive() throws Exception {
    try {
      LOG.info("Adding agent config file to bundle");
      InputStream is = getInputStreamForAgentConfig();
      // For host name h1 and address a1, the entry is scm-agent-configs/h1-a1/config.ini.
      String hostDir = host.getName() + "-" + host.getAddress();
      String pathToFile = "scm-agent-configs/" + hostDir + "/" +
        "config.ini";
      addToArchive(pathToFile, is);
    } catch (FileNotFoundException e) {
      LOG.error("File not found: " + PATH_TO_AGENT_CONFIG);
    } catch (Exception e) {
      // Log and continue rather than failing the whole collection
      LOG.error("Error reading and copying file: " + PATH_TO_AGENT_CONFIG);
    }
  }
}
