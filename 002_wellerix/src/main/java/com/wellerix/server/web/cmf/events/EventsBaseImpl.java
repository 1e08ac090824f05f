/*
 * Forms the events layer of the template chain: it renders the page body through the abstract
 * child_render_4, which pages such as EventSearchPageImpl supply, and adds a newline after it.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.server.web.cmf.DiagnoseBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public abstract class EventsBaseImpl
  extends DiagnoseBaseImpl
  implements EventsBase.Intf
{


  protected static EventsBase.ImplData __jamon_setOptionalArguments(EventsBase.ImplData implData)
  {
    DiagnoseBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }

  public EventsBaseImpl(TemplateManager p_templateManager, EventsBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  

  /**
   * The newline is written only once child_render_4 returns.
   */
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    child_render_4(jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected abstract void child_render_4(Writer jamonWriter)
    throws IOException;
}
