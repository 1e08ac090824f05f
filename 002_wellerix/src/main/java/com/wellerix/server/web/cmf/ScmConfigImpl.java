/*
 * Writes the body of the settings page: a translated, HTML-escaped heading, then the ScmConfigForm
 * include with an alert fragment that shows the message. The constructor first fills defaults for
 * unset optional arguments in the shared ImplData. It then copies every argument into final fields
 * used during rendering.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.escaping.Escaping;

public class ScmConfigImpl
  extends SettingsBaseImpl
  implements ScmConfig.Intf
{
  private final  Map<ConfigContext,ValidationCollection> contextToVC;
  private final  ConfigWidgetManager configWidgetManager;
  private final  String message;
  private final  ParamSpec.ParamContext filterParamContext;
  private final  String groupKey;
  private final  String searchQuery;
  private final  String groupParent;
  /**
   * Static because it runs inside the super(...) call, before this object exists. Only arguments
   * whose setters never ran get defaults: DEFAULT for the filter context and the empty string for
   * the three text values. The parent's own defaults are then applied to the same data.
   */
  protected static ScmConfig.ImplData __jamon_setOptionalArguments(ScmConfig.ImplData p_implData)
  {
    if (!p_implData.getFilterParamContext__IsNotDefault())
    {
      p_implData.setFilterParamContext(ParamSpec.ParamContext.DEFAULT);
    }
    if (!p_implData.getGroupKey__IsNotDefault())
    {
      p_implData.setGroupKey("");
    }
    if (!p_implData.getSearchQuery__IsNotDefault())
    {
      p_implData.setSearchQuery("");
    }
    if (!p_implData.getGroupParent__IsNotDefault())
    {
      p_implData.setGroupParent("");
    }
    SettingsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ScmConfigImpl(org.jamon.TemplateManager p_templateManager, ScmConfig.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Values are read after super so they include the defaults just filled.
    contextToVC = p_implData.getContextToVC();
    configWidgetManager = p_implData.getConfigWidgetManager();
    message = p_implData.getMessage();
    filterParamContext = p_implData.getFilterParamContext();
    groupKey = p_implData.getGroupKey();
    searchQuery = p_implData.getSearchQuery();
    groupParent = p_implData.getGroupParent();
  }
  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<h1>");
    Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.settings") ), jamonWriter);
    jamonWriter.write("</h1>\n\n");
    com.wellerix.server.web.cmf.include.ScmConfigForm __jamon__var_139 = new com.wellerix.server.web.cmf.include.ScmConfigForm(getTemplateManager());
    __jamon__var_139.setGroupParent(groupParent);
    __jamon__var_139.setSearchQuery(searchQuery);
    __jamon__var_139.setGroupKey(groupKey);
    // A local class, so the fragment can read the enclosing message field when the form invokes
    // it.
    class __jamon__instanceOf__0__Fragment_alertBlock extends org.jamon.AbstractTemplateImpl implements  com.wellerix.server.web.cmf.include.ConfigFormBase.Fragment_alertBlock
    {
      public __jamon__instanceOf__0__Fragment_alertBlock(org.jamon.TemplateManager p_manager) { super(p_manager);};
      @Override
      public org.jamon.Renderer makeRenderer()
      {
        return
          new org.jamon.AbstractRenderer()
          {
            @Override public void renderTo(Writer jamonWriter) throws IOException {
              renderNoFlush(jamonWriter);
            }
          };
      }
      public void renderNoFlush(final Writer jamonWriter)
        throws IOException
      {
        jamonWriter.write("\n    ");
        // A null message renders only whitespace; any other value, even an empty one, produces the
        // info alert with escaped text.
        if(message != null)
        {
          jamonWriter.write("\n        <div class=\"alert alert-info\"><strong>");
          Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
          jamonWriter.write("</strong></div>\n    ");
        }
        jamonWriter.write("\n");
      }
    }
    // The form receives a null first argument, then the settings link, widget manager, filter
    // context, validation map and the alert fragment, in that order.
    __jamon__var_139.renderNoFlush(jamonWriter, null, CmfPath.getSettingsLink(), configWidgetManager, filterParamContext, contextToVC, new __jamon__instanceOf__0__Fragment_alertBlock(getTemplateManager()));
    jamonWriter.write("\n");
  }
}
