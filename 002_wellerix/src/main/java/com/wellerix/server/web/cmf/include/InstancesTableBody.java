/*
 * Caller-side handle for the InstancesTableBody template, which takes a required roles value and
 * an optional checkboxes flag. A caller can set checkboxes, then calls render or renderNoFlush
 * with the roles. Both values go into one ImplData, which the implementation built by the
 * TemplateManager reads at construction before writing the rows.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.RoleHealthAndState;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
    signature="AE9AE797EC2BF4BA6CE291950596B49F",
    requiredArguments = {
        @Argument(name = "roles", type="RoleHealthAndState")
    },
    optionalArguments = {
        @Argument(name = "checkboxes", type="boolean")
    }
)
public class InstancesTableBody extends AbstractTemplateProxy
{
  protected boolean checkboxes;
  public InstancesTableBody(TemplateManager p_manager) { super(p_manager); }
  protected InstancesTableBody(String p_path) { super(p_path); }
  public InstancesTableBody() { super("/com/wellerix/server/web/cmf/include/InstancesTableBody"); }
  // Roles is required and has no flag. Checkboxes carries an __IsNotDefault flag so the
  // implementation can apply its own default only when the caller never set it.
  public static class ImplData extends AbstractTemplateProxy.ImplData {
    private RoleHealthAndState m_roles;
    public void setRoles(RoleHealthAndState p_roles) { m_roles = p_roles; }
    public RoleHealthAndState getRoles() { return m_roles; }
    private boolean m_checkboxes;
    private boolean m_checkboxes__IsNotDefault;
    public void setCheckboxes(boolean p_checkboxes) { m_checkboxes = p_checkboxes; m_checkboxes__IsNotDefault = true; }
    public boolean getCheckboxes() { return m_checkboxes; }
    public boolean getCheckboxes__IsNotDefault() { return m_checkboxes__IsNotDefault; }
  }
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Returns the proxy so the call can chain straight into render.
  public final InstancesTableBody setCheckboxes(boolean p_checkboxes)
  {
    getImplData().setCheckboxes(p_checkboxes);
    return this;
  }

  // Reflective construction requires a (TemplateManager, InstancesTableBody.ImplData) constructor.
  // Checked failures are rethrown wrapped in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor(new Class[] { TemplateManager.class, InstancesTableBody.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new InstancesTableBodyImpl(getTemplateManager(), getImplData());
  }

  // Holds on to roles and renders only when renderTo is called.
  public Renderer makeRenderer(final RoleHealthAndState roles) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        render(jamonWriter, roles);
      }
    };
  }
  public void render(Writer jamonWriter, RoleHealthAndState roles)
    throws IOException
  {
    renderNoFlush(jamonWriter, roles);
    jamonWriter.flush();
  }
  // Roles must be stored before the implementation is constructed, since the implementation reads
  // it in its constructor.
  public void renderNoFlush(Writer jamonWriter, RoleHealthAndState roles)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setRoles(roles);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  public static interface Intf extends AbstractTemplateProxy.Intf {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
