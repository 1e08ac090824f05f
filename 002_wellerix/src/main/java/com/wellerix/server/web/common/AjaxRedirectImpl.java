/*
 * Writes a script element that sets location.href to the given url, either as is or with a
 * returnUrl parameter holding the current page address.
 */
package com.wellerix.server.web.common;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Emits a script that redirects the browser to the given url
 * immediately, optionally passing the current page along as
 * the returnUrl parameter.
 */
public class AjaxRedirectImpl
  extends AbstractTemplateImpl
  implements com.wellerix.server.web.common.AjaxRedirect.Intf
{
  
  /**
   * An unset returnToThisPage becomes false. The method is static so it can run inside the
   * super(...) call, before the fields below are assigned.
   */
  protected static AjaxRedirect.ImplData __jamon_setOptionalArguments(AjaxRedirect.ImplData p_implData)
  {
    if (!p_implData.getReturnToThisPage__IsNotDefault())
    {
      p_implData.setReturnToThisPage(false);
    }
    return p_implData;
  }
  
  public AjaxRedirectImpl(TemplateManager p_templateManager, AjaxRedirect.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    m_url = p_implData.getUrl();
    m_returnToThisPage = p_implData.getReturnToThisPage();
  }
  
  private final java.lang.String m_url;
  private final boolean m_returnToThisPage;
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    
    jamonWriter.write("<script type=\"text/javascript\">\n");
    
    if(m_returnToThisPage) {
      
      jamonWriter.write("\n    ");
      
      // Append with "&" if the url already carries a query string.
      String returnUrlParameter = "?";
      
      // The url must not be null on this branch, since indexOf is called on it. Example:
      // "/login?x=1" gives location.href = "/login?x=1&returnUrl=" +
      // encodeURIComponent(location.href), while "/login" gives "/login?returnUrl=" plus the same.
      if ( m_url.indexOf("?") != -1 ) {
      
      returnUrlParameter = "&";
      }
      
      jamonWriter.write("location.href = \"");
      
      // The url is escaped for a JavaScript string literal; the returnUrl value itself is encoded
      // by the browser at run time.
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(m_url), jamonWriter);
      
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(returnUrlParameter), jamonWriter);
      
      jamonWriter.write("returnUrl=\" + encodeURIComponent(location.href);\n");
      
    }
    else {
      
      jamonWriter.write("\n    location.href = \"");
      
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(m_url), jamonWriter);
      
      jamonWriter.write("\";\n");
      
    }
    jamonWriter.write("\n</script>\n");
    
  }
  
  
}
