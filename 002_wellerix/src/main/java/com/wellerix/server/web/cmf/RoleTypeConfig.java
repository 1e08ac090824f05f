/*
 * Proxies the role type configuration page, which sits on the ContentBase layout. Callers pass the
 * service, role type, validations and widget manager to render, renderNoFlush, makeRenderer or
 * makeParentRenderer. Those values go into the shared ImplData, the template manager builds a
 * RoleTypeConfigImpl from that data, and the impl writes the page. The optional message travels in
 * the same ImplData, so setMessage must be called before any render method to take effect.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
    signature="CFB4E29612AF105BB64FFA8EEF718E98",
    inheritanceDepth=2,
    requiredArguments={@org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="roleType", type="String"), @org.jamon.annotations.Argument(name="validations", type="ValidationCollection"), @org.jamon.annotations.Argument(name="configWidgetManager", type="ConfigWidgetManager")},
    optionalArguments={@org.jamon.annotations.Argument(name="message", type="String")},
    methods={@org.jamon.annotations.Method(name="extraheader"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="cmfJS"), @org.jamon.annotations.Method(name="cmfCSS"), @org.jamon.annotations.Method(name="extrafooter"), @org.jamon.annotations.Method(name="bodyclass")}
)
public class RoleTypeConfig
  extends com.wellerix.server.web.common.ContentBase
{
  protected java.lang.String message;

  public RoleTypeConfig(org.jamon.TemplateManager p_manager) { super(p_manager); }
  public RoleTypeConfig() { super("/com/wellerix/server/web/cmf/RoleTypeConfig"); }
  
  // Holds every argument for one render. renderNoFlush fills the four required fields on each
  // call, while message changes only through setMessage.
  public static class ImplData extends com.wellerix.server.web.common.ContentBase.ImplData
  {
    private com.wellerix.cmf.model.DbService m_service;
    public void setService(com.wellerix.cmf.model.DbService p_service) { m_service = p_service; }
    public com.wellerix.cmf.model.DbService getService() { return m_service; }
    private java.lang.String m_roleType;
    public void setRoleType(java.lang.String p_roleType) { m_roleType = p_roleType; }
    public java.lang.String getRoleType() { return m_roleType; }
    private com.wellerix.cmf.service.ValidationCollection m_validations;
    public void setValidations(com.wellerix.cmf.service.ValidationCollection p_validations) { m_validations = p_validations; }
    public com.wellerix.cmf.service.ValidationCollection getValidations() { return m_validations; }
    private ConfigWidgetManager m_configWidgetManager;
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager) { m_configWidgetManager = p_configWidgetManager; }
    public ConfigWidgetManager getConfigWidgetManager() { return m_configWidgetManager; }
    private java.lang.String m_message;
    /**
     * Setting message also raises the not-default flag, which tells an explicit null apart from no
     * call at all. RoleTypeConfigImpl fills in null only while the flag is still false.
     */
    public void setMessage(java.lang.String p_message) { m_message = p_message; m_message__IsNotDefault = true; }
    public java.lang.String getMessage() { return m_message; }
    private boolean m_message__IsNotDefault;
    public boolean getMessage__IsNotDefault() { return m_message__IsNotDefault; }
  }
  // Contract the impl fulfils. Its renderNoFlush takes no arguments because all of them are
  // already stored in ImplData.
  protected interface Intf
    extends com.wellerix.server.web.common.ContentBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Supplies this page's ImplData subtype, so the cast in getImplData below holds.
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this so the optional message can be chained before rendering, as in
  // setMessage(text).render(writer, ...).
  public final RoleTypeConfig setMessage(java.lang.String message)
  {
    getImplData().setMessage(message);
    return this;
  }
  
  // Builds the impl by reflection through its (TemplateManager, ImplData) constructor, handing
  // over this proxy's own ImplData. Runtime exceptions pass through unchanged. Checked ones are
  // rethrown inside a RuntimeException, including an InvocationTargetException that wraps a
  // failure inside the constructor.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] {getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  // Direct path to the impl, which gets the same ImplData instance that the render methods fill.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RoleTypeConfigImpl(getTemplateManager(), getImplData());
  }
  // Captures the arguments and does no work until renderTo is called. Because renderTo goes
  // through render, it also flushes the writer.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service, final java.lang.String roleType, final com.wellerix.cmf.service.ValidationCollection validations, final ConfigWidgetManager configWidgetManager)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, roleType, validations, configWidgetManager);
      }
    };
  }
  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, java.lang.String roleType, com.wellerix.cmf.service.ValidationCollection validations, ConfigWidgetManager configWidgetManager)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, roleType, validations, configWidgetManager);
    jamonWriter.flush();
  }
  // Copies the required arguments into ImplData, asks the template manager for an implementation
  // built from that data, and writes the page into the writer. reset() runs only when rendering
  // returns normally, so an IOException leaves it unrun.
  public void renderNoFlush(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, java.lang.String roleType, com.wellerix.cmf.service.ValidationCollection validations, ConfigWidgetManager configWidgetManager)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setRoleType(roleType);
    implData.setValidations(validations);
    implData.setConfigWidgetManager(configWidgetManager);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // Used when an enclosing template wraps this page. renderChild calls renderNoFlush rather than
  // render, so the enclosing template decides when the writer is flushed.
  public com.wellerix.server.web.common.ContentBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbService service, final java.lang.String roleType, final com.wellerix.cmf.service.ValidationCollection validations, final ConfigWidgetManager configWidgetManager)
  {
    return new com.wellerix.server.web.common.ContentBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleTypeConfig.this.renderNoFlush(jamonWriter, service, roleType, validations, configWidgetManager);
      }
    };
  }
}
