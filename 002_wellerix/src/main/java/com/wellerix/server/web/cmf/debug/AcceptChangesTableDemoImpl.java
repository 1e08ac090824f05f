/*
 * Jamon implementation of the accept-changes demo page. Its constructor first fills in defaults
 * for optional arguments, then copies the arguments from ImplData into final fields, and
 * child_render_3 writes a form holding a nested accept-changes table built from them.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.include.AcceptChangesTable;

import java.util.Collections;
import java.util.Map;

public class AcceptChangesTableDemoImpl
  extends DebugBaseImpl
  implements AcceptChangesTableDemo.Intf
{

  /**
   * Defaults the error map to null unless the caller set it, then lets the parent apply its own
   * defaults.
   */
  protected static AcceptChangesTableDemo.ImplData __jamon_setOptionalArguments(AcceptChangesTableDemo.ImplData p_implData)
  {
    if (! p_implData.getAutoConfigNamesToErrors__IsNotDefault())
    {
      p_implData.setAutoConfigNamesToErrors(null);
    }
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);

    return p_implData;
  }

    private final AutoConfigCollection displayAcc;
    private final ConfigWidgetManager configWidgetManager;
    private final Map<String, String> autoConfigNamesToErrors;


  public AcceptChangesTableDemoImpl(org.jamon.TemplateManager p_templateManager, AcceptChangesTableDemo.ImplData p_implData)
  {
    // The defaults are applied inside the super call, so they are in place before the fields below
    // are read.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    this.displayAcc = p_implData.getDisplayAcc();

    this.configWidgetManager = p_implData.getConfigWidgetManager();

    this.autoConfigNamesToErrors = p_implData.getAutoConfigNamesToErrors();
  }

  @Override
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form class=\"cmfConfig form-horizontal\">\n");
    AcceptChangesTable _jamon_AcceptChangesTable = new AcceptChangesTable(getTemplateManager());

    // Passes the error map on to the nested table before rendering it; a null map is forwarded
    // unchanged.
    _jamon_AcceptChangesTable.setAutoConfigNamesToErrors(autoConfigNamesToErrors);

    // Renders the nested table without flushing, inside the open form tag, with an empty set as
    // the fourth argument.
    _jamon_AcceptChangesTable.renderNoFlush(jamonWriter, displayAcc, configWidgetManager, Collections.emptySet());
    jamonWriter.write("\n</form>\n");
  }

}
