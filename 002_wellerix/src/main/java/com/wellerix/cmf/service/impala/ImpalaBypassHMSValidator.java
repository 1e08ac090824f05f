package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.xml.XMLUtil;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ConfigUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Only CDH 4.2+ support direct access to the Hive Metastore. Throw a warning if
 * we are using a lower CDH version and the bypass feature is enabled in Hive
 * but the Metastore URI is not configured in the Catalog Server's Hive
 * configuration snippet.
 */
public class ImpalaBypassHMSValidator extends AbstractValidator {

  private static final BooleanParamSpec BYPASS_HMS_PS = HiveParams.HIVE_BYPASS_METASTORE_SERVER;
  private static final ParamSpec<String> IMPALA_HIVE_SNIPPET_PS =
      ImpalaParams.CATALOGSERVER_HIVE_SAFETY_VALVE;
  private static final String MESSAGE_KEY_WARNING =
      "message.impala.bypassHMSValidator.validationWarning";

  public ImpalaBypassHMSValidator() {
    super(true,
        "impala_bypass_hms_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    try {
      DbService impala = context.getService();
      DbService hive =
          ImpalaParams.HIVE.extractFromStringMap(impala.getServiceConfigsMap(),
              impala.getServiceVersion());
      // No Hive dependency configured means there is no metastore setting to compare against.
      if (hive == null) {
        return Collections.emptyList();
      }
      Release hiveServiceVersion = hive.getServiceVersion();
      // Hive at CDH 4.2 or later needs no snippet check, so only older releases continue.
      if (hiveServiceVersion.atLeast(CdhReleases.CDH4_2_0)) {
        return Collections.emptyList();
      }
      // A warning is only relevant when Hive has bypass turned on.
      if (!BYPASS_HMS_PS.extractFromStringMap(hive.getServiceConfigsMap(),
          hiveServiceVersion)) {
        return Collections.emptyList();
      }
      ImpalaServiceHandler impalaHandler =
          (ImpalaServiceHandler) shr.get(impala);
      DbRole catServer = impalaHandler.getCatalogServer(impala);
      // Only the raw XML snippet of the Catalog Server is inspected.
      String snippet =
          IMPALA_HIVE_SNIPPET_PS.extractFromStringMap(catServer.getConfigsMap(),
              impala.getServiceVersion());
      // An empty or absent snippet skips parsing and falls straight through to the warning.
      if (StringUtils.isNotEmpty(snippet)) {
        // Coerce non-valid snippets (e.g. non-XML text) to valid XML.
        String docString =
            ConfigUtil.getValidXmlDocForHadoopConfSnippet(snippet);
        Document doc = XMLUtil.parseDocument(docString);
        Map<String, String> propMap = getPropertyElementMap(doc);
        // This is a necessary but not sufficient property to be set for HMS
        // direct access.
        if (StringUtils.isNotEmpty(propMap.get("hive.metastore.uris"))) {
          // A non-empty metastore URI in the snippet suppresses the warning.
          return Collections.emptyList();
        }
      }
      return ImmutableList.of(Validation.warning(context,
          makeWarningMessage(hive)));
    } catch (ParamParseException e) {
      return Collections.emptyList();
    } catch (SAXException e) {
      return Collections.emptyList();
    }
  }

  /**
   * Collects name to value pairs from every property element; a later duplicate name overwrites an
   * earlier one.
   */
  private Map<String, String> getPropertyElementMap(Document doc) {
    Map<String, String> map = Maps.newHashMap();
    NodeList propNodes = doc.getElementsByTagName("property");
    for (int i = 0; i < propNodes.getLength(); i++) {
      Element propElem = coerceNode(propNodes.item(i));
      if (propElem == null) {
        continue;
      }
      String name = getSingleChildElementText(propElem, "name");
      String value = getSingleChildElementText(propElem, "value");
      // Properties with no name are dropped, while an empty value is kept, so an empty URI still
      // counts as unset above.
      if (StringUtils.isNotEmpty(name) && value != null) {
        map.put(name, value);
      }
    }
    return map;
  }

  /*
   * If the given element has one child element with the specified tag
   * name, return the child's text content. Else return null.
   */
  private String getSingleChildElementText(Element elem, String tagName) {
    // Matches descendants at any depth, not only direct children; zero or several matches both
    // yield null.
    NodeList childNodes = elem.getElementsByTagName(tagName);
    if (childNodes.getLength() == 1) {
      Element childElem = coerceNode(childNodes.item(0));
      if (childElem != null) {
        return childElem.getTextContent();
      }
    }
    return null;
  }

  private Element coerceNode(Node node) {
    return node instanceof Element ? (Element) node : null;
  }

  @VisibleForTesting
  public static MessageWithArgs makeWarningMessage(DbService hive) {
    return MessageWithArgs.of(MESSAGE_KEY_WARNING);
  }
}
