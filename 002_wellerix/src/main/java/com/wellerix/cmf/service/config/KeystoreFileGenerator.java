/*
 * Produces a keystore config file in two phases that must run in order. generateConfigFileImpl
 * gathers the configs from every evaluator into an ordered file without duplicates, and stores the
 * keystore password taken from the context in a mutable field. generate later reads that field and
 * hands the file to a GenericKeyStoreConfigFileGenerator, using the store type of a
 * CredentialProviderConfigTransform built from the password. Instances come only from the Builder,
 * which must set the filename, evaluators and password spec. A static helper also turns a
 * filesystem location into a credential provider URI.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.OutputStream;
import java.net.URI;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A config generator which generates a keystore.
 */
public class KeystoreFileGenerator extends AbstractConfigFileGenerator {
  private static final Logger LOG =
      LoggerFactory.getLogger(KeystoreFileGenerator.class);

  private final ImmutableList<ConfigEvaluator> evaluators;

  // Intermediate mapping used to share passwords between two distinct steps in
  // the config pipeline
  private final ParamSpec<String> keystorePasswordPS;
  /**
   * Set by updatePasswordFrom during generateConfigFileImpl and read by generate, so one instance
   * carries state between the two calls. Until the first evaluation it is null and generate writes
   * nothing; each later evaluation overwrites it.
   */
  private String password;

  /**
   * Throws NullPointerException if the filename, evaluator list or password spec is missing. The
   * predicate may be left null and goes to the superclass as given.
   */
  private KeystoreFileGenerator(Builder builder) {
    super(
        Preconditions.checkNotNull(builder.keystoreFilename),
        builder.predicate);
    this.evaluators = Preconditions.checkNotNull(builder.evaluators);
    this.keystorePasswordPS = Preconditions.checkNotNull(
        builder.keystorePasswordPS);
  }

  @Override
  public void generate(ConfigFile file, OutputStream os,
      boolean skipSensitive) throws ConfigGenException {
    if (password == null || file.getConfigs().isEmpty()) {
      // Without a password or configs, nothing is written.
      return;
    }

    // The transform is built here only to read its keyStoreType. The password is passed again to
    // the keystore generator, which does the writing and applies the caller's skipSensitive flag.
    CredentialProviderConfigTransform cpct = new CredentialProviderConfigTransform(password);
    GenericKeyStoreConfigFileGenerator generator =
        new GenericKeyStoreConfigFileGenerator(getOutputFileName(), password,
            cpct.keyStoreType);
    generator.generate(file, os, skipSensitive);

    LOG.debug(String.format("Generated Keystore=%s for configs=%s",
        getOutputFileName(), getConfigKeys(file)));
  }

  /**
   * Lists the distinct config names in first-seen order for the debug log; for example, names a,
   * b, a give "a,b".
   */
  private String getConfigKeys(ConfigFile file) {
    Set<String> names = Sets.newLinkedHashSet();
    for (EvaluatedConfig c : file.getConfigs()) {
      names.add(c.getName());
    }
    return Joiner.on(",").join(names);
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
      throws ConfigGenException {
    // A LinkedHashSet keeps evaluator order and drops configs that compare equal, so the same
    // config returned by two evaluators appears once.
    Set<EvaluatedConfig> configsToEncrypt = Sets.newLinkedHashSet();
    for (ConfigEvaluator eval : evaluators) {
      configsToEncrypt.addAll(eval.evaluateConfig(context));
    }

    SimpleConfigFile secureConfigFile =
        new SimpleConfigFile(getOutputFileName());
    secureConfigFile.addAll(Lists.newArrayList(configsToEncrypt));

    // The password is extracted after the file is built, and generate relies on this field being
    // set here before it is called.
    updatePasswordFrom(context);
    return secureConfigFile;
  }

  public static String toCredentialProviderURI(String dfsLocation) {
    URI orig = URI.create(dfsLocation);
    if (orig.isAbsolute()) { // has a scheme and scheme-specific part
      Preconditions.checkNotNull(orig.getHost(), "null host in URI created from:" + dfsLocation);
      Preconditions.checkNotNull(orig.getRawPath());
      StringBuilder auth = new StringBuilder();
      auth.append(orig.getHost());
      // getPort returns -1 when the URI names no port, so the colon and port are added only for an
      // explicit port.
      if (orig.getPort() != -1) {
        auth.append(":").append(orig.getPort());
      }
      return String.format("jceks://%s@%s%s", orig.getScheme(),
          auth.toString(), orig.getRawPath());
    } else {
      Preconditions.checkArgument(dfsLocation.startsWith("/"),
          "location does not have a scheme and is not absolute: " + dfsLocation);
      return "jceks://" + dfsLocation;
    }
  }

  private void updatePasswordFrom(ConfigEvaluationContext context) {
    password = keystorePasswordPS.extract(context.getConfigs());
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Every setter returns this builder for chaining, and evaluators copies the varargs into an
   * immutable list.
   */
  public static class Builder {
    private String keystoreFilename;
    private ParamSpec<String> keystorePasswordPS;
    private ConfigEvaluationPredicate predicate;
    private ImmutableList<ConfigEvaluator> evaluators;

    public Builder keystoreFilename(String keystoreFilename) {
      this.keystoreFilename = keystoreFilename;
      return this;
    }

    public Builder keystorePasswordPS(ParamSpec<String> keystorePasswordPS) {
      this.keystorePasswordPS = keystorePasswordPS;
      return this;
    }

    public Builder evaluators(ConfigEvaluator... evaluators) {
      this.evaluators = ImmutableList.copyOf(evaluators);
      return this;
    }

    public Builder predicate(ConfigEvaluationPredicate predicate) {
      this.predicate = predicate;
      return this;
    }

    public KeystoreFileGenerator build() {
      return new KeystoreFileGenerator(this);
    }
  }
}
