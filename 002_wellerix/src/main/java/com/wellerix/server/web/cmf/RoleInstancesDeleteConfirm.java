/*
 * Jamon template proxy for the dialog that asks the user to confirm deleting some of a service's
 * roles. A caller sets any optional dialog arguments on the proxy, then calls render,
 * renderNoFlush, makeRenderer or makeParentRenderer with the service and roles. renderNoFlush puts
 * those into the shared ImplData, has the template manager build an implementation that reads that
 * ImplData, lets it write, and then resets the proxy. constructImpl supplies that implementation,
 * either RoleInstancesDeleteConfirmImpl directly or any given class by reflection, always handing
 * it the same ImplData instance.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.ModalDialogBase;

import java.util.List;


import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Confirmation dialog proxy listing the roles of a service that are about to be deleted.
 */
@Template(
    signature = "6E2B8D0F4A1C3E5A7C9B1D3F5A7C9E0B",
     requiredArguments = {
@Argument(
    name = "service",
    type = "DbService"),
@Argument(
    name = "roles",
    type = "List<DbRole>")},
     optionalArguments = {
@Argument(
    name = "primaryActionOnEnterKey",
    type = "boolean"), 
@Argument(
    name = "backdrop",
    type = "String"), 
@Argument(
    name = "bodyClass",
    type = "String"), 
@Argument(
    name = "defaultVisible",
    type = "boolean"), 
@Argument(
    name = "templateId",
    type = "String"), 
@Argument(
    name = "focusFooterButton",
    type = "boolean"), 
@Argument(
    name = "topLevelModal",
    type = "boolean"), 
@Argument(
    name = "dialogClass",
    type = "String"), 
@Argument(
    name = "showCloseButton",
    type = "boolean"), 
@Argument(
    name = "id",
    type = "String"), 
@Argument(
    name = "showModalObservable",
    type = "String"), 
@Argument(
    name = "destroyOnClose",
    type = "boolean"), 
@Argument(
    name = "addTabIndex",
    type = "boolean")},
     inheritanceDepth = 1,
     methods = {
@Method(
    name = "cancelButton"), 
@Method(
    name = "footer"), 
@Method(
    name = "dismissButton",
    requiredArguments = {@Argument(
    name = "label",
    type = "String"),@Argument(
    name = "clazz",
    type = "String")}), 
@Method(
    name = "closeButton",
    optionalArguments = {@Argument(
    name = "clazz",
    type = "String")}), 
@Method(
    name = "subtitle"), 
@Method(
    name = "end"), 
@Method(
    name = "title")}
)
public class RoleInstancesDeleteConfirm
  extends com.wellerix.server.web.common.ModalDialogBase
{

  // Contract the generated implementation must satisfy for the cast in renderNoFlush.
  public interface Intf
    extends ModalDialogBase.Intf
  {

    /**
     * Writes the whole dialog and does not flush; it takes every argument from the ImplData it was
     * built with, not from parameters.
     */
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // The base proxy calls this to create its argument holder; returning this subclass is what keeps
  // the cast in getImplData from failing.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Narrows the base holder to this template's ImplData so the typed service and roles setters can
  // be reached.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  public RoleInstancesDeleteConfirm(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Protected so that a subclass proxy can render from its own template path instead of this one.
  protected RoleInstancesDeleteConfirm(final String p_path)
  {
    super(p_path);
  }

  public RoleInstancesDeleteConfirm()
  {
    // Binds the proxy to this template's own path.
    super("/com/wellerix/server/web/cmf/RoleInstancesDeleteConfirm");
  }

  // Reflective construction requires a (TemplateManager, ImplData) constructor on the given class.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Checked reflection failures, such as a missing (TemplateManager, ImplData) constructor or
      // an exception thrown inside it, are wrapped in RuntimeException, while runtime exceptions
      // pass through unchanged.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Passes the proxy's own ImplData, so the implementation sees whatever renderNoFlush stored in
    // it just before.
    return new RoleInstancesDeleteConfirmImpl(getTemplateManager(), getImplData());
  }
  // The service and roles are captured now, but nothing is rendered until renderTo runs, so
  // optional arguments set on the proxy in between still take effect.
  public org.jamon.Renderer makeRenderer(final DbService service, final List<DbRole> roles)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstancesDeleteConfirm.this.render(jamonWriter, service, roles);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final DbService service, final List<DbRole> roles)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, roles);
    // Flushing is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  // The arguments are stored before construction since the implementation reads them in its
  // constructor; reset afterwards clears them for reuse.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final List<DbRole> roles)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setRoles(roles);
    // The cast holds only for implementations of Intf, as RoleInstancesDeleteConfirmImpl is.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Only reached when rendering returns normally; if an IOException is thrown, the arguments
    // stay in the ImplData.
    reset();
  }

  // Binds the arguments so the parent dialog can render this body as its child.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final DbService service, final List<DbRole> roles)
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Every child render goes through renderNoFlush, so each one builds a new implementation
        // and resets the proxy afterwards.
        RoleInstancesDeleteConfirm.this.renderNoFlush(jamonWriter, service, roles);
      }
    };
  }

  // Adds this template's two required arguments to the base dialog's options; both stay null until
  // renderNoFlush sets them.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

    private DbService m_service;
    public void setService(final DbService p_service)
    {
      m_service = p_service;
    }
    public DbService getService()
    {
      return m_service;
    }
    /**
     * The implementation iterates over this list twice while rendering, so it must not be null by
     * then.
     */
    private List<DbRole> m_roles;
    public void setRoles(final List<DbRole> p_roles)
    {
      m_roles = p_roles;
    }
    public List<DbRole> getRoles()
    {
      return m_roles;
    }
  }
}
