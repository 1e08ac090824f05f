package com.wellerix.cmf.service.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Config file generator for Hadoop-style XML configuration files: a configuration element with
 * one property stanza (name, value and, if final, final) per config, optionally preceded by
 * XInclude elements for other files. A config overridden by a safety valve is written as a
 * comment.
 */
public class XMLConfigFileGenerator extends AbstractConfigFileGenerator {

  private static final String CONFIGURATION_ELEMENT_NAME = "configuration";

  private final List<? extends GenericConfigEvaluator> evaluators;

  /** Paths of the files included with XInclude, in order. */
  private final List<String> includePaths;

  public XMLConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName) {
    this(evaluators, outputFileName, ImmutableList.<String>of());
  }

  public XMLConfigFileGenerator(GenericConfigEvaluator evaluator, String outputFileName) {
    this(ImmutableList.of(evaluator), outputFileName);
  }

  public XMLConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName, List<String> includePaths) {
    this(evaluators, outputFileName, includePaths, null);
  }

  /**
   * Create an instance with a predicate that controls when to generate.
   */
  public XMLConfigFileGenerator(GenericConfigEvaluator evaluator, String outputFileName,
      ConfigEvaluationPredicate predicate) {
    this(ImmutableList.of(evaluator), outputFileName, ImmutableList.<String>of(), predicate);
  }

  public XMLConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName, ConfigEvaluationPredicate predicate) {
    this(evaluators, outputFileName, ImmutableList.<String>of(), predicate);
  }

  public XMLConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName, List<String> includePaths, ConfigEvaluationPredicate predicate) {
    super(outputFileName, predicate);
    this.evaluators = evaluators;
    this.includePaths = includePaths == null ? ImmutableList.<String>of()
        : ImmutableList.copyOf(includePaths);
  }

  @VisibleForTesting
  public List<? extends GenericConfigEvaluator> getEvaluators() {
    return evaluators;
  }

  public List<String> getIncludePaths() {
    return includePaths;
  }

  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {
    Document doc = DocumentHelper.createDocument();
    doc.addComment(ConfigGeneratorHelpers.AUTOGEN_STAMP);
    Element root = doc.addElement(CONFIGURATION_ELEMENT_NAME);
    if (!includePaths.isEmpty()) {
      root.addNamespace(ConfigGeneratorHelpers.XINCLUDE_NAMESPACE_PREFIX,
          ConfigGeneratorHelpers.XINCLUDE_NAMESPACE_URI);
      for (String path : includePaths) {
        root.add(ConfigGeneratorHelpers.generateXIncludeElement(path));
      }
    }
    for (EvaluatedConfig ec : file.getConfigs()) {
      // Sensitive configs are dropped only when asked; concealed ones always are.
      if ((skipSensitive && ec.isSensitive()) || ec.isConcealed()) {
        continue;
      }
      if (ec.isOverridden()
          && ec.getOverriddenType() == EvaluatedConfig.Overridden.BY_SAFETY_VALVE) {
        // The safety valve's property follows; this one is only noted.
        root.addComment(getOverriddenComment(ec));
      } else {
        root.add(ConfigGeneratorHelpers.generateNameValueElement(ec.getName(), ec.getValue(),
            ec.isFinalConfig()));
      }
    }
    ConfigGeneratorHelpers.outputXMLFile(os, doc);
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
      throws ConfigGenException {
    return generate(evaluators, context);
  }
}
