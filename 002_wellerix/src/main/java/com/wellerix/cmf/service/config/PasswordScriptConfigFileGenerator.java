package com.wellerix.cmf.service.config;

import com.google.common.base.Preconditions;

import java.io.OutputStream;

/**
 * PasswordScriptConfigFileGenerator is responsible for generating a script
 * file to retrieve the keystore password.
 */
public class PasswordScriptConfigFileGenerator extends AbstractConfigFileGenerator {

  private static final String SEP = System.getProperty("line.separator");

  private final String keystoreFileName;
  private final String keystoreType;

  public PasswordScriptConfigFileGenerator(String outputFileName,
      String keystoreFileName, String keystoreType) {
    super(outputFileName);
    this.keystoreFileName = keystoreFileName;
    this.keystoreType = keystoreType;
  }
  
  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {
    // Returns without writing anything, so callers without sensitive access get an empty file.
    if (skipSensitive) {
      // If we don't have permission to see sensitive configs, the
      // password script is also considered to be sensitive
      return;
    }
    try {
      String content = ConfigGeneratorHelpers.loadFileToString("/bin/altscript.sh");
      // The placeholders are replaced literally. A placeholder missing from the template leaves
      // the content unchanged for it.
      content = content.replace("{{keystoreFileName}}", keystoreFileName);
      content = content.replace("{{genericKeyStoreType}}", keystoreType);
      os.write(content.getBytes("UTF-8"));
    } catch (Exception e) {
      throw new ConfigGenException("Unable to generate password script " + getOutputFileName(), e);
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
      throws ConfigGenException {
    // Always throws IllegalArgumentException. This generator produces output only through
    // generate.
    Preconditions.checkArgument(false, "This function ought not be called");
    return null;
  }
}
