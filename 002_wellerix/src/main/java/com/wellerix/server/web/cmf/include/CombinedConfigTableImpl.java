/*
 * Writes the rows of the combined settings table: a service-wide section, then one section per
 * role type. Each section is skipped when its validations are empty under the filter context.
 * Every section is a heading row plus a ConfigTableRows block, and only role sections show
 * override counts.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CombinedConfigTableImpl extends ConfigTableBaseImpl implements CombinedConfigTable.Intf
{


  protected static CombinedConfigTable.ImplData __jamon_setOptionalArguments(CombinedConfigTable.ImplData p_implData)
  {
    ConfigTableBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public CombinedConfigTableImpl(TemplateManager p_templateManager, CombinedConfigTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    serviceValidationCollection = p_implData.getServiceValidationCollection();
    roleTypeValidationCollectionMap = p_implData.getRoleTypeValidationCollectionMap();
    configWidgetManager = p_implData.getConfigWidgetManager();
    filterParamContext = p_implData.getFilterParamContext();
  }
  
  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    // A section is written only when getParamValidations for the filter context returns something,
    // so a filter matching no service setting leaves no empty heading. serviceValidationCollection
    // and the map below must be non-null, or this throws NullPointerException.
    if (!serviceValidationCollection.getParamValidations(null, filterParamContext).isEmpty())
    {
      jamonWriter.write("\n    ");
      headingRow(jamonWriter, I18n.t("label.serviceWide"));
      jamonWriter.write("\n    ");
      {
        ConfigTableRows serviceConfigTableRows = new ConfigTableRows(getTemplateManager());
        // Service-wide rows hide the override count, while role rows below show it; the group name
        // passed here is the literal "service".
        serviceConfigTableRows.setIncludeOverrideCount(false);
        serviceConfigTableRows.renderNoFlush(jamonWriter, "service", serviceValidationCollection, configWidgetManager, filterParamContext);
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
    // Sections follow the map's own iteration order, so layout order depends on the map
    // implementation the caller supplies. An empty map yields only whitespace after the service
    // section.
    for (Map.Entry<String, ValidationCollection> entry : roleTypeValidationCollectionMap.entrySet())
    {
      jamonWriter.write("\n    ");
      String roleType = entry.getKey();
      ValidationCollection validationCollection = entry.getValue();
      if (!validationCollection.getParamValidations(null, filterParamContext).isEmpty())
      {
        jamonWriter.write("\n    ");
        // Humanize turns the role type key into a display group name before it goes into the
        // heading.
        headingRow(jamonWriter, Humanize.humanizeRoleTypeAsConfigGroup(roleType));
        jamonWriter.write("\n    ");
        {
          ConfigTableRows roleConfigTableRows = new ConfigTableRows(getTemplateManager());
          roleConfigTableRows.setIncludeOverrideCount(true);
          roleConfigTableRows.renderNoFlush(jamonWriter, roleType, validationCollection, configWidgetManager, filterParamContext);
        }
        jamonWriter.write("\n    ");
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Writes one toolbar-styled table row whose single cell spans three columns. The heading is
   * wrapped in the localized "label.settingsType" text and HTML-escaped, so markup inside a role
   * name comes out as plain text.
   */
  private void headingRow(final Writer jamonWriter, final String heading) throws IOException
  {
    jamonWriter.write("<tr class=\"toolbar\"><td colspan=\"3\" class=\"toolbar\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.settingsType", heading) ), jamonWriter);
    jamonWriter.write("</td></tr>\n");
  }
  
  private final ValidationCollection serviceValidationCollection;
  private final Map<String, ValidationCollection> roleTypeValidationCollectionMap;
  private final ConfigWidgetManager configWidgetManager;
  private final ParamSpec.ParamContext filterParamContext;
}
