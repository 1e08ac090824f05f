/*
 * Proxy for the view of role assignments by host group; it extends AbstractTemplateProxy directly
 * rather than WizardStepBase. Its one optional argument, showAddedRoles, is set through the
 * chainable setShowAddedRoles before rendering. renderNoFlush has the TemplateManager build the
 * Intf implementation (ViewByHostGroupContentImpl by default) from ImplData, renders it and resets
 * the data, so the flag applies to one render only.
 */
package com.wellerix.server.web.cmf.wizard.common;

@org.jamon.annotations.Template(
    signature="0B41053F37CDD0E49ED0BCE834E768FE",
    optionalArguments = {
      @org.jamon.annotations.Argument(name="showAddedRoles", type="boolean")
    }
)
public class ViewByHostGroupContent
  extends org.jamon.AbstractTemplateProxy
{
  protected boolean showAddedRoles;

  /**
   * Creates a template instance for the given template manager.
   *
   * @param p_manager the template manager
   */
  public ViewByHostGroupContent(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  protected ViewByHostGroupContent(String p_path) {
    super(p_path);
  }

  /**
   * Creates a template instance for this template's own path.
   */
  public ViewByHostGroupContent() {
    super("/com/wellerix/server/web/cmf/wizard/common/ViewByHostGroupContent");
  }


  // Without the __IsNotDefault flag, a false value could not be told apart from "never set", and
  // ViewByHostGroupContentImpl's default of true would override an explicit false.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {
    private boolean m_showAddedRoles;
    private boolean m_showAddedRoles__IsNotDefault;
    public void setShowAddedRoles(boolean showAddedRoles) { m_showAddedRoles = showAddedRoles; m_showAddedRoles__IsNotDefault = true; }
    public boolean getShowAddedRoles() { return m_showAddedRoles; }
    public boolean getShowAddedRoles__IsNotDefault() { return m_showAddedRoles__IsNotDefault; }

  }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Example: setShowAddedRoles(false).render(w) produces one roles column instead of separate
  // existing and added columns.
  public final ViewByHostGroupContent setShowAddedRoles(boolean p_showAddedRoles)
  {
    getImplData().setShowAddedRoles(p_showAddedRoles);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The requested class needs a public (TemplateManager, ViewByHostGroupContent.ImplData)
      // constructor; checked failures become RuntimeException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (final RuntimeException e) { throw e; }
    catch (final Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ViewByHostGroupContentImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ViewByHostGroupContent.this.render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // There are no required arguments to store, so the implementation is built straight from
    // whatever the setter left in ImplData.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
