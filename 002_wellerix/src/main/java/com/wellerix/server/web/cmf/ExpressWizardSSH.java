/*
 * Serves as the callable front end of the SSH credentials step template, which takes two required
 * arguments: a host list and an error message. The render, renderNoFlush, makeRenderer and
 * makeParentRenderer methods all end up in renderNoFlush. That method stores the arguments in the
 * shared ImplData, asks the TemplateManager to build the implementation, renders it and then calls
 * reset(). Arguments therefore have to be set before construction, because the implementation
 * reads them in its constructor.
 */
package com.wellerix.server.web.cmf;

import java.util.List;

/**
 * Annotation metadata lists the two required arguments, the depth in the template inheritance
 * chain and the inner-unit methods visible to this template.
 */
@org.jamon.annotations.Template(
  signature="25B8F43683CB5A48C2234F0121E33195",
  requiredArguments={
    @org.jamon.annotations.Argument(name="hosts", type="List<String>"),
    @org.jamon.annotations.Argument(name="errorMessage", type="String")},
  inheritanceDepth=4,
  methods={
    @org.jamon.annotations.Method(name="wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name="extraheader"),
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="helpAppLink"),
    @org.jamon.annotations.Method(name="cmfJS"),
    @org.jamon.annotations.Method(name="cmfCSS"),
    @org.jamon.annotations.Method(name="supportAppLink"),
    @org.jamon.annotations.Method(name="extrafooter"),
    @org.jamon.annotations.Method(name="logoutAppLink"),
    @org.jamon.annotations.Method(name="bodyclass")})
public class ExpressWizardSSH
  extends com.wellerix.server.web.cmf.WizardBase
{
  // Builds the template against a caller-supplied TemplateManager.
  public ExpressWizardSSH(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  
  // Identifies the template by its path instead of a manager.
  public ExpressWizardSSH()
  {
    super("/com/wellerix/server/web/cmf/ExpressWizardSSH");
  }
  
  // Carries the arguments from the render call to the implementation constructor. The setters
  // store the caller's references as they are, so a list changed by the caller after render would
  // be seen by the implementation.
  public static class ImplData extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    public void setHosts(List<String> hosts)
    {
      m_hosts = hosts;
    }
    private List<String> m_hosts;
    public List<String> getHosts()
    {
      return m_hosts;
    }
    public void setErrorMessage(String errorMessage)
    {
      m_errorMessage = errorMessage;
    }
    private String m_errorMessage;
    public String getErrorMessage()
    {
      return m_errorMessage;
    }
  }
  
   // The cast in renderNoFlush relies on the constructed implementation implementing this
   // interface. ExpressWizardSSHImpl declares it.
   protected interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Returning this subclass is what makes the downcast in getImplData succeed.
  @Override protected ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds any implementation class by reflection. The class must have a constructor taking
  // (TemplateManager, ImplData). Runtime exceptions are rethrown unchanged, and checked reflection
  // failures are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the default implementation directly, without reflection.
    return new ExpressWizardSSHImpl(getTemplateManager(), getImplData());
  }
  // The returned Renderer captures the arguments, and nothing is rendered until renderTo is
  // called.
  public org.jamon.Renderer makeRenderer(final List<String> hosts, final String errorMessage)
  {
    return new org.jamon.AbstractRenderer() {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ExpressWizardSSH.this.render(jamonWriter, hosts, errorMessage);
      }
    };
  }
  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, List<String> hosts, String errorMessage)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hosts, errorMessage);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, List<String> hosts, String errorMessage)
    throws java.io.IOException
  {
    // Both setters run before constructImpl because the implementation copies the arguments in its
    // constructor. reset() comes after rendering.
    ImplData implData = getImplData();
    implData.setHosts(hosts);
    implData.setErrorMessage(errorMessage);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // The child renders through renderNoFlush, which leaves flushing to whoever drives the enclosing
  // parent template.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final List<String> hosts, final String errorMessage)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer() {
      @Override protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ExpressWizardSSH.this.renderNoFlush(jamonWriter, hosts, errorMessage);
      }
    };
  }
}
