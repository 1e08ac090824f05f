/*
 * Writes the body and title bar of the failed-request page from the exception and role that the
 * constructor copies out of the proxy's ImplData. The body is a localized message naming the role
 * and linking its path, followed by the exception's own text.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HeadlampRequestFailedImpl
  extends ClustersBaseImpl
  implements HeadlampRequestFailed.Intf
{

  private final HeadlampOperationException e;
  private final DbRole headlampServerRole;

  /**
   * Lets ClustersBaseImpl fill in the base layout's optional arguments; this template adds none
   * and returns the same object so the call can sit inside super(...).
   */
  protected static HeadlampRequestFailed.ImplData __jamon_setOptionalArguments(HeadlampRequestFailed.ImplData p_implData)
  {
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * The fields are read after super returns and are final, so changes to ImplData after
   * construction do not reach this instance.
   */
  public HeadlampRequestFailedImpl(TemplateManager p_templateManager, HeadlampRequestFailed.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    e = p_implData.getE();
    headlampServerRole = p_implData.getHeadlampServerRole();
  }

  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"ExceptionReport\">\n     ");
    
    // With a null role, path and roleName stay empty strings and the message is still written with
    // them.
    String path = "";
    String roleName = "";
    if (headlampServerRole != null) {
        path = CmfPath.to(CmfPath.Type.DEFAULT, headlampServerRole);
        StringWriter escapedRoleName = new StringWriter();
        // The display name is HTML-escaped here because the message below is written with
        // Escaping.NONE; a name "A&B", for example, arrives in the message as "A&amp;B".
        Escaping.HTML.write(StandardEmitter.valueOf( headlampServerRole.getDisplayName() ), escapedRoleName);
        roleName = escapedRoleName.toString();
    }

    jamonWriter.write("<p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.headlampRequestFailed.message", path, roleName) ), jamonWriter);
    jamonWriter.write(" ");
    // e is dereferenced without a null check, so a null exception ends rendering with a
    // NullPointerException partway through the body.
    Escaping.HTML.write(StandardEmitter.valueOf( e.getMsg() ), jamonWriter);
    jamonWriter.write("</p>\n</div><!-- ExceptionReport -->\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    // The title bar shows the same server-error label used by the other server failure page.
    TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, I18n.t("label.serverError"));
    jamonWriter.write("\n");
  }

}
