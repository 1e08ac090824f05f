/*
 * Renders one section of a config-history comparison table as HTML rows, one row per validation,
 * showing the old and new value of each parameter side by side. The constructor copies the inputs
 * out of the ImplData, and renderNoFlush then loops over the validations in the collection's
 * iteration order. It looks up each validation's old and new value in two maps keyed by that
 * validation, and a missing entry counts as "not overridden". The value cells are drawn by the
 * widget that the ConfigWidgetManager supplies for the parameter. A section header row is written
 * before the first row unless the resource is "role", "host" or "allhosts".
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigTableUtil;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.InheritedValueInfo;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Collection;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;

public class ConfigHistoryDiffTableSectionImpl extends AbstractTemplateImpl
  implements ConfigHistoryDiffTableSection.Intf
{
  /**
   * Returns the ImplData unchanged, because this template declares no optional arguments that
   * would need defaults filled in.
   */
  static protected ConfigHistoryDiffTableSection.ImplData __jamon_setOptionalArguments(ConfigHistoryDiffTableSection.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ConfigHistoryDiffTableSectionImpl(org.jamon.TemplateManager p_templateManager,
                                           ConfigHistoryDiffTableSection.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    validations = p_implData.getValidations();
    resource = p_implData.getResource();
    validationsToOldConfigValues = p_implData.getValidationsToOldConfigValues();
    validationsToNewConfigValues = p_implData.getValidationsToNewConfigValues();
    configWidgetManager = p_implData.getConfigWidgetManager();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    boolean headerWritten = false;
    // For example, "service" gets the service-wide label, and any other resource string not in
    // this list is humanized as a role type in the header.
    boolean needsHeader = !"role".equals(resource) &&
                          !"host".equals(resource) &&
                          !"allhosts".equals(resource);
                              
    for (Validation val : validations)
    {
      jamonWriter.write("\n    ");
      ValidationContext vc = val.getContext();
      ParamSpec<?> paramSpec = vc.getParamSpec();

      // Inherited value shown as the parameter's default, worked out for where the config is set.
      ConfigContext configContext = new ConfigContext(vc);
      InheritedValueInfo defaultValue;
      // A context with neither a service nor a config container throws Error, which aborts the
      // whole table rather than skipping the row.
      if (vc.getService() != null || vc.getConfigContainer() != null) {
        defaultValue = ConfigTableUtil.getSafeInheritedValue(vc, configContext);
      } else {
        throw new Error("Config context is not a service or a config " +
                        "container.");
      }

      String oldValue = validationsToOldConfigValues.get(val);
      String newValue = validationsToNewConfigValues.get(val);

      // A null lookup means the value was not overridden, so the widget gets false and shows the
      // inherited default instead.
      boolean oldIsOverride = (oldValue != null);
      boolean newIsOverride = (newValue != null);

      // Insert a section header once, unless this is a role, host, or allhosts page
      if (needsHeader && !headerWritten) {
        jamonWriter.write("\n        <tr>\n            <td colspan=5 class=\"sectionHead\">\n                ");
        org.jamon.escaping.Escaping.HTML.write(
          org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.settingsType",
            ("service".equals(resource) ?
              I18n.t("label.serviceWide") :
              Humanize.humanizeRoleType(resource)))),
          jamonWriter);
        jamonWriter.write("\n            </td>\n        </tr>\n        ");
        headerWritten = true;
      }

      // The row class joins resource and template name with a hyphen, for example "service-foo".
      // Resource uses HTML escaping and the template name uses STRICT_HTML.
      jamonWriter.write("\n    <tr class=\"");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(resource),
        jamonWriter);
      jamonWriter.write("-");
      org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(paramSpec.getTemplateName()),
        jamonWriter);
      jamonWriter.write("\">\n        <td class=\"rollback widthMin\"><input type=\"checkbox\" class=\"revert\"\n            ");
      // Disable the rollback checkbox for password params.
      if (paramSpec instanceof PasswordParamSpec) {
        jamonWriter.write(" disabled=\"disabled\"");
      }
      jamonWriter.write("/>\n        <td class=\"wrap param\">");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(paramSpec.getDisplayName()),
        jamonWriter);
      jamonWriter.write("</td>\n        <td class=\"wrap value old\">\n            ");
      // Both value cells use the same widget, default value, validation state and context. Only
      // the value and its override flag differ between old and new.
      configWidgetManager.getWidget(paramSpec).renderTo(jamonWriter, vc, paramSpec, defaultValue, oldValue, val.getState(), oldIsOverride, configContext, true);
      jamonWriter.write("</td>\n        <td class=\"wrap value new\">\n            ");
      configWidgetManager.getWidget(paramSpec).renderTo(jamonWriter, vc, paramSpec, defaultValue, newValue, val.getState(), newIsOverride, configContext, true);
      jamonWriter.write("</td>\n        <td class=\"description wrap\">\n            ");
      // NONE escaping writes the description as raw markup, so any HTML it contains is emitted
      // as-is.
      org.jamon.escaping.Escaping.NONE.write(
        org.jamon.emit.StandardEmitter.valueOf(paramSpec.getDescription()),
        jamonWriter);
      jamonWriter.write("\n        </td>\n    </tr>\n");
    }

    jamonWriter.write("\n");
  }
  
  private final Collection<Validation> validations;
  
  private final String resource;
  
  /**
   * Keyed by Validation, so lookups depend on the same Validation instances or on equal keys
   * appearing in the validations collection.
   */
  private final Map<Validation, String> validationsToOldConfigValues;
  
  private final Map<Validation, String> validationsToNewConfigValues;
  
  private final ConfigWidgetManager configWidgetManager;
  
}
