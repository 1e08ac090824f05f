/*
 * Renders the page for a user who signed in through SAML but is not authorized. It writes the
 * browser-support include and the login-form stylesheet include, then a localized error message.
 * The message sits above a form whose only control is a logout button, which submits by GET to the
 * logout link.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.include.BrowserSupport;
import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class SAMLUnauthorizedUserImpl
  extends com.wellerix.server.web.common.SimpleBaseImpl
  implements SAMLUnauthorizedUser.Intf
{


  private final boolean loggedIn;

  /**
   * Fills in defaults before the base constructor reads them: loggedIn becomes false unless the
   * caller set it, and then SimpleBaseImpl fills in its own defaults. It returns the same object
   * so it can be called inside the super(...) argument, the only place code can run before the
   * superclass constructor.
   */
  protected static SAMLUnauthorizedUser.ImplData __jamon_setOptionalArguments(SAMLUnauthorizedUser.ImplData p_implData)
  {
    if(!p_implData.getLoggedIn__IsNotDefault())
    {
      p_implData.setLoggedIn(false);
    }
    com.wellerix.server.web.common.SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SAMLUnauthorizedUserImpl(org.jamon.TemplateManager p_templateManager, SAMLUnauthorizedUser.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    loggedIn = p_implData.getLoggedIn();

  }

  /**
   * Writes this template's body into the layout; both includes are rendered first, so their output
   * comes before the form markup.
   */
  protected void child_render_2(Writer jamonWriter)
    throws IOException
  {
    {
      com.wellerix.server.web.common.include.BrowserSupport __jamon__var_440 = new com.wellerix.server.web.common.include.BrowserSupport(getTemplateManager());
      __jamon__var_440.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n");
    {
      com.wellerix.server.web.common.include.Css __jamon__var_441 = new com.wellerix.server.web.common.include.Css(getTemplateManager());
      __jamon__var_441.renderNoFlush(jamonWriter, "/static/cms/css/LoginForm.css");
    }
    jamonWriter.write("\n\n<div class=\"LogoutContainer\">\n  <form class=\"cui-login-form\" ");
    jamonWriter.write("action");
    jamonWriter.write("=\"");
    // The link sits inside a quoted attribute value, so it uses STRICT_HTML escaping, which also
    // escapes quote characters; the text nodes below only need plain HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.getLogoutLink() ), jamonWriter);
    jamonWriter.write("\" ");
    jamonWriter.write("method");
    jamonWriter.write("=\"");
    jamonWriter.write("GET");
    jamonWriter.write("\">\n    <div class=\"control-group error\">\n       <span class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("error.login.saml.unauthorized") ), jamonWriter);
    jamonWriter.write("</span>\n       <button type=\"submit\" class=\"btn btn-primary btn-lg btn-large\" ");
    jamonWriter.write("name");
    jamonWriter.write("=\"");
    jamonWriter.write("submit");
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logout") ), jamonWriter);
    jamonWriter.write("</button>\n    </div>\n  </form><!-- .cui-login-form -->\n</div>\n");
  }

  /**
   * Overrides the pageclass unit so that it writes nothing.
   */
  protected void __jamon_innerUnit__pageclass(Writer jamonWriter)
    throws IOException
  {
  }

}
