/*
 * Writes a file's evaluated configs as an encrypted key store, using the constructor's password
 * and store type. Concealed entries are skipped. Nothing is written at all when sensitive output
 * is skipped.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.security.CmfKeyStore;
import com.google.common.base.Preconditions;

import java.io.OutputStream;

/**
 * Generic keystore file generator.
 */
public class GenericKeyStoreConfigFileGenerator extends AbstractConfigFileGenerator {

  private final String password;
  private final String keyStoreType;

  public GenericKeyStoreConfigFileGenerator(String outputName, String password, String keyStoreType) {
    super(outputName);
    this.password = password;
    this.keyStoreType = keyStoreType;
  }


  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {
    // The stream is left untouched when skipping sensitive output.
    if (skipSensitive) {
      return;
    }
    try {
      CmfKeyStore jceks = new CmfKeyStore(password, keyStoreType);
      for (EvaluatedConfig ec : file.getConfigs()) {
        if (ec.isConcealed()) {
          continue;
        }
        jceks.add(ec.getName(), ec.getValue());
      }

      // The encrypted bytes go out in one write, after every entry is added.
      os.write(jceks.encrypt());
    }catch (Exception e) {
      // Every failure is wrapped with the output file name.
      throw new ConfigGenException("Unable to generate config file " + getOutputFileName(),
          e);
    }
  }

  @Override
  protected com.wellerix.cmf.service.config.ConfigFile generateConfigFileImpl(ConfigEvaluationContext evaluationContext) throws ConfigGenException {
    // This check always fails with IllegalArgumentException, so callers must not reach it.
    Preconditions.checkArgument(false, "This function ought not be called");
    return null;
  }

  @Override
  public boolean allowConfigFileConflictResolution() {
    return true;
  }

}
