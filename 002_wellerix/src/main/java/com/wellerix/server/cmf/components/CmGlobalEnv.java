/*
 * Holds the server's CDP environment, which init reads once from the command-line options, falling
 * back to the CDP_ENV parameter's default.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.CommandLineOptionsConfiguration;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmGlobalEnv {
  private static Logger LOG = LoggerFactory.getLogger(CmGlobalEnv.class);
  public static final String BEAN_NAME = "cmGlobalEnvBean";

  private final CommandLineOptionsConfiguration commandLineOptions;
  private ScmParams.CdpEnv cdpEnv;

  public CmGlobalEnv(CommandLineOptionsConfiguration commandLineOptions) {
    this.commandLineOptions = commandLineOptions;
  }

  @PostConstruct
  public void init() {
    cdpEnv = commandLineOptions.getCdpEnv();
    // A null option means none was given, so once init has run, getCdpEnv returns the default
    // instead of null.
    if (cdpEnv == null) {
      cdpEnv = ScmParams.CDP_ENV.getDefaultValueNoVersion();
    }
    LOG.info("CmGlobalEnv init completed.");
  }

  public ScmParams.CdpEnv getCdpEnv() {
    return cdpEnv;
  }
}
