/*
 * Writes the body of the list builder demo. The body has a heading, a container div holding the
 * ListBuilder markup, the ListBuilderTemplate output, and a script that binds a client-side
 * ListBuilder to that div with the values a, b and c. The surrounding page comes from
 * DebugBaseImpl, and child_render_3 supplies only the body.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.include.ListBuilder;
import com.wellerix.server.web.common.include.ListBuilderTemplate;

public class ListBuilderDemoImpl extends DebugBaseImpl
  implements ListBuilderDemo.Intf
{
  protected static ListBuilderDemo.ImplData __jamon_setOptionalArguments(ListBuilderDemo.ImplData p_implData)  {
    // No optional arguments are added here, so this only applies the parent's defaults before the
    // data reaches the super constructor.
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ListBuilderDemoImpl(org.jamon.TemplateManager p_templateManager, ListBuilderDemo.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(
        "<h1>List Builder</h1>\n"
+       "<div id=\"myViewContainer\">\n"
+       "    ");
    {
      // Rendered inside myViewContainer, which the script below passes as its container option.
      // The id must stay identical in both places.
      ListBuilder listBuilder = new ListBuilder(getTemplateManager());
      listBuilder.renderNoFlush(jamonWriter);
    }
    jamonWriter.write(
        "\n"
+       "</div>\n"
+       "\n");
    {
      // Written outside the container div, after it closes.
      ListBuilderTemplate listBuilderTemplate = new ListBuilderTemplate(getTemplateManager());
      listBuilderTemplate.renderNoFlush(jamonWriter);
    }
    // require loads the module asynchronously, and jQuery(function) also waits for DOM ready. The
    // container therefore exists before applyBindings runs.
    jamonWriter.write(
        "\n"
+       "\n"
+       "<script type=\"text/javascript\">\n"
+       "\n"
+       "require([\n"
+       "    \"cloudera/form/ListBuilder\",\n"
+       "], function(ListBuilder) {\n"
+       "    jQuery(function($) {\n"
+       "        var listBuilderOptions = {\n"
+       "            values: ['a','b','c'],\n"
+       "            container: \"#myViewContainer\"\n"
+       "        };\n"
+       "\n"
+       "        var viewModel = new ListBuilder(listBuilderOptions);\n"
+       "        viewModel.applyBindings();\n"
+       "    });\n"
+       "});\n"
+       "</script>\n");
  }
}
