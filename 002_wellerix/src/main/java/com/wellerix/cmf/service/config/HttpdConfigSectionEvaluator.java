/*
 * Wraps the combined output of child evaluators in an httpd block directive. The output is a
 * "<Name args>" head entry, then each child's entries in list order, then a "</Name>" tail. Head
 * and tail have empty values. An empty directive name gives the child entries unwrapped, and the
 * section is always evaluated.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Evaluates HttpdConfigSection, wrapping the evaluator results in a
 * directive section.
 */
public class HttpdConfigSectionEvaluator extends AbstractGenericConfigEvaluator implements
    ConfigSectionEvaluator {
  private final Directive directive;
  private final List<? extends GenericConfigEvaluator> evaluators;

  public HttpdConfigSectionEvaluator(
      String directiveName,
      List<? extends GenericConfigEvaluator> evaluators) {
    this(directiveName, null, evaluators);
  }
  
  public HttpdConfigSectionEvaluator(
      String directiveName,
      String arguments,
      List<? extends GenericConfigEvaluator> evaluators) {
    super(null, null);
    this.directive = new Directive(directiveName, arguments);
    this.evaluators = evaluators;
  }
  
  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    List<EvaluatedConfig> ecs = Lists.newArrayList();

    // Add directive head if it is not empty (i.e. unspecified top config section).
    if (!directive.directiveName.isEmpty()) {
      if (directive.arguments == null) {
        ecs.add(new EvaluatedConfig(
            "<" + directive.directiveName + ">", ""));
      } else {
        // For example, name "VirtualHost" with arguments "*:443" gives the head "<VirtualHost
        // *:443>"; with null arguments the head is "<VirtualHost>".
        ecs.add(new EvaluatedConfig(
            "<" + directive.directiveName + " " + directive.arguments + ">", ""));
      }
    }

    // Add evaluator results.
    for (GenericConfigEvaluator ce : evaluators) {
      // Each child receives the same context, and its results are appended unchanged.
      ecs.addAll(ce.evaluateConfig(context));
    }

    // Add directive tail if it is not empty.
    if (!directive.directiveName.isEmpty()) {
      ecs.add(new EvaluatedConfig("</" + directive.directiveName + ">", ""));
    }

    return ecs;
  }

  @Override
  public String getSection(ConfigEvaluationContext context) {
    // The directive name doubles as the section name, so two evaluators with the same directive
    // name report the same section.
    return directive.directiveName;
  }

  @Override
  public boolean shouldEvaluate(ConfigEvaluationContext ctx)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    return true;
  }

  private static final class Directive {
    private String directiveName;
    private String arguments;

    public Directive(String directiveName) {
      this(directiveName, null);
    }

    public Directive(String directiveName, String arguments) {
      this.directiveName = directiveName;
      this.arguments = arguments;
    }
  }
}
