package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigSection;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericKeyStoreConfigFileGenerator;
import com.wellerix.cmf.service.config.PasswordScriptConfigFileGenerator;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.SimpleConfigSection;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class transforms the configs to use the Hadoop credential provider
 * to store sensitive configs in a keystore file.
 * <p>
 * This is a singleton transformation which runs across all config files.
 * <p>
 * Configs marked as using CredentialProvider get their value masked in the
 * file, the real value is moved into the keystore, and the
 * "hadoop.security.credential.provider.path" config is added to the file,
 * pointing at the keystore.
 * </p>
 * <p>
 * Configs with an alternate script name have their value stored in the
 * keystore under a modified name, e.g. "sec-0-ssl.server.keystore.keypassword".
 * The config named by the alternate script name is set to
 * "{{CMF_CONF_DIR}}/altscript.sh sec-0-ssl.server.keystore.keypassword",
 * and an "altscript.sh" file is generated which reads the value from the keystore.
 * </p>
 * <p>
 * Finally, explicit credential provider evaluators of the role are evaluated and
 * their configs are added directly to the keystore.
 */
public class CredentialProviderConfigTransform implements ConfigFilesTransform {
  private static final Logger LOG =
      LoggerFactory.getLogger(CredentialProviderConfigTransform.class);

  private static final String SYSTEM_DISABLE_KEY = "com.wellerix.cmf.secure.sensitive.disable";

  public String keyStoreType;
  public String keyStoreFileName;
  public String keyStoreURI;
  public String hadoopSchemeName;

  public static final String CREDENTIAL_PROVIDER = "hadoop.security.credential.provider.path";
  public static final String MASKED_VALUE = "********";

  @VisibleForTesting
  static final String ALTSCRIPT_SHORT  = "altscript.sh";
  @VisibleForTesting
  static final String ALTSCRIPT_FULL   = "{{CMF_CONF_DIR}}/altscript.sh";

  /**
   * Read once per instance from a JVM system property; when true, transform returns at once and
   * leaves every file unchanged.
   */
  private final boolean disabled = Boolean.getBoolean(SYSTEM_DISABLE_KEY);

  // password for the keystore file
  private final String password;
  /**
   * @param password the password to use for any keystore files created.
   */
  public CredentialProviderConfigTransform(String password) {
    this(password, null);
  }

  /**
   * A null ksType picks the default keystore type, "jceks", or "bcfks" in FIPS mode unless the
   * alternate FIPS type is non-empty; an explicit ksType is used as given.
   */
  public CredentialProviderConfigTransform(String password, String ksType) {
    this.password = password;
    if (ksType != null) {
      this.keyStoreType = ksType;
    } else {
      this.keyStoreType = "jceks";

      // In FIPS mode, default to a bcfks keystore.
      if (Constants.FIPS_COMPLIANT_MODE) {
        // set default FIPS keystore type as "bcfks"
        this.keyStoreType = "bcfks";
        // an alternate FIPS keystore type, if set, overrides the default
        String altFIPSKeyStoreType = Constants.ALT_FIPS_KEYSTORE_TYPE;
        if (!StringUtils.isEmpty(altFIPSKeyStoreType)) {
          this.keyStoreType = altFIPSKeyStoreType.toLowerCase();
        }
      }
    }

    this.hadoopSchemeName = "local" + this.keyStoreType.toLowerCase();
    this.keyStoreFileName = "creds." + this.hadoopSchemeName;
    this.keyStoreURI = this.hadoopSchemeName +
        "://file/{{CMF_CONF_DIR}}/" + this.keyStoreFileName;

    LOG.debug("keystore type set to " + this.keyStoreType.toUpperCase());
  }

  // so as to uniquely identify it in the keystore copy
  @VisibleForTesting
  static String uniqueifyConfigName(String configName, int sectionNum) {
    // Section 0 is the file's top-level configs and sections count from 1, so the same name in two
    // sections maps to two keystore entries, e.g. "sec-2-ssl.server.keystore.keypassword".
    return "sec-" + sectionNum + "-" + configName;
  }

