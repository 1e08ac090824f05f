/*
 * Acts as the caller-facing proxy for a Jamon modal-dialog template that extends ModalDialogBase.
 * Callers render it in one of three ways: render, a Renderer from makeRenderer, or a
 * ParentRenderer from makeParentRenderer. Every path ends in renderNoFlush, which asks the
 * template manager for an implementation bound to this proxy's ImplData and lets it write the
 * markup. QuotaEditDialog3Impl is built either through the manager or directly by constructImpl().
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

/**
 * The annotation lists the optional arguments and overridable methods (title, footer, cancelButton
 * and others) that the template manager checks when it pairs this proxy with an implementation.
 */
@org.jamon.annotations.Template(
  signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
  inheritanceDepth=1,
  optionalArguments={@org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean"), @org.jamon.annotations.Argument(name="backdrop", type="String"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"), @org.jamon.annotations.Argument(name="templateId", type="String"), @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"), @org.jamon.annotations.Argument(name="topLevelModal", type="boolean"), @org.jamon.annotations.Argument(name="dialogClass", type="String"), @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"), @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="showModalObservable", type="String"), @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"), @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")},
  methods={@org.jamon.annotations.Method(name="cancelButton"), @org.jamon.annotations.Method(name="footer"), @org.jamon.annotations.Method(name="dismissButton", requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="clazz", type="String")}, optionalArguments={}), @org.jamon.annotations.Method(name="closeButton", requiredArguments={}, optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="subtitle"), @org.jamon.annotations.Method(name="end"), @org.jamon.annotations.Method(name="title")}
)
public class QuotaEditDialog3
  extends ModalDialogBase
{
  public QuotaEditDialog3(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected QuotaEditDialog3(String p_path)
  {
    super(p_path);
  }
  
  public QuotaEditDialog3()
  {
    // With no manager given, the template is identified to the base proxy only by this fixed path
    // string.
    super("/com/cloudera/server/web/cmf/reports/diskUsage/include/QuotaEditDialog3");
  }
  
  public static class ImplData
    extends ModalDialogBase.ImplData
  {}
  
  public static interface Intf
    extends ModalDialogBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // This returns this template's own ImplData subclass, which is what lets the cast in getImplData
  // succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // The implementation class is found reflectively by its (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through unchanged, while checked reflection failures, such as a
  // missing constructor, are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends org.jamon.AbstractTemplateImpl> constructor = p_class.getConstructor(new Class [] {org.jamon.TemplateManager.class, ImplData.class});
      return constructor.newInstance(new Object[] {getTemplateManager(), getImplData()});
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new QuotaEditDialog3Impl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {

      // Output goes through render, so anything written by this Renderer is flushed at the end.
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        QuotaEditDialog3.this.render(jamonWriter);
      }
    }
    ;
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
    // The cast holds only if the manager returns a class that implements Intf, as
    // QuotaEditDialog3Impl does. reset() runs only after the implementation finishes writing, so
    // an IOException skips it.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // An enclosing template calls renderChild to embed this dialog, and the output is not flushed so
  // the parent controls flushing.
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {

      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        QuotaEditDialog3.this.renderNoFlush(jamonWriter);
      }
    }
    ;
  }
}
