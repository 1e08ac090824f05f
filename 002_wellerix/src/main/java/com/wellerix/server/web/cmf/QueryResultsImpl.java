/*
 * Renders a debug page containing a query form and a results list. The form has radio buttons for
 * type (persistence or sql) and qtype (select or update), plus a textarea prefilled with the
 * query. Each result is listed as its HTML-escaped toString. The four values are copied once from
 * ImplData at construction, and the title bar is drawn by a TitleBar child template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.debug.DebugBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class QueryResultsImpl
  extends DebugBaseImpl
  implements QueryResults.Intf
{
  private final String queryString;
  private final String type;
  private final String qtype;
  private final List<Object> results;
  
  /**
   * Applies the parent's optional-argument defaults to the same data object before the super
   * constructor sees it; this template adds none of its own.
   */
  protected static QueryResults.ImplData __jamon_setOptionalArguments(QueryResults.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  


  public QueryResultsImpl(TemplateManager p_templateManager, QueryResults.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    queryString = p_implData.getQueryString();
    type = p_implData.getType();
    qtype = p_implData.getQtype();
    results = p_implData.getResults();
  }
  
  /**
   * Body content placed inside the parent layout. Matching uses exact, case-sensitive equals; for
   * example, type "sql" with qtype "select" checks the second and third radios, while "SQL" checks
   * neither type radio.
   */
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form action=\"\">\n\n    <p>\n    <input type=\"radio\" name=\"type\" value=\"persistence\" ");
    if (type.equals("persistence")) { jamonWriter.write(" CHECKED ");
    }
    jamonWriter.write(">Hibernate/Persistence (Example: <code>SELECT h FROM DbHost h</code>)\n    </p>\n\n    <p>\n    <input type=\"radio\" name=\"type\" value=\"sql\" ");
    if (type.equals("sql")) { jamonWriter.write(" CHECKED");
    }
    jamonWriter.write(">Raw SQL (Example: <code>SELECT * FROM HOSTS</code>)<br />\n    </p>\n\n    <p>\n    <input type=\"radio\" name=\"qtype\" value=\"select\" ");
    if (qtype.equals("select")) { jamonWriter.write(" CHECKED ");
    }
    jamonWriter.write(">SELECT\n    <input type=\"radio\" name=\"qtype\" value=\"update\" ");
    if (qtype.equals("update")) { jamonWriter.write(" CHECKED");
    }
    jamonWriter.write(">UPDATE/DELETE<br />\n    </p>\n\n    <p>\n    <textarea class=\"form-control input-xlarge\" name=\"query\" cols=80 rows=10>");
    

    // HTML escaping keeps query text such as "</textarea>" from closing the element early.
    Escaping.HTML.write(StandardEmitter.valueOf(queryString), jamonWriter);
    jamonWriter.write("</textarea>\n    </p>\n\n    <button class=\"btn btn-primary\" type=\"submit\">");
    



    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.submit")), jamonWriter);
    jamonWriter.write("</button>\n</form>\n\n<h2>");
    


    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.results")), jamonWriter);
    jamonWriter.write(":</h2>\n<ul>\n    ");
    

    // results must be non-null, and each element's toString is called. An empty list yields an
    // empty <ul>.
    for (Object result : results)
    {
      jamonWriter.write("\n    <li>");
      

      Escaping.HTML.write(StandardEmitter.valueOf(result.toString()), jamonWriter);
      jamonWriter.write("</li>\n");
    }
    jamonWriter.write("\n</ul>\n");
  }
  
  /**
   * The title bar shows the localized "label.query" text.
   */
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
    throws IOException
  {
    TitleBar __jamon__var_681 = new TitleBar(getTemplateManager());
    __jamon__var_681.renderNoFlush(jamonWriter, I18n.t("label.query"));
    jamonWriter.write("\n");
  }
}