  /**
   * Returns true only when a credential-provider value was masked, meaning the file must get the
   * provider path config; alternate-script replacements return false because the file then refers
   * to the script, not the keystore.
   */
  private boolean transformOneConfig(SimpleConfigFile configFile, int sectionNum,
      ListIterator<EvaluatedConfig> iterator,
      Set<EvaluatedConfig> jceksConfigs,
      Set<EvaluatedConfig> passwordScriptConfigs) {
    EvaluatedConfig config = iterator.next();
    // Concealed configs are skipped untouched.
    if (config.isConcealed()) {
      return false;
    }

    if (config.usesCredentialProvider()) {
      String configString = config.toString();
      Preconditions.checkNotNull(config.getName(), "Null name for " + configString);
      Preconditions.checkNotNull(config.getValue(), "Null value for " + configString);
      Preconditions.checkState(!config.getName().isEmpty(), "Empty name for " + configString);

      // An empty credential-provider value stays in the file unmasked and adds no keystore entry.
      if (config.getValue().isEmpty()) {
        return false;
      }

      // credential provider configs are only expected outside config sections
      Preconditions.checkState(sectionNum == 0);
      // The masked value replaces the config in the file, while the keystore keeps the real value
      // under the plain config name.
      iterator.set(config.newEncryptedConfig(MASKED_VALUE));

      jceksConfigs.add(new EvaluatedConfig(config.getName(), config.getValue()));
      LOG.debug("CredentialProvider in use for parameter {} in file {}.",
          config.getName(),
          configFile.getPath());
      return true;

    } else {
      String alternateScriptName = config.getAlternateScriptName();
      if (alternateScriptName != null) {
        String configString = config.toString();
        Preconditions.checkNotNull(config.getName(), "Null name for " + configString);
        Preconditions.checkNotNull(config.getValue(), "Null value for " + configString);
        Preconditions.checkState(!config.getName().isEmpty(), "Empty name for " + configString);

        // An empty alternate-script config is dropped from the file entirely rather than pointing
        // at the script.
        if (config.getValue().isEmpty()) {
          iterator.remove();
          return false;
        }

        String uniqueConfigName = uniqueifyConfigName(config.getName(), sectionNum);
        jceksConfigs.add(new EvaluatedConfig(uniqueConfigName, config.getValue()));
        // The script file only needs the entry names, so these carry empty values.
        passwordScriptConfigs.add(new EvaluatedConfig(uniqueConfigName, ""));

        // point the script config at the password script, keyed by the unique name
        iterator.set(new EvaluatedConfig(alternateScriptName, ALTSCRIPT_FULL + " " + uniqueConfigName));

        LOG.debug("CredentialProvider holding {} for use in password script for {}",
                  uniqueConfigName, configFile.getPath());
      }
      return false;
    }
  }

  private void transformOneFile(SimpleConfigFile configFile,
      Set<EvaluatedConfig> jceksConfigs,
      Set<EvaluatedConfig> passwordScriptConfigs) {

    boolean insertJceksConfig = false;
    int sectionNum = 0;
    // Section numbering has to match uniqueifyConfigName: top-level configs use 0 and each simple
    // section takes the next number in order.
    for (ListIterator<EvaluatedConfig> iterator = configFile.getMutableConfigs().listIterator(); iterator.hasNext();) {
      insertJceksConfig |= transformOneConfig(configFile, sectionNum, iterator, jceksConfigs, passwordScriptConfigs);
    }
    sectionNum++;

    for (SimpleConfigSection section : configFile.getSimpleSections()) {
      for (ListIterator<EvaluatedConfig> iterator = section.getMutableConfigs().listIterator(); iterator.hasNext();) {
        insertJceksConfig |= transformOneConfig(configFile, sectionNum, iterator, jceksConfigs, passwordScriptConfigs);
      }
      sectionNum++;
    }

    // The provider path is added once per file, at the end of its top-level configs, however many
    // configs were masked.
    if (insertJceksConfig) {
      configFile.addConfig(new EvaluatedConfig(CREDENTIAL_PROVIDER, this.keyStoreURI));
    }
  }

  private boolean hasTransformableConfigs(ConfigFile configFile) {
    for (ConfigSection section: Iterables.concat(ImmutableList.of(configFile),
                                                 configFile.getSections())) {
        List<EvaluatedConfig> configs = section.getConfigs();
        for (EvaluatedConfig ec: configs) {
        if (ec.isConcealed()) {
            continue;
        }
        // only credential provider or scripted configs are transformed
        if (!ec.usesCredentialProvider() && null == ec.getAlternateScriptName()) {
            continue;
        }
        // Has to match transformOneConfig: only non-empty values move into the keystore, so files
        // holding only empty ones keep their original entry.
        if (!ec.getValue().isEmpty()) {
            return true;
        }
      }
    }
    return false;
  }

