/*
 * Renders the add-to-view menu through Jamon. Callers pass the user-created view names and the map
 * of system view names to render, renderNoFlush or makeRenderer. Those methods store the arguments
 * in ImplData, ask the template manager for an implementation, and let AddToViewMenuImpl write the
 * markup. The implementation reads its arguments only when it is constructed, so they must be in
 * ImplData before constructImpl runs. Every render path ends with reset.
 */
package com.wellerix.server.web.cmf.view;

import java.util.List;
import java.util.Map;

@org.jamon.annotations.Template(
  signature="A402FF57695C93F001B370DEDFA18494",
  requiredArguments={@org.jamon.annotations.Argument(name="userCreatedViewNames", type="List<String>"), @org.jamon.annotations.Argument(name="systemViewNames", type="Map<String,String>")}
)
public class AddToViewMenu
  extends org.jamon.AbstractTemplateProxy
{
  public AddToViewMenu(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AddToViewMenu(String p_path)
  {
    super(p_path);
  }

  public AddToViewMenu()
  {
    super("/com/wellerix/server/web/cmf/view/AddToViewMenu");
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // This reflective path runs when the template manager supplies an implementation class. That
      // class needs a public constructor taking exactly (TemplateManager, ImplData). A checked
      // reflection failure, such as a missing constructor, comes back wrapped in RuntimeException,
      // while a runtime exception passes through unwrapped.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddToViewMenuImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final List<String> userCreatedViewNames, final Map<String,String> systemViewNames)
  {
    // The renderer captures both arguments now and renders later, through render, so the writer is
    // flushed at the end.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, userCreatedViewNames, systemViewNames);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final List<String> userCreatedViewNames, final Map<String,String> systemViewNames)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, userCreatedViewNames, systemViewNames);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final List<String> userCreatedViewNames, final Map<String,String> systemViewNames)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setUserCreatedViewNames(userCreatedViewNames);
    implData.setSystemViewNames(systemViewNames);
    // The arguments go into ImplData before the implementation is built because its constructor
    // copies them into final fields. Setting them afterwards would not reach this render.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private List<String> m_userCreatedViewNames;
    public void setUserCreatedViewNames(List<String> p_userCreatedViewNames)
    {
      m_userCreatedViewNames = p_userCreatedViewNames;
    }
    public List<String> getUserCreatedViewNames()
    {
      return m_userCreatedViewNames;
    }
    
    private Map<String,String> m_systemViewNames;
    public void setSystemViewNames(Map<String,String> p_systemViewNames)
    {
      m_systemViewNames = p_systemViewNames;
    }
    public Map<String,String> getSystemViewNames()
    {
      return m_systemViewNames;
    }
    
  }
}
