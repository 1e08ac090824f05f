package com.wellerix.server.web.cmon.include;

/**
 * The signature ties this proxy to its matching implementation class; the argument lists here must
 * stay in step with the setters and the render parameters.
 */
@org.jamon.annotations.Template(requiredArguments={
  @org.jamon.annotations.Argument(name="service", type="DbService"),
  @org.jamon.annotations.Argument(name="column", type="Column"),
  @org.jamon.annotations.Argument(name="context", type="DisplayContext"),
  @org.jamon.annotations.Argument(name="contextEnum", type="MetricContextEnum"),
  @org.jamon.annotations.Argument(name="abbreviate", type="boolean")},
  optionalArguments={
  @org.jamon.annotations.Argument(name="showTextAfterIcon", type="boolean"),
  @org.jamon.annotations.Argument(name="showLinkToDetails", type="boolean")},
  signature = "7CFAB1D262F04770532BAFD21779DF04")
public class ContextColumn
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setService(com.wellerix.cmf.model.DbService p_service) { m_service = p_service; }
    private com.wellerix.cmf.model.DbService m_service;
    public com.wellerix.cmf.model.DbService getService() { return m_service; }

    public void setColumn(com.wellerix.cmon.display.Column p_column) { m_column = p_column; }
    private com.wellerix.cmon.display.Column m_column;
    public com.wellerix.cmon.display.Column getColumn() { return m_column; }

    public void setContext(com.wellerix.cmon.NozzleIPCWrapper.DisplayContext p_context) { m_context = p_context; }
    private com.wellerix.cmon.NozzleIPCWrapper.DisplayContext m_context;
    public com.wellerix.cmon.NozzleIPCWrapper.DisplayContext getContext() { return m_context; }

    public void setContextEnum(com.wellerix.cmon.CMONSchema.MetricContextEnum p_contextEnum) { m_contextEnum = p_contextEnum; }
    private com.wellerix.cmon.CMONSchema.MetricContextEnum m_contextEnum;
    public com.wellerix.cmon.CMONSchema.MetricContextEnum getContextEnum() { return m_contextEnum; }

    public void setAbbreviate(boolean p_abbreviate) { m_abbreviate = p_abbreviate; }
    private boolean m_abbreviate;
    public boolean getAbbreviate() { return m_abbreviate; }

    /**
     * Setting the flag also marks it as explicitly given, so the implementation keeps false here
     * rather than applying its default.
     */
    public void setShowTextAfterIcon(boolean p_showTextAfterIcon) { m_showTextAfterIcon = p_showTextAfterIcon; m_showTextAfterIcon__IsNotDefault = true; }
    private boolean m_showTextAfterIcon;
    public boolean getShowTextAfterIcon() { return m_showTextAfterIcon; }
    private boolean m_showTextAfterIcon__IsNotDefault;
    public boolean getShowTextAfterIcon__IsNotDefault() { return m_showTextAfterIcon__IsNotDefault; }

    /**
     * Marks the value as explicitly set; without the mark the implementation would replace an
     * explicit false with its default of true.
     */
    public void setShowLinkToDetails(boolean p_showLinkToDetails) { m_showLinkToDetails = p_showLinkToDetails; m_showLinkToDetails__IsNotDefault = true; }
    private boolean m_showLinkToDetails;
    public boolean getShowLinkToDetails() { return m_showLinkToDetails; }
    private boolean m_showLinkToDetails__IsNotDefault;
    public boolean getShowLinkToDetails__IsNotDefault() { return m_showLinkToDetails__IsNotDefault; }
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ContextColumn.ImplData();
  }

  @Override
  public ContextColumn.ImplData getImplData()
  {
    return (ContextColumn.ImplData) super.getImplData();
  }

  public final ContextColumn setShowTextAfterIcon(boolean p_showTextAfterIcon)
  {
    getImplData().setShowTextAfterIcon(p_showTextAfterIcon);
    return this;
  }

  public final ContextColumn setShowLinkToDetails(boolean p_showLinkToDetails)
  {
    getImplData().setShowLinkToDetails(p_showLinkToDetails);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Builds the implementation through its constructor taking the manager and this ImplData; a
      // replacement implementation class must declare exactly that constructor.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ContextColumn.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged; only checked reflection failures are wrapped
      // below.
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
    return new ContextColumnImpl(getTemplateManager(), getImplData());
  }

  public ContextColumn(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ContextColumn(String p_path)
  {
    super(p_path);
  }

  public ContextColumn()
  {
    super("/com/wellerix/server/web/cmon/include/ContextColumn");
  }

  // The returned renderer captures the arguments and renders through this proxy only when renderTo
  // is called, not at creation.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final com.wellerix.cmon.display.Column column, final com.wellerix.cmon.NozzleIPCWrapper.DisplayContext context, final com.wellerix.cmon.CMONSchema.MetricContextEnum contextEnum, final boolean abbreviate)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, column, context, contextEnum, abbreviate);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.cmon.display.Column column, final com.wellerix.cmon.NozzleIPCWrapper.DisplayContext context, final com.wellerix.cmon.CMONSchema.MetricContextEnum contextEnum, final boolean abbreviate)
    throws java.io.IOException
  {
    // The writer is flushed only after the whole cell has been written, so a failure part way
    // leaves output unflushed.
    renderNoFlush(jamonWriter, service, column, context, contextEnum, abbreviate);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service, final com.wellerix.cmon.display.Column column, final com.wellerix.cmon.NozzleIPCWrapper.DisplayContext context, final com.wellerix.cmon.CMONSchema.MetricContextEnum contextEnum, final boolean abbreviate)
    throws java.io.IOException
  {
    ContextColumn.ImplData implData = getImplData();
    implData.setService(service);
    implData.setColumn(column);
    implData.setContext(context);
    // ImplData is reused across renders, so every required argument is overwritten here before the
    // implementation is built; a value from a previous call must never leak into this one.
    implData.setContextEnum(contextEnum);
    implData.setAbbreviate(abbreviate);
    // The implementation copies every ImplData field into final fields in its constructor, so all
    // setters must run before this line; a later setter would not reach this render.
    ContextColumn.Intf instance = ((ContextColumn.Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    // Clears the arguments after rendering so this proxy can be rendered again with new ones; the
    // optional flags return to their defaults too.
    reset();
  }

}
