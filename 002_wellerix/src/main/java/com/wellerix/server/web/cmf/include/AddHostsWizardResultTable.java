/*
 * A Jamon template proxy taking a required id and an optional visible flag. The flag is set
 * through the chained setVisible before rendering. The id is passed to render or makeRenderer,
 * both of which end in renderNoFlush. That method stores the id in ImplData before the
 * TemplateManager builds the implementation that reads both values.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature="42F8B67B106AE346BC65AE54BEF5C8E6",
  requiredArguments =
    @org.jamon.annotations.Argument(name = "id", type = "String"),
  optionalArguments =
    @org.jamon.annotations.Argument(name = "visible", type = "boolean"))
public class AddHostsWizardResultTable
  extends org.jamon.AbstractTemplateProxy
{
  
  public AddHostsWizardResultTable(org.jamon.TemplateManager p_manager)
  {
     super(p_manager);
  }
  
  protected AddHostsWizardResultTable(String p_path)
  {
    super(p_path);
  }
  
  public AddHostsWizardResultTable()
  {
     super("/com/wellerix/server/web/cmf/include/AddHostsWizardResultTable");
  }
  
  /**
   * Argument holder shared with the implementation, whose constructor reads it after filling in
   * the default.
   */
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {
    private String m_id;
    public void setId(String p_id)
    {
      m_id = p_id;
    }
    public String getId()
    {
      return m_id;
    }
    
    private boolean m_visible;
    /**
     * Records whether setVisible was ever called; the implementation substitutes true only while
     * this flag is false.
     */
    private boolean m_visible__IsNotDefault;
    public void setVisible(boolean p_visible)
    {
      m_visible = p_visible;
      m_visible__IsNotDefault = true;
    }
    public boolean getVisible()
    {
      return m_visible;
    }
    public boolean getVisible__IsNotDefault()
    {
      return m_visible__IsNotDefault;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    ;
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  protected boolean visible;
  /**
   * Returns this for chaining, e.g. new
   * AddHostsWizardResultTable(manager).setVisible(false).render(w, id).
   */
  public final AddHostsWizardResultTable setVisible(boolean p_visible)
  {
    getImplData().setVisible(p_visible);
    return this;
  }
  
  
  /**
   * Finds a public (TemplateManager, ImplData) constructor by reflection; unchecked errors pass
   * through, and checked reflection errors are wrapped in a RuntimeException.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        com.wellerix.server.web.cmf.include.AddHostsWizardResultTable.ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.AddHostsWizardResultTableImpl(getTemplateManager(), getImplData());
  }
  /**
   * Captures the id and defers the work; each renderTo call runs render and so flushes the writer.
   */
  public org.jamon.Renderer makeRenderer(final String id)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, id);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final String id)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, id);
    // This flush is the only thing render adds to renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String id)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    // Only the id is set here; visible keeps whatever setVisible stored, or gets its default in
    // the implementation.
    implData.setId(id);
    
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Not reached if the writer throws.
    reset();
  }
}
