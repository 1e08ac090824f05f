/*
 * Front object for the host detail page, taking five required arguments: host handler, host, host
 * resources, health per role and an error message. renderNoFlush stores them in an ImplData, asks
 * the template manager to build an implementation that reads that ImplData, renders through the
 * Intf contract and then calls reset. render does the same and flushes the writer afterwards.
 * makeRenderer and makeParentRenderer capture the arguments in final variables for later
 * rendering; the second lets a ContentBase parent emit this page as its child.
 */
package com.wellerix.server.web.cmf;

/**
 * Records the required argument names and types, the overridable methods, an empty
 * optional-argument list and inheritance depth 2.
 */
@org.jamon.annotations.Template(
  signature="AFEC219EA479B0A7078671E042256D7A",
  inheritanceDepth=2,
  requiredArguments={
    @org.jamon.annotations.Argument(name="hostHandler", type="HostHandler"),
    @org.jamon.annotations.Argument(name="host", type="DbHost"),
    @org.jamon.annotations.Argument(name="hostResources", type="HostResources"),
    @org.jamon.annotations.Argument(name="healthByRole", type="Map<DbRole,Health>"),
    @org.jamon.annotations.Argument(name="errorMessage", type="String")},
  optionalArguments={},
  methods={
    @org.jamon.annotations.Method(name="extraheader", optionalArguments={}),
    @org.jamon.annotations.Method(name="title", optionalArguments={}),
    @org.jamon.annotations.Method(name="cmfJS", optionalArguments={}),
    @org.jamon.annotations.Method(name="cmfCSS", optionalArguments={}),
    @org.jamon.annotations.Method(name="extrafooter", optionalArguments={}),
    @org.jamon.annotations.Method(name="bodyclass", optionalArguments={})})
public class Host
  extends com.wellerix.server.web.common.ContentBase
{
  // Carries the arguments from renderNoFlush to the implementation's constructor. Each setter
  // stores the reference it is given, so the map and objects are shared with the caller rather
  // than copied.
  public static class ImplData
    extends com.wellerix.server.web.common.ContentBase.ImplData
  {

    private com.wellerix.cmf.service.HostHandler m_hostHandler;
    public com.wellerix.cmf.service.HostHandler getHostHandler() { return m_hostHandler; }
    public void setHostHandler(com.wellerix.cmf.service.HostHandler p_value) { m_hostHandler = p_value; }

    private com.wellerix.cmf.model.DbHost m_host;
    public com.wellerix.cmf.model.DbHost getHost() { return m_host; }
    public void setHost(com.wellerix.cmf.model.DbHost p_value) { m_host = p_value; }

    private com.wellerix.cmf.service.HostResources m_hostResources;
    public com.wellerix.cmf.service.HostResources getHostResources() { return m_hostResources; }
    public void setHostResources(com.wellerix.cmf.service.HostResources p_value) { m_hostResources = p_value; }

    /**
     * The health map is keyed by role; whatever map the caller passes, including null, is stored
     * as is.
     */
    private java.util.Map<com.wellerix.cmf.model.DbRole,com.wellerix.cmf.service.Enums.Health> m_healthByRole;
    public java.util.Map<com.wellerix.cmf.model.DbRole,com.wellerix.cmf.service.Enums.Health> getHealthByRole() { return m_healthByRole; }
    public void setHealthByRole(java.util.Map<com.wellerix.cmf.model.DbRole,com.wellerix.cmf.service.Enums.Health> p_value) { m_healthByRole = p_value; }

    private java.lang.String m_errorMessage;
    public java.lang.String getErrorMessage() { return m_errorMessage; }
    public void setErrorMessage(java.lang.String p_value) { m_errorMessage = p_value; }

  }

  // Builds the page against a supplied template manager.
  public Host(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  // Builds the page from its template path string instead of a manager.
  public Host()
  {
    super("/com/wellerix/server/web/cmf/Host");
  }

  // Supplies the subclass ImplData; the cast in getImplData depends on the data having come from
  // here.
  protected Host.ImplData makeImplData()
  {
    return new Host.ImplData();
  }

  public Host.ImplData getImplData()
  {
    // Narrows the inherited ImplData to Host.ImplData so the typed getters and setters above can
    // be used.
    return ((Host.ImplData) super.getImplData());
  }

  // The contract the implementation must meet. renderNoFlush takes only the writer because every
  // argument already sits in the ImplData.
  protected interface Intf
    extends com.wellerix.server.web.common.ContentBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Looks up a constructor taking (TemplateManager, Host.ImplData) on the given class by
  // reflection and calls it with this object's manager and data. Runtime exceptions pass through
  // unchanged; checked ones, such as a missing constructor or one that throws, are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (p_class
        .getConstructor( new Class[] { org.jamon.TemplateManager.class, Host.ImplData.class } )
        .newInstance( new Object[] { getTemplateManager(), getImplData() }
        ));
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Without a class argument the implementation is always HostImpl, built from this object's
  // manager and data.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.HostImpl(getTemplateManager(), getImplData());
  }

  // Nothing is rendered here. The five values are captured, and renderTo later passes them to
  // render, so that output is flushed.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.service.HostHandler _hostHandler, final com.wellerix.cmf.model.DbHost _host, final com.wellerix.cmf.service.HostResources _hostResources, final java.util.Map<com.wellerix.cmf.model.DbRole,com.wellerix.cmf.service.Enums.Health> _healthByRole, final java.lang.String _errorMessage)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, _hostHandler, _host, _hostResources, _healthByRole, _errorMessage);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.service.HostHandler hostHandler, com.wellerix.cmf.model.DbHost host, com.wellerix.cmf.service.HostResources hostResources, java.util.Map<com.wellerix.cmf.model.DbRole,com.wellerix.cmf.service.Enums.Health> healthByRole, java.lang.String errorMessage)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hostHandler, host, hostResources, healthByRole, errorMessage);
    // Flushing happens only after the whole page has been written without error.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, com.wellerix.cmf.service.HostHandler hostHandler, com.wellerix.cmf.model.DbHost host, com.wellerix.cmf.service.HostResources hostResources, java.util.Map<com.wellerix.cmf.model.DbRole,com.wellerix.cmf.service.Enums.Health> healthByRole, java.lang.String errorMessage)
    throws java.io.IOException
  {
    // All five setters must run before constructImpl, because the implementation's constructor
    // reads its fields from this ImplData.
    Host.ImplData implData = getImplData();
    implData.setHostHandler(hostHandler);
    implData.setHost(host);
    implData.setHostResources(hostResources);
    implData.setHealthByRole(healthByRole);
    implData.setErrorMessage(errorMessage);
    // The template manager decides which implementation to build; the result is used only through
    // Intf.
    com.wellerix.server.web.cmf.Host.Intf instance = (com.wellerix.server.web.cmf.Host.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only if rendering returned normally; an IOException from the writer skips it.
    reset();
  }

  // Returns a ContentBase.ParentRenderer whose renderChild renders this page without flushing, so
  // the enclosing parent controls when output is flushed.
  public com.wellerix.server.web.common.ContentBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.service.HostHandler _hostHandler, final com.wellerix.cmf.model.DbHost _host, final com.wellerix.cmf.service.HostResources _hostResources, final java.util.Map<com.wellerix.cmf.model.DbRole,com.wellerix.cmf.service.Enums.Health> _healthByRole, final java.lang.String _errorMessage)
  {
    return new com.wellerix.server.web.common.ContentBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Host.this.renderNoFlush(jamonWriter, _hostHandler, _host, _hostResources, _healthByRole, _errorMessage);
      }
    };
  }

}
