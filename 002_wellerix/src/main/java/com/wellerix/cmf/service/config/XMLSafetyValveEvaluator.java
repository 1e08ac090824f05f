/*
 * Resolves a string safety-valve parameter, either fixed at construction or looked up per
 * evaluation, extracts its text from the context's configs and parses it as Hadoop XML. Each
 * property stanza with both a name and a value yields one config marked as coming from a safety
 * valve. An unresolved spec or a blank value yields no configs, and unparsable XML fails the
 * evaluation.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Evaluator for the configs of a Hadoop XML safety valve: each property stanza of the safety
 * valve's value becomes a config, final if the stanza says so. The safety valve is either given,
 * or looked up through a config locator when the configuration is evaluated.
 */
public class XMLSafetyValveEvaluator extends AbstractGenericConfigEvaluator {

  private static final String FINAL_ELEMENT = "final";

  private final ParamSpec<String> ps;
  private final ConfigLocator locator;
  private final ParamSpecId<ParamSpec<String>> paramSpecId;

  /**
   * Role types and property name map come from the fixed spec itself.
   */
  public XMLSafetyValveEvaluator(ParamSpec<String> ps) {
    super(ps.getRoleTypesToEmitFor(), ps.getPropertyNameMap());
    this.ps = ps;
    this.locator = null;
    this.paramSpecId = null;
  }

  public XMLSafetyValveEvaluator(ConfigLocator locator,
      ParamSpecId<ParamSpec<String>> paramSpecId) {
    // No spec is known yet, so no role types or property name map are passed up.
    super(null, null);
    this.ps = null;
    this.locator = locator;
    this.paramSpecId = paramSpecId;
  }

  public ParamSpec<String> getParamSpec() {
    return ps;
  }

  private ParamSpec<String> getParamSpec(ConfigEvaluationContext ctx) {
    // May return null when the locator finds nothing; evaluateConfig then emits no configs.
    return ps != null ? ps : ConfigEvaluatorHelpers.findParamSpec(ctx, locator, paramSpecId);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    ParamSpec<String> spec = getParamSpec(context);
    if (spec == null) {
      return ImmutableList.of();
    }
    String safetyValve = spec.extract(context.getConfigs());
    // A whitespace-only value counts as unset, so it never reaches the parser.
    if (safetyValve == null || safetyValve.trim().isEmpty()) {
      return ImmutableList.of();
    }
    Document doc;
    try {
      doc = HadoopConfigXmlUtils.parse(safetyValve);
    } catch (ParserConfigurationException | IOException | SAXException e) {
      // The template name identifies which safety valve holds the bad XML.
      throw new ConfigGenException(
          "Unable to parse XML safety valve " + spec.getTemplateName(), e);
    }
    List<EvaluatedConfig> result = Lists.newArrayList();
    NodeList properties = HadoopConfigXmlUtils.getProperties(doc);
    for (int i = 0; i < properties.getLength(); i++) {
      Node property = properties.item(i);
      String name = HadoopConfigXmlUtils.getPropertyName(property);
      String value = HadoopConfigXmlUtils.getPropertyValue(property);
      // A stanza without a name or value sets nothing.
      if (name == null || value == null) {
        continue;
      }
      // Only the first final element counts: " TRUE " is final, while "yes" or no element is not.
      Node finalNode = ((Element) property).getElementsByTagName(FINAL_ELEMENT).item(0);
      boolean isFinal = finalNode != null
          && Boolean.parseBoolean(finalNode.getTextContent().trim());
      // Only the name is trimmed; the value is kept exactly as written.
      result.add(EvaluatedConfig.builder(name.trim(), value)
          .safetyValve(true)
          .finalConfig(isFinal)
          .build());
    }
    return result;
  }
}
