/*
 * Holds the Jamon template proxy for a modal dialog that lists stale configuration. A caller
 * builds the proxy from a TemplateManager or a template path, may set the optional dialog
 * arguments on getImplData(), and then calls render or renderNoFlush. Rendering asks the
 * TemplateManager to build the matching implementation from the ImplData this proxy holds. The
 * implementation writes to the Writer, and the proxy then calls reset(). The template declares no
 * arguments of its own: every optional argument in the annotation comes through the
 * ModalDialogBase ImplData that this ImplData extends.
 */
package com.wellerix.server.web.cmf.staleness;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
    signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
    requiredArguments={
    },
    optionalArguments={
      @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),
      @org.jamon.annotations.Argument(name = "backdrop", type = "String"),
      @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
      @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
      @org.jamon.annotations.Argument(name = "templateId", type = "String"),
      @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
      @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"),
      @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
      @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
      @org.jamon.annotations.Argument(name = "id", type = "String"),
      @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),
      @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
      @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")},
    methods={
      @org.jamon.annotations.Method(
         name = "cancelButton",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "footer",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "dismissButton",
         requiredArguments={
           @org.jamon.annotations.Argument(name = "label", type = "String"),
           @org.jamon.annotations.Argument(name = "clazz", type = "String")},
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "closeButton",
         requiredArguments={
         },
         optionalArguments={
           @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
      @org.jamon.annotations.Method(
         name = "subtitle",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "end",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "title",
         requiredArguments={
         },
         optionalArguments={
         })},
    inheritanceDepth = 1)
public class StaleConfigPopup
  extends ModalDialogBase
{
  // Builds an implementation of the given class by reflection, through its (TemplateManager,
  // ImplData) constructor, passing this proxy's manager and argument data. Any implementation
  // class used here must declare exactly that constructor. Runtime exceptions pass through
  // unchanged. Checked reflection failures, such as NoSuchMethodException or
  // InvocationTargetException, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  public StaleConfigPopup(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass template hand its own path to the base instead of this template's path.
  protected StaleConfigPopup(String path)
  {
    super(path);
  }

  // With no arguments, the proxy is bound to this template's own path.
  public StaleConfigPopup()
  {
    super("/com/wellerix/server/web/cmf/staleness/StaleConfigPopup");
  }

  // Supplies this template's ImplData subtype, so the cast in getImplData below succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds the implementation directly, without reflection, and this path always yields
  // StaleConfigPopupImpl.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new StaleConfigPopupImpl(getTemplateManager(), getImplData());
  }

  // Declares no fields, so every argument setter it offers is inherited from the dialog base's
  // ImplData.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }

  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Wraps render in a Renderer so the dialog can be handed around and written later; each renderTo
  // call also flushes the writer.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter);
      }
    };
  }

  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The cast holds because every implementation reached through either constructImpl path
    // implements Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs only after a render that completes; if the implementation throws, this line is
    // skipped.
    reset();
  }

  // Used when another template wraps this one. The parent calls renderChild, which renders the
  // popup without flushing, so flushing stays with the parent.
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        StaleConfigPopup.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
