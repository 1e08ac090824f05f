/*
 * Renders the application tab bar through AppTabSetImpl. renderNoFlush stores the selected tab's
 * name in the ImplData, has the template manager construct the implementation with it, writes the
 * output and calls reset(). render adds a flush, and makeRenderer defers the whole call. There are
 * no optional arguments, so unlike proxies with options it has no chained setters.
 */
package com.wellerix.server.web.common.include;

/**
 * Proxy for the application tab bar; its one required argument, selectedTab, names the tab shown
 * as selected.
 */
@org.jamon.annotations.Template(
  signature = "AF2B5A5E1C6D9E8C3B7F0A4D2E6C1B95",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "selectedTab", type = "String")
  }
)
public class AppTabSet
  extends org.jamon.AbstractTemplateProxy
{
  public AppTabSet(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected AppTabSet(String p_path)
  {
    super(p_path);
  }
  // The template path matches this class's package and simple name.
  public AppTabSet()
  {
    super("/com/wellerix/server/web/common/include/AppTabSet");
  }

  // Holds the single argument that the implementation reads.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_selectedTab;
    @SuppressWarnings("unused")
    public void setSelectedTab(String p_selectedTab)
    {
      m_selectedTab = p_selectedTab;
    }
    public String getSelectedTab()
    {
      return m_selectedTab;
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new AppTabSet.ImplData();
  }

  @Override
  public AppTabSet.ImplData getImplData()
  {
    return (AppTabSet.ImplData) super.getImplData();
  }



    // Reflective construction needs a (TemplateManager, ImplData) constructor; checked exceptions
    // are wrapped in RuntimeException.
    @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
    return p_class
      .getConstructor(new Class [] { org.jamon.TemplateManager.class, AppTabSet.ImplData.class })
      .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Builds AppTabSetImpl directly, with the same manager and ImplData as the reflective route.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.common.include.AppTabSetImpl(getTemplateManager(), getImplData());
  }
  // The tab name is captured now and rendered only when renderTo runs.
  public org.jamon.Renderer makeRenderer(final String p_selectedTab)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {

        render(jamonWriter,p_selectedTab);
      }
    };
  }
  public void render(java.io.Writer jamonWriter, String p_selectedTab)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,p_selectedTab);
    jamonWriter.flush();
  }
  // The name must be in the ImplData before constructImpl, since the implementation is constructed
  // with that ImplData.
  public void renderNoFlush(java.io.Writer jamonWriter, String p_selectedTab)
    throws java.io.IOException
  {
    final AppTabSet.ImplData implData = getImplData();
    implData.setSelectedTab(p_selectedTab);
    // The constructed implementation must implement AppTabSet.Intf for this cast to succeed.
    final AppTabSet.Intf instance =
      (AppTabSet.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
