/*
 * Template proxy for a modal dialog whose two required arguments are a list of roles and a host
 * name. A render call writes both into this proxy's ImplData and gets a SelectOtherRoleDialogImpl
 * from the template manager, which copies them when constructed. It then renders that
 * implementation and calls reset. makeRenderer defers that sequence and flushes at the end, while
 * makeParentRenderer defers it without flushing so the enclosing ModalDialogBase controls the
 * writer. Optional dialog settings such as backdrop or id live in the inherited ImplData.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.ModalDialogBase;

import java.util.List;


import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Dialog proxy for picking another role on the same host whose log to show.
 */
@Template(
    signature = "1C3E5A7C9E0B2D4F6A8C1E3A5C7E9B0D",
     requiredArguments = {
@Argument(
    name = "roles",
    type = "List<DbRole>"),
@Argument(
    name = "hostName",
    type = "String")},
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
public class SelectOtherRoleDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{

  // Contract the generated implementation must satisfy for the cast in renderNoFlush.
  public interface Intf
    extends ModalDialogBase.Intf
  {

    /**
     * Only the writer is passed; the roles and host name were read when the implementation was
     * built.
     */
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Supplies the subclass so the cast in getImplData holds and setRoles and setHostName are
  // reachable.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  public SelectOtherRoleDialog(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // For subclass templates that live at a different template path.
  protected SelectOtherRoleDialog(final String p_path)
  {
    super(p_path);
  }

  // Points at the template path derived from this class's package and name.
  public SelectOtherRoleDialog()
  {
    super("/com/wellerix/server/web/cmf/SelectOtherRoleDialog");
  }

  // Reflective construction requires a (TemplateManager, ImplData) constructor on the given class.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up a public (TemplateManager, ImplData) constructor; checked failures, such as a
      // missing constructor or one that throws, come out wrapped in RuntimeException, while
      // unchecked ones pass through unchanged.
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
    // Constructs the standard implementation without reflection.
    return new SelectOtherRoleDialogImpl(getTemplateManager(), getImplData());
  }
  // The list and name are captured here but stored only on renderTo, so changes made to the same
  // list before rendering are what get shown.
  public org.jamon.Renderer makeRenderer(final List<DbRole> roles, final String hostName)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Calls render, which flushes the writer when done.
        SelectOtherRoleDialog.this.render(jamonWriter, roles, hostName);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final List<DbRole> roles, final String hostName)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, roles, hostName);
    jamonWriter.flush();
  }
  // The arguments are stored before construction since the implementation reads them in its
  // constructor; reset afterwards clears them for reuse.
  public void renderNoFlush(final java.io.Writer jamonWriter, final List<DbRole> roles, final String hostName)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The list reference is kept, not copied, so the implementation iterates the caller's list.
    implData.setRoles(roles);
    implData.setHostName(hostName);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if construction or rendering throws.
    reset();
  }

  // Binds the arguments so the parent dialog can render this body as its child.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final List<DbRole> roles, final String hostName)
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // No flush here; the parent dialog renders this body inside its own markup and handles the
        // writer.
        SelectOtherRoleDialog.this.renderNoFlush(jamonWriter, roles, hostName);
      }
    };
  }

  // Holds the two required arguments next to the inherited optional ones; neither has a was-set
  // flag, so each render must pass both.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

    private List<DbRole> m_roles;
    public void setRoles(final List<DbRole> p_roles)
    {
      m_roles = p_roles;
    }
    public List<DbRole> getRoles()
    {
      return m_roles;
    }
    private String m_hostName;
    public void setHostName(final String p_hostName)
    {
      m_hostName = p_hostName;
    }
    public String getHostName()
    {
      return m_hostName;
    }
  }
}
