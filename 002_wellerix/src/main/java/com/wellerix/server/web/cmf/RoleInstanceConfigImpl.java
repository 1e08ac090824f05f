/*
 * Writes the configuration section of a role instance page as the implementation behind
 * RoleInstanceConfig. Its constructor fills defaults for every unset option: CONFIG path type,
 * empty group and search strings, the DEFAULT parameter context and peerless false. It then copies
 * all values into final fields. child_render_4 writes a heading and a ConfigForm for the role's
 * service with an alert fragment showing the message. When peerless is true, it also writes a
 * dialog for switching to service configuration.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.include.ConfigForm;
import com.wellerix.server.web.cmf.include.ConfigFormBase;
import com.wellerix.server.web.cmf.include.SwitchToServiceConfigDialog;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;

public class RoleInstanceConfigImpl
  extends RoleInstanceBaseImpl
  implements RoleInstanceConfig.Intf
{

  /**
   * Each check reads the not-default flag, so a caller's explicit empty string or false is kept
   * rather than replaced. This class's defaults go in before the base class fills its own.
   */
  protected static RoleInstanceConfig.ImplData __jamon_setOptionalArguments(RoleInstanceConfig.ImplData p_implData)
  {
    if(! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.CONFIG);
    }
    if(! p_implData.getGroupParent__IsNotDefault())
    {
      p_implData.setGroupParent("");
    }
    if(! p_implData.getSearchQuery__IsNotDefault())
    {
      p_implData.setSearchQuery("");
    }
    if(! p_implData.getGroupKey__IsNotDefault())
    {
      p_implData.setGroupKey("");
    }
    if(! p_implData.getFilterParamContext__IsNotDefault())
    {
      p_implData.setFilterParamContext(ParamSpec.ParamContext.DEFAULT);
    }
    if(! p_implData.getPeerless__IsNotDefault())
    {
      p_implData.setPeerless(false);
    }
    RoleInstanceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public RoleInstanceConfigImpl(org.jamon.TemplateManager p_templateManager, RoleInstanceConfig.ImplData p_implData)
  {
    // Defaults run inside the super call so that the getters below already return them.
    super(p_templateManager,  __jamon_setOptionalArguments(p_implData) );
    role = p_implData.getRole();
    selectedPathType = p_implData.getSelectedPathType();
    contextToVC = p_implData.getContextToVC();
    message = p_implData.getMessage();
    configWidgetManager = p_implData.getConfigWidgetManager();
    groupParent = p_implData.getGroupParent();
    searchQuery = p_implData.getSearchQuery();
    groupKey = p_implData.getGroupKey();
    filterParamContext = p_implData.getFilterParamContext();
    peerless = p_implData.getPeerless();
  }

  /**
   * Body hook called by the base page; output goes into the same writer in page order.
   */
  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.configuration")), jamonWriter);
    jamonWriter.write("</h2>\n");
    // The form gets the three string options, which are empty unless the caller set them, plus the
    // role's service.
    ConfigForm configForm = new ConfigForm(getTemplateManager());
    configForm.setGroupParent(groupParent);
    configForm.setSearchQuery(searchQuery);
    configForm.setGroupKey(groupKey);
    configForm.setService(role.getService());
    // A local class, so the alert fragment can read this implementation's message and role fields
    // when ConfigForm renders it.
    class AlertBlockFragment extends AbstractTemplateImpl implements ConfigFormBase.Fragment_alertBlock
    {
      public AlertBlockFragment(org.jamon.TemplateManager p_manager)
      {
        super(p_manager);
      }

      @Override
      public Renderer makeRenderer()
      {
        return new AbstractRenderer()
        {
          @Override
          public void renderTo(Writer jamonWriter) throws IOException
          {
            renderNoFlush(jamonWriter);
          }
        };
      }

      @Override
      public void renderNoFlush(Writer jamonWriter) throws IOException
      {
        jamonWriter.write("\n");
        // With a null message the fragment writes only two newlines and no alert box.
        if(message != null)
        {
          jamonWriter.write("\n    <div class=\"alert alert-block alert-info\">\n        ");
          // The warning icon is added only when the role's service reports stale configuration.
          if(role.getService().isConfigStale())
          {
            jamonWriter.write("\n            <i class=\"IconWarning16x16\"></i>\n        ");
          }
          jamonWriter.write("\n        <strong>");
          // The message is HTML-escaped before output.
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
          jamonWriter.write("</strong>\n    </div>\n");
        }
        jamonWriter.write("\n");
        return;
      }
    }
    // The form receives the message directly as well as through the fragment, along with the path
    // CmfPath builds for the role under type CONFIG.
    configForm.renderNoFlush(jamonWriter, this.message, CmfPath.to(CmfPath.Type.CONFIG, role), configWidgetManager, filterParamContext, contextToVC, new AlertBlockFragment( getTemplateManager() ));
    jamonWriter.write("\n\n");
    // Peerless defaults to false, so the dialog appears only when a caller set it to true.
    if(peerless)
    {
      jamonWriter.write("\n    ");
      SwitchToServiceConfigDialog switchToServiceConfigDialog = new SwitchToServiceConfigDialog(getTemplateManager());
      switchToServiceConfigDialog.renderNoFlush(jamonWriter, role);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
    return;
  }
  /**
   * Final copies of ImplData taken once in the constructor.
   */
  private final DbRole role;
  private final CmfPath.Type selectedPathType;
  private final Map<ConfigContext,ValidationCollection> contextToVC;
  private final String message;
  private final ConfigWidgetManager configWidgetManager;
  private final String groupParent;
  private final String searchQuery;
  private final String groupKey;
  private final ParamSpec.ParamContext filterParamContext;
  private final boolean peerless;
}
