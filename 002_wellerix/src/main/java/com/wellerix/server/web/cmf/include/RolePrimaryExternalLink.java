/*
 * Proxy side of a Jamon template that takes one required DbRole argument. A caller passes the role
 * to render or renderNoFlush, which stores it in ImplData. The template manager then constructs
 * the implementation, RolePrimaryExternalLinkImpl by default, whose constructor copies the role
 * out. The implementation writes its output, and reset is called afterwards. makeRenderer wraps
 * the same path in a Renderer for deferred output.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;

import java.io.IOException;

/**
 * The annotation declares the single required argument, role of type DbRole, matching the
 * parameter of render and renderNoFlush.
 */
@org.jamon.annotations.Template(
  signature="291B97BB4ACBCD9348CDB6F2C459B03B",
  requiredArguments={@org.jamon.annotations.Argument(name="role", type="DbRole")}
)
public class RolePrimaryExternalLink
  extends org.jamon.AbstractTemplateProxy
{
  
  // Carries the role from setRole until the implementation's constructor reads it.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setRole(DbRole role) {
      m_role = role; 
    }
    private DbRole m_role;
    public DbRole getRole() { return m_role; }
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter) throws IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  public RolePrimaryExternalLink(org.jamon.TemplateManager p_manager) { super(p_manager); }
  
  protected RolePrimaryExternalLink(String p_path) { super(p_path); }
  
  public RolePrimaryExternalLink()
  {
    super("/com/wellerix/server/web/cmf/include/RolePrimaryExternalLink");
  }
  
  // Looks up the (TemplateManager, ImplData) constructor by reflection. Runtime exceptions pass
  // through unchanged; checked reflection failures, such as a missing constructor or one that
  // throws, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, RolePrimaryExternalLink.ImplData.class }).newInstance(getTemplateManager(), getImplData());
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RolePrimaryExternalLinkImpl(getTemplateManager(), getImplData());
  }
  
  // The role is captured in the returned Renderer, and renderTo goes through render, so deferred
  // output is flushed.
  public org.jamon.Renderer makeRenderer(final DbRole role) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws IOException {
        RolePrimaryExternalLink.this.render(jamonWriter, role);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, DbRole role) throws IOException {
    
    renderNoFlush(jamonWriter, role);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, DbRole role) throws IOException {
    ImplData implData = getImplData();
    implData.setRole(role);
    // The role must be set before this call, because the implementation copies it from ImplData in
    // its constructor.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful render; if the implementation throws, reset is skipped.
    reset();
  }
}
