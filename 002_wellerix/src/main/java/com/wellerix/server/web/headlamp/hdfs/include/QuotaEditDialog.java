/*
 * Proxy for the quota edit dialog template, built on the modal dialog base. A caller constructs it
 * with a TemplateManager and calls render or renderNoFlush. renderNoFlush asks the manager for an
 * implementation of Intf, which by default is QuotaEditDialogImpl built from this proxy's
 * ImplData, renders it, and then calls reset(). A parent renderer lets the base dialog's layout
 * call back into this template.
 */
package com.wellerix.server.web.headlamp.hdfs.include;

import com.wellerix.server.web.common.ModalDialogBase;

/**
 * Template metadata names the optional arguments and the methods (footer, title, cancel, close and
 * dismiss buttons, end) this template exposes through its parent.
 */
@org.jamon.annotations.Template(
  signature="1A06404C9AD2F0EB8B6B8D1431EDDD11",
  inheritanceDepth=1,
  optionalArguments={
    @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"),
    @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"),
    @org.jamon.annotations.Argument(name="id", type="String"),
    @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"),
    @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"),
    @org.jamon.annotations.Argument(name="dialogClass", type="String")},
  methods={
    @org.jamon.annotations.Method(name="footer"),
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="cancelButton"),
    @org.jamon.annotations.Method(name="closeButton",
      optionalArguments={
        @org.jamon.annotations.Argument(name="clazz", type="String") }),
    @org.jamon.annotations.Method(name="end"),
    @org.jamon.annotations.Method(name="dismissButton",
      requiredArguments={
        @org.jamon.annotations.Argument(name="label", type="String"),
        @org.jamon.annotations.Argument(name="clazz", type="String") }) })
public class QuotaEditDialog
  extends ModalDialogBase
{
  public QuotaEditDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Path-based constructor for subclasses that render from a different template path.
  protected QuotaEditDialog(String p_path)
  {
    super(p_path);
  }

  // Uses this template's own path when no manager is supplied.
  public QuotaEditDialog()
  {
    super("/com/wellerix/server/web/headlamp/hdfs/include/QuotaEditDialog");
  }

  // Declares no fields of its own; every argument this dialog takes lives in the base dialog's
  // ImplData.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }

  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.headlamp.hdfs.include.QuotaEditDialog.ImplData();
  }

  @Override
  public com.wellerix.server.web.headlamp.hdfs.include.QuotaEditDialog.ImplData getImplData()
  {
    return (com.wellerix.server.web.headlamp.hdfs.include.QuotaEditDialog.ImplData) super.getImplData();
  }

  // Builds a chosen implementation class by reflection, so that class must declare a public
  // constructor taking exactly (TemplateManager, QuotaEditDialog.ImplData). Runtime exceptions
  // pass through unchanged; checked ones, such as a missing constructor, are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.headlamp.hdfs.include.QuotaEditDialog.ImplData.class })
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

  // Default path, with no reflection: always builds QuotaEditDialogImpl.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.headlamp.hdfs.include.QuotaEditDialogImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering until renderTo is called, and then renders with a flush through render.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        QuotaEditDialog.this.render(jamonWriter);
      }
    };
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The manager picks the implementation; the cast fails unless that class implements this
    // template's Intf.
    com.wellerix.server.web.headlamp.hdfs.include.QuotaEditDialog.Intf instance = (com.wellerix.server.web.headlamp.hdfs.include.QuotaEditDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after rendering, so the arguments held in ImplData are reset only once output is
    // written.
    reset();
  }

  // Lets the base dialog template render its frame and call back into this child at the body
  // position.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        QuotaEditDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
