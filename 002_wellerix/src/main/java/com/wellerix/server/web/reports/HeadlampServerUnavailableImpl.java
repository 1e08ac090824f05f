/*
 * Writes the body and title bar of the server-unavailable page from the Throwable and role copied
 * out of the proxy's ImplData at construction. The body is a single localized message built from
 * the role's path and escaped display name.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HeadlampServerUnavailableImpl
  extends ClustersBaseImpl
  implements HeadlampServerUnavailable.Intf
{

  private final Throwable e;
  private final DbRole headlampServerRole;

  /**
   * Delegates defaulting of the base layout's optional arguments to ClustersBaseImpl and hands the
   * same ImplData back for the super call.
   */
  protected static HeadlampServerUnavailable.ImplData __jamon_setOptionalArguments(HeadlampServerUnavailable.ImplData p_implData)
  {
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * Both fields are final and copied once after super, so later ImplData changes are not seen.
   */
  public HeadlampServerUnavailableImpl(TemplateManager p_templateManager, HeadlampServerUnavailable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    e = p_implData.getE();
    headlampServerRole = p_implData.getHeadlampServerRole();
  }

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"ExceptionReport\">\n    ");
    
    String path = "";
    String roleName = "";
    // A null role leaves path and roleName as empty strings, which are still passed to the
    // message.
    if (headlampServerRole != null) {
        path = CmfPath.to(CmfPath.Type.DEFAULT, headlampServerRole);
        // Escaped with Spring's HtmlUtils because the message below is written with Escaping.NONE;
        // "A<B" becomes "A&lt;B".
        roleName = org.springframework.web.util.HtmlUtils.htmlEscape(headlampServerRole.getDisplayName());
    }

    jamonWriter.write("<p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.headlampServerUnavailable", path, roleName) ), jamonWriter);
    jamonWriter.write("</p>\n</div><!-- ExceptionReport -->\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // Same server-error title bar as the failed-request page.
    TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, I18n.t("label.serverError"));
    jamonWriter.write("\n");
  }

}
