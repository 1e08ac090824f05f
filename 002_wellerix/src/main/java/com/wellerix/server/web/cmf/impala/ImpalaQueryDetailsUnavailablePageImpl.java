/*
 * Renders the page shown when query details are unavailable. The selected path type defaults to
 * QUERIES, as on the details page. The body reuses the details page's stylesheet and writes a
 * danger alert with a translated title and message. The title bar is overridden to show the query
 * details label.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.TitleBar;

public class ImpalaQueryDetailsUnavailablePageImpl
  extends ServiceBaseImpl
  implements ImpalaQueryDetailsUnavailablePage.Intf
{
  
  
  /**
   * Sets the path type to QUERIES only when the caller left it at its default, then applies the
   * layout's own defaults.
   */
  protected static ImpalaQueryDetailsUnavailablePage.ImplData __jamon_setOptionalArguments(ImpalaQueryDetailsUnavailablePage.ImplData implData)
  {
    if (!implData.getSelectedPathType__IsNotDefault())
    {
      implData.setSelectedPathType(CmfPath.Type.QUERIES);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }
  
  public ImpalaQueryDetailsUnavailablePageImpl(org.jamon.TemplateManager p_templateManager, ImpalaQueryDetailsUnavailablePage.ImplData p_implData)
  {
    // Defaults are filled within the super argument, because the parent constructor runs first and
    // reads them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
  }
  
  private final DbService service;
  private final CmfPath.Type selectedPathType;
  
  @Override
  protected void child_render_4( java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    Css __jamon_include1= new Css(getTemplateManager());
    __jamon_include1.renderNoFlush(jamonWriter, "/static/cms/css/ImpalaQueryDetails.css");
    jamonWriter.write("\n\n<div class=\"alert alert-danger\">\n  <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.unavailable") ), jamonWriter);
    jamonWriter.write("</h4>\n  ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.impala.queryDetailsUnavailable") ), jamonWriter);
    jamonWriter.write("\n</div>\n");
  }
  
  /**
   * Replaces the layout's default title bar with one carrying the query details label, the same
   * label the details page uses for its heading.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar( java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    TitleBar __jamon_include2= new TitleBar(getTemplateManager());
    __jamon_include2.renderNoFlush(jamonWriter, I18n.t("label.queryDetails") );
    jamonWriter.write("\n");
  }
}
