/*
 * Declares the abstract Jamon proxy for a health template that takes an Instant and a currentMode
 * flag. The annotation records the signature, the two required arguments, and the names and
 * arguments of the template's render methods. ImplData holds the two arguments. ParentRenderer
 * lets a subclass template be rendered through its parent by routing render and makeRenderer into
 * the abstract renderChild.
 */
package com.wellerix.server.web.cmf.include;

import org.joda.time.Instant;

@org.jamon.annotations.Template(signature="847894E72022BCB1188F4818EF34EA8B", requiredArguments={ @org.jamon.annotations.Argument(name="instant", type="Instant"), @org.jamon.annotations.Argument(name="currentMode", type="boolean") }, methods={ @org.jamon.annotations.Method(name="renderMaintenanceMode"), @org.jamon.annotations.Method(name="renderMessageArea"), @org.jamon.annotations.Method(name="renderCommissionState"), @org.jamon.annotations.Method(name="renderMessageAreaContent", requiredArguments={ @org.jamon.annotations.Argument(name="health", type="Summary"), @org.jamon.annotations.Argument(name="healthUrl", type="String"), @org.jamon.annotations.Argument(name="message", type="String") }), @org.jamon.annotations.Method(name="renderActionsMenu"), @org.jamon.annotations.Method(name="renderContainerClass"), @org.jamon.annotations.Method(name="renderCommand", requiredArguments={ @org.jamon.annotations.Argument(name="command", type="BasicCommandHandler<?,?>"), @org.jamon.annotations.Argument(name="formAction", type="String"), @org.jamon.annotations.Argument(name="enabled", type="boolean") }), @org.jamon.annotations.Method(name="renderMaintenanceModeContent", requiredArguments={ @org.jamon.annotations.Argument(name="inEffectiveMaintenanceMode", type="boolean"), @org.jamon.annotations.Argument(name="inActualMaintenanceMode", type="boolean"), @org.jamon.annotations.Argument(name="maintenanceModeLink", type="Link") }) })
abstract public class HealthBase
  extends org.jamon.AbstractTemplateProxy
{
  public HealthBase(final org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  protected HealthBase(final String p_path) {
    super(p_path);
  }
  // Plain holder: setters store and getters return the values as given, with no checks. An unset
  // instant reads as null and an unset currentMode as false.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {

    public void setInstant(Instant p_instant) {
      m_instant = p_instant;
    }
    private Instant m_instant;
    public Instant getInstant() {
      return m_instant;
    }
    
    public void setCurrentMode(boolean p_currentMode) {
      m_currentMode = p_currentMode;
    }
    private boolean m_currentMode;
    public boolean getCurrentMode() {
      return m_currentMode;
    }
  }
  // A non-static inner class, so each instance is bound to an enclosing HealthBase.
  abstract public class ParentRenderer
  {
    protected ParentRenderer() { }
    /**
     * Calls renderNoFlush, then flushes the writer exactly once.
     */
    public void render(final java.io.Writer jamonWriter, final Instant instant, final boolean currentMode)
    throws java.io.IOException
    {
      renderNoFlush(jamonWriter, instant, currentMode);
      jamonWriter.flush();
    }
    public void renderNoFlush(final java.io.Writer jamonWriter, final Instant instant, final boolean currentMode)
    throws java.io.IOException
    {
      // Adds no output itself; everything comes from the subclass's renderChild.
      renderChild(jamonWriter, instant, currentMode );
    }
    /**
     * The returned Renderer captures the two arguments and calls render, so each renderTo also
     * flushes the target writer.
     */
    public org.jamon.Renderer makeRenderer(final Instant instant, final boolean currentMode) {
      return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
        {
          ParentRenderer.this.render(jamonWriter, instant, currentMode);
        }
      };
    }
    abstract protected void renderChild(final java.io.Writer jamonWriter, final Instant instant, final boolean currentMode)
    throws java.io.IOException;
  }
  // Empty: adds no members to the base Intf.
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
  }
}
