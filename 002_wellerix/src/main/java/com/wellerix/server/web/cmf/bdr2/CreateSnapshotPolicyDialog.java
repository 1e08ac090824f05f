/*
 * Defines a Jamon proxy for a modal dialog template whose optional arguments and sub-methods all
 * come from ModalDialogBase. A caller sets arguments on the proxy, then calls render or
 * renderNoFlush. That call gets an implementation from the template manager, casts it to Intf and
 * writes through it. Arguments are stored in the shared ImplData, which is handed to each
 * implementation constructor.
 */
package com.wellerix.server.web.cmf.bdr2;

@org.jamon.annotations.Template(
  signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
  inheritanceDepth=1,
  requiredArguments={},
  optionalArguments={
    @org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean"),
    @org.jamon.annotations.Argument(name="backdrop", type="String"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"),
    @org.jamon.annotations.Argument(name="templateId", type="String"),
    @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"),
    @org.jamon.annotations.Argument(name="topLevelModal", type="boolean"),
    @org.jamon.annotations.Argument(name="dialogClass", type="String"),
    @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"),
    @org.jamon.annotations.Argument(name="id", type="String"),
    @org.jamon.annotations.Argument(name="showModalObservable", type="String"),
    @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"),
    @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")},
  methods={
    @org.jamon.annotations.Method(name="cancelButton"),
    @org.jamon.annotations.Method(name="footer"),
    @org.jamon.annotations.Method(name="dismissButton", requiredArguments={
      @org.jamon.annotations.Argument(name="label", type="String"),
      @org.jamon.annotations.Argument(name="clazz", type="String")}),
    @org.jamon.annotations.Method(name="closeButton", optionalArguments={
      @org.jamon.annotations.Argument(name="clazz", type="String")}),
    @org.jamon.annotations.Method(name="subtitle"),
    @org.jamon.annotations.Method(name="end"),
    @org.jamon.annotations.Method(name="title")})
public class CreateSnapshotPolicyDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public CreateSnapshotPolicyDialog(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  // Path-based constructor for subclasses that point the proxy at a different template path.
  protected CreateSnapshotPolicyDialog(java.lang.String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to its fixed template path without a template manager.
  public CreateSnapshotPolicyDialog()
  {
    super("/com/cloudera/server/web/cmf/bdr2/CreateSnapshotPolicyDialog");
  }
  
  
  // Supplies this class's ImplData type, which the cast in getImplData relies on.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {return (ImplData) super.getImplData(); }
  
  // Reflective construction requires the implementation class to have a public constructor taking
  // (TemplateManager, ImplData). Runtime exceptions are rethrown unchanged, and checked reflection
  // exceptions are wrapped in RuntimeException.
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> implClass)
  {
    try
    {
      // Find the constructor
      java.lang.reflect.Constructor con = implClass.getConstructor(new Class[] {org.jamon.TemplateManager.class, ImplData.class});
      return (org.jamon.AbstractTemplateImpl)con.newInstance(new Object[] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  // Builds the known implementation directly, skipping reflection.
  @SuppressWarnings({"unchecked", "deprecation"})
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new CreateSnapshotPolicyDialogImpl(getTemplateManager(), getImplData());
  }
  
  
  // The returned Renderer delegates to render, so each renderTo call also flushes the writer.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer $jamonWriter) throws java.io.IOException
      {
        CreateSnapshotPolicyDialog.this.render($jamonWriter);
      }
    };
  }
  
  // Same output as renderNoFlush, followed by a flush of the writer.
  public void render(java.io.Writer $jamonWriter) throws java.io.IOException
  {
    renderNoFlush($jamonWriter);
    $jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer $jamonWriter) throws java.io.IOException
  {
    // An IOException thrown while rendering propagates before reset runs, so arguments already set
    // stay on this proxy.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    // Call the subclass
    instance.renderNoFlush($jamonWriter);
    // Reset so that the builder parameters can be reused
    reset();
  }
  
  // Lets an enclosing template render this dialog as its child through renderNoFlush, which leaves
  // flushing to the parent.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        CreateSnapshotPolicyDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
  
  // The cast in renderNoFlush needs implementations to satisfy this interface, which adds only the
  // no-flush render entry point.
  public static interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    void renderNoFlush(final java.io.Writer $jamonWriter)
      throws java.io.IOException;
    
  }
  // Declares no fields of its own, so every argument value lives in the inherited base ImplData.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
  }
}
