/*
 * Proxy for a modal that asks the user to confirm deleting a snapshot policy, built on the shared
 * modal dialog template. A caller builds it with a TemplateManager, may set the inherited optional
 * modal arguments held in its ImplData, and then calls render or renderNoFlush. The manager
 * creates a DeleteSnapshotPolicyDialogImpl bound to that same ImplData, which writes the markup,
 * and the proxy then resets itself. makeParentRenderer lets the base modal layout take this dialog
 * in as its child content.
 */
package com.wellerix.server.web.cmf.bdr2;

/**
 * Records the template's interface: inheritance depth 1 marks a single parent template, and every
 * listed argument and overridable fragment (title, footer, buttons) is optional for callers.
 */
@org.jamon.annotations.Template(
    signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
    inheritanceDepth = 1
  , optionalArguments = {
      @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean")
    , @org.jamon.annotations.Argument(name = "backdrop", type = "String")
    , @org.jamon.annotations.Argument(name = "bodyClass", type = "String")
    , @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean")
    , @org.jamon.annotations.Argument(name = "templateId", type = "String")
    , @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean")
    , @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean")
    , @org.jamon.annotations.Argument(name = "dialogClass", type = "String")
    , @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean")
    , @org.jamon.annotations.Argument(name = "id", type = "String")
    , @org.jamon.annotations.Argument(name = "showModalObservable", type = "String")
    , @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean")
    , @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")
    },
        methods = {
             @org.jamon.annotations.Method(name = "cancelButton")
, @org.jamon.annotations.Method(name = "footer")
, @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = {
      @org.jamon.annotations.Argument(name = "label", type = "String")
    , @org.jamon.annotations.Argument(name = "clazz", type = "String")
             })
, @org.jamon.annotations.Method(name = "closeButton", optionalArguments = {
      @org.jamon.annotations.Argument(name = "clazz", type = "String")
             })
, @org.jamon.annotations.Method(name = "subtitle")
, @org.jamon.annotations.Method(name = "end")
, @org.jamon.annotations.Method(name = "title")
}
)
public class DeleteSnapshotPolicyDialog extends com.wellerix.server.web.common.ModalDialogBase
{
  // Normal entry point; the given manager picks and builds the implementation class at render
  // time.
  public DeleteSnapshotPolicyDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets subclasses point the proxy at another template path.
  protected DeleteSnapshotPolicyDialog(String p_path)
  {
    super(p_path);
  }

  // Finds the template by its fixed path instead of taking a manager.
  public DeleteSnapshotPolicyDialog()
  {
    super("/com/cloudera/server/web/cmf/bdr2/DeleteSnapshotPolicyDialog");
  }

  // Adds no fields, so every argument value lives in the parent's ImplData.
  public static class ImplData extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

  }

  public static interface Intf extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException;

  }

  // Returns this subclass so the cast in getImplData and the constructor lookup by ImplData.class
  // both match.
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

  // Looks up a public (TemplateManager, ImplData) constructor by reflection; unchecked exceptions
  // pass through unchanged, while checked ones such as a missing constructor are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] {
        org.jamon.TemplateManager.class
      , ImplData.class
      }).newInstance(new Object[] {getTemplateManager(), getImplData()});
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DeleteSnapshotPolicyDialogImpl(this.getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        DeleteSnapshotPolicyDialog.this.render(jamonWriter
        );
      }
    }
    ;
  }

  // Flushes only once the whole dialog is written; use renderNoFlush when the writer's owner
  // decides when to flush.
  public void render(java.io.Writer jamonWriter
  )
  throws java.io.IOException
  {
    renderNoFlush(jamonWriter
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter
  )
  throws java.io.IOException
  {
    // The cast requires the class the manager builds to implement Intf.
    DeleteSnapshotPolicyDialog.Intf instance = (DeleteSnapshotPolicyDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // Returns the proxy to a fresh state after writing, so this render's argument values are not
    // reused.
    this.reset();
  }

  // Used by a caller of the base modal template: renderChild writes this dialog's content,
  // unflushed, inside whatever the parent renders around it.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(
  )
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {

      @Override
      protected void renderChild(java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        DeleteSnapshotPolicyDialog.this.renderNoFlush(jamonWriter
        );
      }
    }
    ;
  }

}
