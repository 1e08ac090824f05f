/*
 * Fills the second layout slot of the SimpleBaseImpl page with a vertical split. The top pane
 * holds the application tab set, rendered with the key "monitor". The expanding center pane gets
 * its content from child_render_3, which each subclass supplies.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.include.AppTabSet;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public abstract class MonitorBaseImpl
  extends SimpleBaseImpl
  implements MonitorBase.Intf
{
  /**
   * Declares no optional arguments of its own, so it only applies SimpleBaseImpl's defaults before
   * passing the same data object on.
   */
  protected static  MonitorBase.ImplData __jamon_setOptionalArguments(MonitorBase.ImplData p_implData) {
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public MonitorBaseImpl(TemplateManager p_templateManager, MonitorBase.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected void child_render_2(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div dojoType=\"cloudera.layout.SplitY\">\n\n<div dojoType=\"cloudera.layout.ContentPane\" region=\"top\">\n");
    AppTabSet tabSet = new AppTabSet(getTemplateManager());
    tabSet.renderNoFlush(jamonWriter, "monitor");
    jamonWriter.write("\n</div>\n\n<div data-pane=\"expand\" dojoType=\"cloudera.layout.ContentPane\" region=\"center\">\n");
    // The subclass body is written between the opening and closing tags of the center pane, so the
    // markup it emits ends up nested inside that pane.
    child_render_3(jamonWriter);
    jamonWriter.write("\n</div>\n\n</div>\n");
  }

  protected abstract void child_render_3(Writer jamonWriter)
    throws IOException;

}
