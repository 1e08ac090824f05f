/*
 * Renders the page script include. When jsPath is set, it emits the ProdScript tag for that path
 * and an inline script that loads the module with require and builds it from the JSON parameters
 * plus the id. Otherwise it writes only a newline. Defaults are filled into the shared data before
 * the fields are copied from it.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;
import com.google.common.collect.ImmutableMap;

import java.io.Writer;
import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class SimpleScriptImpl
  extends org.jamon.AbstractTemplateImpl
  implements SimpleScript.Intf
{

  /**
   * Runs inside the super(...) argument so defaults are in place before the constructor reads
   * them. An unset jsPath stays null, and unset parameters become an empty immutable map rather
   * than null.
   */
  protected static SimpleScript.ImplData __jamon_setOptionalArguments(final SimpleScript.ImplData p_implData)
  {
    if (! p_implData.getJsPath__IsNotDefault())
    {
      p_implData.setJsPath((String) null);
    }
    if (! p_implData.getParameters__IsNotDefault())
    {
      p_implData.setParameters(ImmutableMap.<String,Object> of());
    }
    return p_implData;
  }
  
  public SimpleScriptImpl(org.jamon.TemplateManager p_templateManager, SimpleScript.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    jsPath = p_implData.getJsPath();
    parameters = p_implData.getParameters();
  }
  
  private final String id;
  private final String jsPath;
  private final Map<String,Object> parameters;

  // Loads the page module and instantiates it with the parameters once the DOM is ready.
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws java.io.IOException
  {
    if (jsPath != null)
      {
        jamonWriter.write("\n");
        final ProdScript prodScript = new ProdScript(getTemplateManager());
        prodScript.renderNoFlush(jamonWriter, jsPath);
        jamonWriter.write("\n\n<script type=\"text/javascript\">\n  require([ '");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(jsPath), jamonWriter);
        jamonWriter.write("' ],  function(Page) {\n    jQuery(function($) {\n      var parameters = ");
        // Written unescaped because it must land in the script as a JavaScript object literal; the
        // JSON text first passes through Util.escapeForJS.
        Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(parameters))), jamonWriter);
        // Assigned after the parameters object is built, so this id replaces any id key the map
        // carried.
        jamonWriter.write(";\n      parameters.id = '");
        Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(id), jamonWriter);
        jamonWriter.write("';\n      var page = new Page(parameters);\n      if (page.render) {\n        page.render();\n      }\n    });\n  });\n</script>\n");
      }
    jamonWriter.write("\n");
  }
  
}
