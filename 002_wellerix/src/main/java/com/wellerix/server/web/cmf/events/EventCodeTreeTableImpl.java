/*
 * Renders an HTML table with one parent row for each non-null event category in
 * EventCode.BY_CATEGORY, each followed by one checkbox row per event code in that category, then a
 * script that turns the table into a jQuery tree table. renderNoFlush drives the two inner units.
 * Each child row's "child-of-" class matches its parent row's "type_" id, which is how treeTable()
 * links codes to categories.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.server.web.common.Humanize;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class EventCodeTreeTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements EventCodeTreeTable.Intf
{
  
  protected static EventCodeTreeTable.ImplData __jamon_setOptionalArguments(EventCodeTreeTable.ImplData p_implData)
  {
    
    return p_implData;
  }
  
  public EventCodeTreeTableImpl(org.jamon.TemplateManager p_templateManager, EventCodeTreeTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
  }
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table id=\"eventTypesAndCodes\">\n    <tbody>\n        ");
    for(EventCategory category: EventCode.BY_CATEGORY.keySet())
    {
      jamonWriter.write("\n            ");
      // A null category key is skipped, so neither a parent row nor any of its codes is written
      // for it.
      if(category != null)
      {
        jamonWriter.write("\n            ");
        __jamon_innerUnit__eventCategoryRow(jamonWriter , category);
        jamonWriter.write("\n            ");
        for(EventCode code: EventCode.BY_CATEGORY.get(category))
        {
          jamonWriter.write("\n            ");
          // The parent ID must be built exactly as eventCategoryRow builds its row id ("type_" +
          // category), or treeTable() cannot attach the child row to its category.
          __jamon_innerUnit__individualEventCodeCheckbox(jamonWriter , "type_" + category, code);
          jamonWriter.write("\n            ");
        }
        jamonWriter.write("\n            ");
      }
      jamonWriter.write("\n        ");
    }
    // Rows are written with class "hidden", and the script removes that class only after
    // treeTable() has run, so no row shows before the tree is built.
    jamonWriter.write("\n    </tbody>\n</table>\n\n<script type=\"text/javascript\">\n    jQuery(function($){\n        $(\"#eventTypesAndCodes\").treeTable();\n\n        $(\"#eventTypesAndCodes\").find(\"tr.hidden\").removeClass(\"hidden\");\n    });\n</script>\n");
  }
  
  protected void __jamon_innerUnit__individualEventCodeCheckbox(final java.io.Writer jamonWriter, final String parentID, final EventCode code)
    throws java.io.IOException
  {
    jamonWriter.write("<tr class=\"child-of-");
    Escaping.HTML.write(StandardEmitter.valueOf(parentID), jamonWriter);
    jamonWriter.write(" hidden\"><td>\n        <label>\n            <input type=\"checkbox\" checked=\"checked\" name=\"");
    // Each code checkbox starts checked and is submitted as "eventcode_" + code.
    Escaping.HTML.write(StandardEmitter.valueOf("eventcode_" + code), jamonWriter);
    jamonWriter.write("\"/>\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeEventCode(code.toString())), jamonWriter);
    jamonWriter.write("\n        </label>\n    </td></tr>\n");
  }
  
  protected void __jamon_innerUnit__eventCategoryRow(final java.io.Writer jamonWriter, final EventCategory category)
    throws java.io.IOException
  {
    jamonWriter.write("<tr id=\"type_");
    Escaping.HTML.write(StandardEmitter.valueOf(category), jamonWriter);
    // The visible category checkbox has no name, so only the hidden "category_" input below
    // carries the category in a submitted form; the "types" class matches the select-all control
    // for event types in the search form.
    jamonWriter.write("\"><td>\n        <label>\n            <input class=\"types\" type=\"checkbox\" checked=\"checked\" />\n            <input type=\"hidden\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("category_" + category), jamonWriter);
    jamonWriter.write("\" />\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeEventCategory(category.toString())), jamonWriter);
    jamonWriter.write("\n        </label>\n    </td></tr>\n");
  }
}
