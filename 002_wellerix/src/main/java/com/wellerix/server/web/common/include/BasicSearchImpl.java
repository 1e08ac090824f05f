/*
 * Writes the site search form: a GET form to /cmf/search whose text input is named q, with a
 * localized placeholder and tooltip and a search icon link.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

public class BasicSearchImpl
  extends org.jamon.AbstractTemplateImpl
  implements BasicSearch.Intf
{
  protected static BasicSearch.ImplData __jamon_setOptionalArguments(BasicSearch.ImplData p_implData)
  {
    return p_implData;
  }

  public BasicSearchImpl(org.jamon.TemplateManager p_templateManager, BasicSearch.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form action=\"/cmf/search\" class=\"BasicSearch\" method=\"GET\">\n    <span class=\"inputAndGo\"><input id=\"BasicSearch\" placeholder=\"");
    // Each translated label is escaped before it lands inside a double-quoted attribute. The
    // placeholder uses STRICT_HTML escaping and both title attributes use HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.enterServiceRoleOrHost")), jamonWriter);
    jamonWriter.write("\" title=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.enterServiceRoleOrHost") ), jamonWriter);
    jamonWriter.write("\" type=\"text\" name=\"q\"/><a href=\"#\" class=\"icon-search go\" title=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.search") ), jamonWriter);
    jamonWriter.write("\"></a></span>\n</form>\n");
  }
}
