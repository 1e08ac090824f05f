/*
 * Renders the configuration tab of the hardware hosts page. Before the base constructor runs, it
 * fills defaults for every optional argument the caller left unset. The constructor then copies
 * all arguments into final fields. child_render_4 writes a localized heading and hands the form to
 * HostConfigForm, together with an inline fragment that shows message as an info alert.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.include.ConfigFormBase;
import com.wellerix.server.web.cmf.include.HostConfigForm;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

public class HardwareHostsConfigImpl
  extends com.wellerix.server.web.cmf.HardwareHostsBaseImpl
  implements HardwareHostsConfig.Intf
{

  /**
   * Defaults: tab "configuration", empty strings for groupParent, searchQuery and groupKey, and
   * ParamContext.DEFAULT for the filter; the base class then fills its own defaults. Example: if
   * only searchQuery="rack1" was set, groupParent and groupKey become "" and searchQuery stays
   * "rack1".
   */
  protected static HardwareHostsConfig.ImplData __jamon_setOptionalArguments(final HardwareHostsConfig.ImplData p_implData)
  {
    if (! p_implData.getSelectedHardwareHostsTab__IsNotDefault())
    {
      p_implData.setSelectedHardwareHostsTab("configuration");
    }
    if (! p_implData.getGroupParent__IsNotDefault())
    {
      p_implData.setGroupParent("");
    }
    if (! p_implData.getSearchQuery__IsNotDefault())
    {
      p_implData.setSearchQuery("");
    }
    if (! p_implData.getGroupKey__IsNotDefault())
    {
      p_implData.setGroupKey("");
    }
    if (! p_implData.getFilterParamContext__IsNotDefault())
    {
      p_implData.setFilterParamContext(ParamSpec.ParamContext.DEFAULT);
    }
    com.wellerix.server.web.cmf.HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HardwareHostsConfigImpl(final org.jamon.TemplateManager p_templateManager, final HardwareHostsConfig.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so the base constructor already sees the
    // completed ImplData. The field copies below happen after that, so an unset argument yields
    // its default, while an explicit null stays null.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedHardwareHostsTab = p_implData.getSelectedHardwareHostsTab();
    contextToVC = p_implData.getContextToVC();
    configWidgetManager = p_implData.getConfigWidgetManager();
    message = p_implData.getMessage();
    groupParent = p_implData.getGroupParent();
    searchQuery = p_implData.getSearchQuery();
    groupKey = p_implData.getGroupKey();
    filterParamContext = p_implData.getFilterParamContext();
  }

  private final String selectedHardwareHostsTab;
  private final Map<ConfigContext,ValidationCollection> contextToVC;
  private final ConfigWidgetManager configWidgetManager;
  private final String message;
  private final String groupParent;
  private final String searchQuery;
  private final String groupKey;
  private final ParamSpec.ParamContext filterParamContext;
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.configuration") ), jamonWriter);
    jamonWriter.write("</h2>\n\n");
    // A fresh HostConfigForm is made on each render. groupParent, searchQuery and groupKey go in
    // through setters, and the other values are passed to renderNoFlush.
    HostConfigForm hostTables = new HostConfigForm(getTemplateManager());
    hostTables
      .setGroupParent(groupParent);
    hostTables
      .setSearchQuery(searchQuery);
    hostTables
      .setGroupKey(groupKey);
    // Local fragment class that reads the enclosing message field. It writes the alert div only
    // when message is non-null, so an empty string still produces an empty alert box. The text is
    // HTML-escaped.
    class AlertBlockFragment extends org.jamon.AbstractTemplateImpl implements ConfigFormBase.Fragment_alertBlock
    {
      public AlertBlockFragment(final org.jamon.TemplateManager p_manager)
      {
        super(p_manager);
      }

      public org.jamon.Renderer makeRenderer()
      {
        return new org.jamon.AbstractRenderer()
        {
          public void renderTo(final java.io.Writer jamonWriter)
            throws java.io.IOException
          {
            renderNoFlush(jamonWriter);
          }
        };
      }

      public void renderNoFlush(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        jamonWriter.write("\n    ");
      if( message != null ) {
        jamonWriter.write("\n        <div class=\"alert alert-info\"><strong>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
        jamonWriter.write("</strong></div>\n    ");
      }
        jamonWriter.write("\n");
      }
    }
    // Passes null as the first argument, a URL built by CmfPath.Hosts.buildGetUrl for
    // "hosts/config", the shared widget manager, the filter context, the validation map and the
    // alert fragment.
    hostTables.renderNoFlush(jamonWriter, null, CmfPath.Hosts.buildGetUrl("hosts/config"), configWidgetManager, filterParamContext, contextToVC, new AlertBlockFragment(getTemplateManager()));
    jamonWriter.write("\n");
  }

}
