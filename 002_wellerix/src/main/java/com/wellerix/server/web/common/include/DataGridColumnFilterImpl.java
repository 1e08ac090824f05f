/*
 * Writes the column-filter widget markup in three parts: a hidden span carrying the id, a hidden
 * modal dialog whose id is that id plus a _dialog suffix, and an inline script. Once the page is
 * ready, the script loads a DataTableColumnFilter module and constructs it with the ids, an update
 * URL and two localized titles.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.common.I18n;

public class DataGridColumnFilterImpl
  extends org.jamon.AbstractTemplateImpl
  implements DataGridColumnFilter.Intf
{
  
  protected static DataGridColumnFilter.ImplData __jamon_setOptionalArguments(DataGridColumnFilter.ImplData p_implData)
  {
    return p_implData;
  }
  
  public DataGridColumnFilterImpl(org.jamon.TemplateManager p_templateManager, DataGridColumnFilter.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The arguments are copied once here, so later changes to the ImplData do not reach this
    // instance.
    id = p_implData.getId();
    tableId = p_implData.getTableId();
    contextEnum = p_implData.getContextEnum();
  }
  
  private final String id;
  
  private final String tableId;
  
  private final CMONSchema.MetricContextEnum contextEnum;
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    
    // contextEnum must be non-null because toString is called on it; a context whose toString is
    // ABC gives /cmf/monitor/updateActivityTableVisibleColumns?contextEnum=ABC.
    String updateUrl = "/cmf/monitor/updateActivityTableVisibleColumns?contextEnum=" + contextEnum.toString();
    jamonWriter.write("<span class=\"hidden\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\"></span>\n");
    EmptyModalDialog dialog = new EmptyModalDialog(getTemplateManager());
    // The dialog stays in the page after it is closed and starts hidden; for id cols its id is
    // cols_dialog.
    dialog.setDestroyOnClose(false);
    dialog.setId(id + "_dialog");
    dialog.setDefaultVisible(false);
    dialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/form/DataTableColumnFilter\"\n], function(DataTableColumnFilter) {\n\n    jQuery(function($) {\n        var options = {\n            'id': \"");
    // Values inside the script are JavaScript-escaped because they sit inside double-quoted string
    // literals, while the span id above uses strict HTML escaping because it sits in an attribute.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\",\n            'tableId':\"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(tableId), jamonWriter);
    jamonWriter.write("\",\n            'updateUrl': \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(updateUrl), jamonWriter);
    jamonWriter.write("\",\n            'dialogTitle': \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.selectColumnsToDisplay")), jamonWriter);
    jamonWriter.write("\",\n            'descriptionTitle': \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.column")), jamonWriter);
    jamonWriter.write("\"\n        };\n        var filter = new DataTableColumnFilter(options);\n    });\n});\n</script>\n");
  }
  
}