  private void transformAllFiles(Map<ConfigFile, ConfigFileGenerator> file2gen,
      Set<EvaluatedConfig> jceksConfigs,
      Set<EvaluatedConfig> passwordScriptConfigs) {

    Map<ConfigFile, ConfigFileGenerator> file2genMore = new HashMap<>();

    Iterator<Map.Entry<ConfigFile, ConfigFileGenerator>> entries = file2gen.entrySet().iterator();
    while (entries.hasNext()) {
      Map.Entry<ConfigFile, ConfigFileGenerator> entry = entries.next();
      ConfigFile configFile = entry.getKey();
      ConfigFileGenerator gen = entry.getValue();

      // Only copy and transform files that have configs to move into the keystore.
      if (!hasTransformableConfigs(configFile)) {
        continue;
      }
      // The original key is removed and the edited copy added after the loop, which avoids
      // changing the map while iterating it and leaves the original ConfigFile unmodified.
      entries.remove();

      SimpleConfigFile configFileCopy = new SimpleConfigFile(configFile);
      file2genMore.put(configFileCopy, gen);
      transformOneFile(configFileCopy, jceksConfigs, passwordScriptConfigs);
    }
    file2gen.putAll(file2genMore);
  }

  @Override
  public void transform(ConfigEvaluationContext ctx, Map<ConfigFile, ConfigFileGenerator> file2gen)
      throws ConfigGenException {

    if (this.disabled) {
      return;
    }

    Set<EvaluatedConfig> jceksConfigs = new HashSet<>();
    Set<EvaluatedConfig> passwordScriptConfigs = new HashSet<>();

    transformAllFiles(file2gen, jceksConfigs, passwordScriptConfigs);
    // Explicit evaluator credentials go only into the keystore; they mask nothing in the files.
    generateAdditionalCredentials(ctx, jceksConfigs);

    // Sets are used so identical entries from several files collapse; the keystore and script
    // files are created only when something goes into them.
    if (!jceksConfigs.isEmpty()) {
      GenericKeyStoreConfigFileGenerator genericKeyStoreConfigFileGenerator = new GenericKeyStoreConfigFileGenerator(
          keyStoreFileName,
          this.password,
          this.keyStoreType
      );
      SimpleConfigFile secureConfigFile = new SimpleConfigFile(keyStoreFileName);
      secureConfigFile.addAll(Lists.newArrayList(jceksConfigs));
      file2gen.put(secureConfigFile, genericKeyStoreConfigFileGenerator);
    }

    if (!passwordScriptConfigs.isEmpty()) {
      PasswordScriptConfigFileGenerator passGen =
        new PasswordScriptConfigFileGenerator(ALTSCRIPT_SHORT, keyStoreFileName, this.keyStoreType);
      SimpleConfigFile passConfigFile = new SimpleConfigFile(ALTSCRIPT_SHORT);
      passConfigFile.addAll(Lists.newArrayList(passwordScriptConfigs));
      file2gen.put(passConfigFile, passGen);
    }
  }

  private void generateAdditionalCredentials(ConfigEvaluationContext ctx,
      Set<EvaluatedConfig> jceksConfigs) throws ConfigGenException {
    // Explicit credential provider evaluators apply only in role scope; a null context adds
    // nothing.
    if ((ctx == null) || (ctx.getScope() != Enums.ConfigScope.ROLE )) {
      return;
    }

    for (ConfigEvaluator eval: ctx.getRh().getExplicitCredProvEvaluators(ctx)) {
      for (EvaluatedConfig ec : eval.evaluateConfig(ctx)) {
        if (ec.isConcealed()) {
          continue;
        }
        // only credential provider or scripted configs go into the keystore
        if (!ec.usesCredentialProvider() && null == ec.getAlternateScriptName()) {
          continue;
        }
        if (!ec.getValue().isEmpty()) {
          jceksConfigs.add(ec);
        }
      }
    }
  }

}
