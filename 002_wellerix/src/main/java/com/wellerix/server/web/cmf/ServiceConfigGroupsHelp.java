package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Help dialog for service config groups. It takes no required arguments, and every option comes
 * from ModalDialogBase.
 */
@Template(
  signature = "ED3F1DEE91B58A7FE42FAF8E2C72F802",
  inheritanceDepth = 1,
  requiredArguments={
  },
  optionalArguments = {
    /** Whether to specify primary action on Enter key. */
    @Argument(name = "primaryActionOnEnterKey", type = "boolean"),
    /** Backdrop setting of the modal. */
    @Argument(name = "backdrop", type = "String"),
    /** Pass through to the body of the modal. */
    @Argument(name = "bodyClass", type = "String"),
    /** Whether to display a modal immediately on render. Defaults to <code>false</code>. */
    @Argument(name = "defaultVisible", type = "boolean"),
    /** Allows the modal to specify its own id field instead of autogenerating it. */
    @Argument(name = "templateId", type = "String"),
    /** Optional variable for determining whether to focus on the footer button. */
    @Argument(name = "focusFooterButton", type = "boolean"),
    /** If the modal is expected to be opened on top of another modal at some point. */
    @Argument(name = "topLevelModal", type = "boolean"),
    /** Pass through to the modal dialog tag. */
    @Argument(name = "dialogClass", type = "String"),
    /** Whether to display a close (x) button in the modal header. */
    @Argument(name = "showCloseButton", type = "boolean"),
    @Argument(name = "id", type = "String"),
    /** Optional variable to determine the bound observable that may trigger the showing of the dialog. */
    @Argument(name = "showModalObservable", type = "String"),
    /** Whether to destroy the modal DOM on close. Defaults to false. */
    @Argument(name = "destroyOnClose", type = "boolean"),
    /** Whether to set tabIndex on form elements. */
    @Argument(name = "addTabIndex", type = "boolean"),
  },
  methods={
    @Method(name = "cancelButton"),
    @Method(name = "footer"),
    @Method(
      name = "dismissButton",
      requiredArguments = {
        @Argument(name = "label", type = "String"),
        @Argument(name = "clazz", type = "String"),
      }),
    @Method(
      name = "closeButton",
      requiredArguments = {
      },
      optionalArguments = {
        @Argument(name = "clazz", type = "String"),
      }),
    @Method(name = "subtitle"),
    @Method(name = "end"),
    @Method(name = "title")
  })
public class ServiceConfigGroupsHelp
  extends ModalDialogBase
{
  public ServiceConfigGroupsHelp(org.jamon.TemplateManager p_context)
  {
    super(p_context);
  }
  protected ServiceConfigGroupsHelp(String p_path)
  {
    super(p_path);
  }
  public ServiceConfigGroupsHelp()
  {
    super("/com/wellerix/server/web/cmf/ServiceConfigGroupsHelp");
  }
  // Adds no fields, because this dialog has no arguments beyond those of ModalDialogBase.
  @SuppressWarnings("hiding")
  public static class ImplData extends ModalDialogBase.ImplData
  {
  }
  public interface Intf extends ModalDialogBase.Intf
  {
    void renderNoFlush(Writer p_writer) throws IOException;
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    // Safe only because makeImplData returns this subclass. An override returning another type
    // breaks this cast.
    return (ImplData) super.getImplData();
  }
  // Reflectively builds the Impl. It needs a public (TemplateManager,
  // ServiceConfigGroupsHelp.ImplData) constructor, and checked failures are rethrown unchecked.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new ServiceConfigGroupsHelpImpl(getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      @SuppressWarnings("hiding")
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceConfigGroupsHelp .this.render(jamonWriter);
      }
    };
  }
  // Writes the whole dialog and then flushes once.
  public void render(java.io.Writer p_writer)
    throws java.io.IOException
  {
     renderNoFlush(p_writer);
    p_writer.flush();
  }
  public void renderNoFlush(java.io.Writer p_writer)
    throws java.io.IOException
  {
    // The cast requires the Impl chosen by the manager to implement ServiceConfigGroupsHelp.Intf.
    Intf instance = (com.wellerix.server.web.cmf.ServiceConfigGroupsHelp.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_writer);
    // Clears optional arguments set through ImplData. This is skipped if rendering throws.
    reset();
  }
  /**
   * Creates a parent renderer that renders this template as its child.
   */
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      @SuppressWarnings("hiding")
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceConfigGroupsHelp .this.renderNoFlush(jamonWriter);
      }
    };
  }
}
