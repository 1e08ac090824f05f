/*
 * Defines a Jamon template proxy for a view-by-host-group modal dialog that adds one optional
 * boolean argument, showAddedRoles, to the arguments inherited from ModalDialogBase. Callers set
 * arguments on the proxy, which stores them in its ImplData. Rendering then asks the template
 * manager for an implementation built from that ImplData, lets it write the markup, and calls
 * reset() afterwards. makeParentRenderer lets the base dialog template render this one as its
 * child.
 */
package com.wellerix.server.web.cmf.wizard.common;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
  signature = "5A4304DB873441532E9C1A4D25D94AAB",
  inheritanceDepth = 1,
  optionalArguments = {
    @Argument(name = "primaryActionOnEnterKey", type = "boolean"),
    @Argument(name = "backdrop", type = "String"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "defaultVisible", type = "boolean"),
    @Argument(name = "templateId", type = "String"),
    @Argument(name = "focusFooterButton", type = "boolean"),
    @Argument(name = "topLevelModal", type = "boolean"),
    @Argument(name = "dialogClass", type = "String"),
    @Argument(name = "showCloseButton", type = "boolean"),
    @Argument(name = "id", type = "String"),
    @Argument(name = "showModalObservable", type = "String"),
    @Argument(name = "destroyOnClose", type = "boolean"),
    @Argument(name = "addTabIndex", type = "boolean"),
    @Argument(name = "showAddedRoles", type = "boolean")},
  methods = {
    @Method(name = "cancelButton"),
    @Method(name = "footer"),
    @Method(name = "dismissButton", requiredArguments = {
      @Argument(name = "label", type = "String"),
      @Argument(name = "clazz", type = "String")}),
    @Method(name = "closeButton", optionalArguments = @Argument(name = "clazz", type = "String")),
    @Method(name = "subtitle"),
    @Method(name = "end"),
    @Method(name = "title")})
public class ViewByHostGroupDialog
  extends ModalDialogBase
{
  protected boolean showAddedRoles;

  public  ViewByHostGroupDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ViewByHostGroupDialog(String p_path)
  {
    super(p_path);
  }
  public  ViewByHostGroupDialog()
  {
    super("/com/wellerix/server/web/cmf/wizard/common/ViewByHostGroupDialog");
  }
  static public class ImplData
    extends ModalDialogBase.ImplData
  {
    public void setShowAddedRoles (boolean p_showAddedRoles)
    {
      m_showAddedRoles = p_showAddedRoles;
      // The flag records an explicit call, so setShowAddedRoles(false) is kept:
      // ViewByHostGroupDialogImpl replaces the value with its default of true only while this flag
      // is still false.
      m_showAddedRoles__IsNotDefault = true;
    }
    public boolean getShowAddedRoles()
    {
      return m_showAddedRoles;
    }
    private boolean m_showAddedRoles;
    public boolean getShowAddedRoles__IsNotDefault()
    {
      return m_showAddedRoles__IsNotDefault;
    }
    private boolean m_showAddedRoles__IsNotDefault;
  }
  public interface Intf
    extends ModalDialogBase.Intf
  {

    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  // Supplying this subclass's ImplData here is what makes the downcast in getImplData hold.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ViewByHostGroupDialog.ImplData getImplData()
  {
    return (ViewByHostGroupDialog.ImplData) super.getImplData();
  }

  // Returns the proxy itself so argument setters can be chained before render.
  public final ViewByHostGroupDialog setShowAddedRoles(boolean p_showAddedRoles)
  {
    getImplData().setShowAddedRoles(p_showAddedRoles);
    return this;
  }

  // Builds an implementation reflectively through its public (TemplateManager, ImplData)
  // constructor, so any class passed in must declare one. Unchecked exceptions pass through
  // unchanged; checked ones from reflection, such as a missing constructor or one that throws, are
  // wrapped in RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ViewByHostGroupDialogImpl( getTemplateManager(), getImplData());
  }

  @Override
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        ViewByHostGroupDialog.this.render(jamonWriter);
      }
    };
  }

  // Same as renderNoFlush followed by a flush of the writer; the renderer from makeRenderer goes
  // through this path.
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The object the manager returns must implement Intf, or this cast throws ClassCastException.
    ViewByHostGroupDialog.Intf instance = (ViewByHostGroupDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs only after the implementation finishes writing; if rendering throws, it is
    // skipped.
    reset();
  }

  @Override
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    // The parent renderer writes this dialog through renderNoFlush, so no flush happens at this
    // level when it is nested inside ModalDialogBase.
    return new ModalDialogBase.ParentRenderer() {

      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ViewByHostGroupDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
