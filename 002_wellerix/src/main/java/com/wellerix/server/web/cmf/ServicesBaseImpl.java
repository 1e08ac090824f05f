/*
 * Supplies the implementation side of the services parent template. It fills in a default for
 * selectedAppTab before the SimpleBase implementation is built, and wraps the child content in a
 * container-fluid div.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public abstract class ServicesBaseImpl
  extends SimpleBaseImpl
  implements ServicesBase.Intf
{
  private final String selectedAppTab;
  
  protected static ServicesBase.ImplData __jamon_setOptionalArguments(ServicesBase.ImplData p_implData)
  {
    // When getSelectedAppTab__IsNotDefault() is false, the tab becomes "services". A caller who
    // never sets the tab therefore gets "services".
    if (! p_implData.getSelectedAppTab__IsNotDefault())
    {
      p_implData.setSelectedAppTab("services");
    }
    // Runs after the local default has been applied, so SimpleBaseImpl sees the updated ImplData
    // when it applies its own defaults.
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ServicesBaseImpl(TemplateManager p_templateManager, ServicesBase.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so they are already in place before the
    // SimpleBaseImpl constructor reads the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.selectedAppTab = p_implData.getSelectedAppTab();
  }
  
  protected void child_render_2(Writer _jamon_writer)
    throws IOException
  {
    _jamon_writer.write("<div class=\"container-fluid\">\n");
    // The subclass's content is written between the opening and closing div, so every page body
    // ends up inside this container.
    child_render_3(_jamon_writer);
    _jamon_writer.write("\n</div>\n");
  }
  
  protected abstract void child_render_3(Writer paramWriter)
    throws IOException;
}
