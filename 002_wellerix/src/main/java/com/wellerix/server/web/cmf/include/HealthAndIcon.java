package com.wellerix.server.web.cmf.include;

import com.wellerix.cmon.kaiser.HealthTestResult;

import java.io.IOException;

/**
 * Proxy for the template that shows a health summary as an icon and its label; the signature
 * identifies this argument list for the template manager.
 */
@org.jamon.annotations.Template(
  signature="C1A4A80F3CF9BA17F1B98C28652ABA29",
  requiredArguments={@org.jamon.annotations.Argument(name="health", type="HealthTestResult.Summary")}
)
public class HealthAndIcon
  extends org.jamon.AbstractTemplateProxy
{
  
  // Holds the arguments for one render; it is filled in just before the implementation is built.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setHealth(HealthTestResult.Summary health) {
      m_health = health; 
    }
    private HealthTestResult.Summary m_health;
    public HealthTestResult.Summary getHealth() { return m_health; }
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
  
  public HealthAndIcon(org.jamon.TemplateManager p_manager) { super(p_manager); }
  
  protected HealthAndIcon(String p_path) { super(p_path); }
  
  public HealthAndIcon()
  {
    super("/com/wellerix/server/web/cmf/include/HealthAndIcon");
  }
  
  // Builds the implementation through reflection with the manager and argument data; checked
  // exceptions are wrapped so callers see only runtime exceptions.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, HealthAndIcon.ImplData.class }).newInstance(getTemplateManager(), getImplData());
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
    return new HealthAndIconImpl(getTemplateManager(), getImplData());
  }
  
  // The renderer keeps the health and calls render on this proxy, so each renderTo call flushes the
  // writer.
  public org.jamon.Renderer makeRenderer(final HealthTestResult.Summary health) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws IOException {
        HealthAndIcon.this.render(jamonWriter, health);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, HealthTestResult.Summary health) throws IOException {
    
    renderNoFlush(jamonWriter, health);
    jamonWriter.flush();
  }
  
  // The health must be set before constructImpl, since the implementation reads it in its
  // constructor; reset afterwards clears the data so this proxy can be reused.
  public void renderNoFlush(final java.io.Writer jamonWriter, HealthTestResult.Summary health) throws IOException {
    ImplData implData = getImplData();
    implData.setHealth(health);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
