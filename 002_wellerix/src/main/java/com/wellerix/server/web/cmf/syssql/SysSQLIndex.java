/*
 * Serves as the template proxy for the system SQL page, which renders inside the hardware-hosts
 * base layout. Callers set optional arguments on ImplData, then call render or renderNoFlush. The
 * TemplateManager then builds an implementation that receives the manager and that ImplData, and
 * it writes into the given Writer. constructImpl() builds SysSQLIndexImpl directly, and
 * constructImpl(Class) builds any class with the same two-argument constructor. makeRenderer and
 * makeParentRenderer wrap render and renderNoFlush, so the page can be handed on as a Renderer or
 * nested as a child template.
 */
package com.wellerix.server.web.cmf.syssql;

@org.jamon.annotations.Template(
  signature="7C3BAB89980D6706717CA871BF909927",
  inheritanceDepth=4,
  methods={
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="bodyclass")
  },
  optionalArguments={
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="selectedHardwareHostsTab", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
    @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>")})
public class SysSQLIndex
  extends com.wellerix.server.web.cmf.HardwareHostsBase
{
  // Adds the selected hardware hosts tab to the parent's arguments; the inherited setters and
  // defaults apply unchanged.
  public static class ImplData extends com.wellerix.server.web.cmf.HardwareHostsBase.ImplData
  {
    public void setSelectedHardwareHostsTab(final String p_p)
    {
      // Storing a value also marks it as explicitly set, so SysSQLIndexImpl keeps it instead of
      // applying its own default.
      selectedHardwareHostsTab = p_p;
      selectedHardwareHostsTab__IsNotDefault = true;
    }

    public String getSelectedHardwareHostsTab()
    {
      return selectedHardwareHostsTab;
    }

    public boolean getSelectedHardwareHostsTab__IsNotDefault()
    {
      return selectedHardwareHostsTab__IsNotDefault;
    }

    private String selectedHardwareHostsTab;
    /**
     * Stays false until the setter runs; setting null still counts as explicitly set, because only
     * the flag is checked.
     */
    private boolean selectedHardwareHostsTab__IsNotDefault;
  }
  
  public interface Intf
    extends com.wellerix.server.web.cmf.HardwareHostsBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    // Returns this subclass so that the downcast in getImplData finds the tab-aware data object.
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    // The cast relies on the parent holding the object that makeImplData created.
    return (ImplData) super.getImplData();
  }
  public SysSQLIndex(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected SysSQLIndex(java.lang.String p_path)
  {
    super(p_path);
  }
  public SysSQLIndex()
  {
    // With no manager given, the parent receives this fixed template path instead.
    super("/com/wellerix/server/web/cmf/syssql/SysSQLIndex");
  }
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflection requires the class to have a public constructor taking exactly
      // (TemplateManager, ImplData); otherwise getConstructor throws NoSuchMethodException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged, so callers see the original type.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflective failures, such as a missing constructor or an exception thrown inside
      // it, are wrapped, because this method declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.syssql.SysSQLIndexImpl(getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        SysSQLIndex.this.render(jamonWriter);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // The flush is the only difference from renderNoFlush, which leaves buffered output in place
    // for an enclosing template.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The manager chooses the implementation class; the cast to Intf requires that class to
    // provide renderNoFlush.
    Intf instance = ((Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    // reset runs only when rendering returns normally; an IOException skips it.
    reset();
  }
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // As a child, the page writes without flushing, leaving that decision to the parent
        // renderer.
        SysSQLIndex.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
