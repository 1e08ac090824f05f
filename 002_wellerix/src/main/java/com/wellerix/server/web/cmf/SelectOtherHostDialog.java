/*
 * Template proxy for a modal dialog whose two required arguments are a role id and a log path.
 * Each render stores both values in the ImplData this proxy owns, has the template manager build a
 * SelectOtherHostDialogImpl that copies them in its constructor, lets that implementation write to
 * the writer, and then calls reset. makeRenderer and makeParentRenderer only capture the arguments
 * and run the same sequence later, once a writer is supplied. render flushes afterwards, while
 * renderNoFlush and the parent path leave flushing to the caller. The dialog's optional settings
 * come from ModalDialogBase.ImplData.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ModalDialogBase;



import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Dialog proxy for picking another host whose log of the same role type (or agent log) to show.
 */
@Template(
    signature = "0B2D4F6A8C1E3A5C7E9A2B4D6F8A0C1E",
     requiredArguments = {
@Argument(
    name = "roleId",
    type = "Long"),
@Argument(
    name = "path",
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
public class SelectOtherHostDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{

  // Contract the generated implementation must satisfy for the cast in renderNoFlush.
  public interface Intf
    extends ModalDialogBase.Intf
  {

    /**
     * Takes only the writer, since the implementation holds its arguments from construction on.
     */
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Returning the subclass here is what lets the cast in getImplData succeed.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Narrows the return type so callers reach setRoleId and setPath without casting.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  public SelectOtherHostDialog(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass template pass its own template path.
  protected SelectOtherHostDialog(final String p_path)
  {
    super(p_path);
  }

  // Uses the template path built from this class's package and name.
  public SelectOtherHostDialog()
  {
    super("/com/wellerix/server/web/cmf/SelectOtherHostDialog");
  }

  // Reflective construction requires a (TemplateManager, ImplData) constructor on the given class.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // A missing constructor or a failure inside it surfaces as a checked exception and is
      // wrapped in RuntimeException; runtime exceptions are rethrown as they are so they are not
      // wrapped twice.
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
    // Builds the known implementation directly, with no reflection.
    return new SelectOtherHostDialogImpl(getTemplateManager(), getImplData());
  }
  // Nothing is written to ImplData until renderTo runs, so the renderer can be made now and
  // rendered later.
  public org.jamon.Renderer makeRenderer(final Long roleId, final String path)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Goes through render, so the writer is flushed at the end of each renderTo.
        SelectOtherHostDialog.this.render(jamonWriter, roleId, path);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final Long roleId, final String path)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, roleId, path);
    jamonWriter.flush();
  }
  // The arguments are stored before construction since the implementation reads them in its
  // constructor; reset afterwards clears them for reuse.
  public void renderNoFlush(final java.io.Writer jamonWriter, final Long roleId, final String path)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setRoleId(roleId);
    implData.setPath(path);
    // If construction or rendering throws, reset below is not reached.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Binds the arguments so the parent dialog can render this body as its child.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final Long roleId, final String path)
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Uses renderNoFlush because the enclosing dialog owns the writer and decides when to
        // flush.
        SelectOtherHostDialog.this.renderNoFlush(jamonWriter, roleId, path);
      }
    };
  }

  // Adds the two required arguments to the inherited optional dialog fields; unlike optional ones,
  // they carry no flag recording whether they were set.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

    /**
     * Boxed, so null can be stored; nothing in this class checks for it.
     */
    private Long m_roleId;
    public void setRoleId(final Long p_roleId)
    {
      m_roleId = p_roleId;
    }
    public Long getRoleId()
    {
      return m_roleId;
    }
    private String m_path;
    public void setPath(final String p_path)
    {
      m_path = p_path;
    }
    public String getPath()
    {
      return m_path;
    }
  }
}
