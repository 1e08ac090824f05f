/*
 * Renders a modal confirmation dialog with a delete action through a proxy: callers set optional
 * arguments on its ImplData and then call render or renderNoFlush. On each render the
 * TemplateManager supplies an implementation, made by one of the constructImpl methods with this
 * proxy's ImplData, and the proxy casts it to Intf and delegates the writing to it. Wrappers from
 * makeRenderer and makeParentRenderer repeat that path for deferred or nested output.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.AbstractTemplateImpl;

/**
 * No argument is required; all thirteen are optional, so unset ones fall back to defaults. The
 * method list names the overridable sections, where dismissButton requires label and clazz and
 * closeButton takes an optional clazz.
 */
@org.jamon.annotations.Template(
  signature="ED3F1DEE91B58A7FE42FAF8E2C72F802"
, requiredArguments = {
  }
, optionalArguments = {
    @org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean")
  , @org.jamon.annotations.Argument(name="backdrop", type="String")
  , @org.jamon.annotations.Argument(name="bodyClass", type="String")
  , @org.jamon.annotations.Argument(name="defaultVisible", type="boolean")
  , @org.jamon.annotations.Argument(name="templateId", type="String")
  , @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean")
  , @org.jamon.annotations.Argument(name="topLevelModal", type="boolean")
  , @org.jamon.annotations.Argument(name="dialogClass", type="String")
  , @org.jamon.annotations.Argument(name="showCloseButton", type="boolean")
  , @org.jamon.annotations.Argument(name="id", type="String")
  , @org.jamon.annotations.Argument(name="showModalObservable", type="String")
  , @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean")
  , @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")
}
, methods = {
    @org.jamon.annotations.Method(
      name="cancelButton"
    )
  , @org.jamon.annotations.Method(
      name="footer"
    )
  , @org.jamon.annotations.Method(
      name="dismissButton"
    , requiredArguments = {
        @org.jamon.annotations.Argument(name="label", type="String")
      , @org.jamon.annotations.Argument(name="clazz", type="String")
        }
    )
  , @org.jamon.annotations.Method(
      name="closeButton"
    , optionalArguments = {
        @org.jamon.annotations.Argument(name="clazz", type="String")
        }
    )
  , @org.jamon.annotations.Method(
      name="subtitle"
    )
  , @org.jamon.annotations.Method(
      name="end"
    )
  , @org.jamon.annotations.Method(
      name="title"
    )
  }
, inheritanceDepth = 1
)
public class DeleteHdfsSnapshotDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public DeleteHdfsSnapshotDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Protected so a subclass can point the proxy at its own template path.
  protected DeleteHdfsSnapshotDialog(String p_path)
  {
    super(p_path);
  }

  // Uses this template's fixed path, for callers without a TemplateManager at hand.
  public DeleteHdfsSnapshotDialog()
  {
    super("/com/wellerix/server/web/cmf/include/DeleteHdfsSnapshotDialog");
  }

  // Every implementation returned for this proxy must implement this, because renderNoFlush casts
  // to it before writing.
  public static interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException;

  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Reflectively creates an instance of the requested class through its (TemplateManager,
  // ImplData) constructor and passes in this proxy's ImplData; a missing constructor raises
  // NoSuchMethodException, which is wrapped below.
  @Override
  public AbstractTemplateImpl constructImpl(
    Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
      new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection exceptions become unchecked here, including InvocationTargetException,
      // which carries any exception the constructor threw.
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // The usual implementation is given this proxy's ImplData, so arguments set before rendering
    // reach it.
    return new com.wellerix.server.web.cmf.include.DeleteHdfsSnapshotDialogImpl(this.getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DeleteHdfsSnapshotDialog.this.render(jamonWriter
          );
      }

    };
  }
  public void render(final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
      );
    // Flushing happens only on this path; the no-flush variant leaves that to the Writer's owner.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    // Called only after the implementation has written all output, so arguments are never cleared
    // mid-render.
    reset();
  }

  // Declares no fields; every argument the implementation reads comes from the base dialog's data.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }

  public ParentRenderer makeParentRenderer(
  )
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // No flush here, because the enclosing template still owns the Writer and may keep
        // writing.
        DeleteHdfsSnapshotDialog.this.renderNoFlush(jamonWriter
          );
      }
    };
  }

}
