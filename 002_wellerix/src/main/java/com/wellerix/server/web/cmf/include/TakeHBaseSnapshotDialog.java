/*
 * Template proxy for the dialog that takes an HBase snapshot. It has no required arguments and one
 * extra optional flag, enableS3Stores, on top of the base modal arguments. Callers set optional
 * values through fluent setters that store them in ImplData. Rendering then has the
 * TemplateManager construct the implementation from that ImplData, writes the output and calls the
 * inherited reset(). Unlike the role dialog, no values are passed per render call.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;

@org.jamon.annotations.Template(
  signature="B16C2FC398154DBF4212B2709A6C6BC6",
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
      @org.jamon.annotations.Argument(name="addTabIndex", type="boolean"),
      @org.jamon.annotations.Argument(name="enableS3Stores", type="boolean")},
  methods={
      @org.jamon.annotations.Method(name="cancelButton"),
      @org.jamon.annotations.Method(name="footer"),
      @org.jamon.annotations.Method(name="dismissButton",
                                    requiredArguments={
                                        @org.jamon.annotations.Argument(name="label", type="String"),
                                        @org.jamon.annotations.Argument(name="clazz", type="String")}),
      @org.jamon.annotations.Method(name="closeButton",
                                    optionalArguments={
                                        @org.jamon.annotations.Argument(name="clazz", type="String")}),
      @org.jamon.annotations.Method(name="subtitle"),
      @org.jamon.annotations.Method(name="end"),
      @org.jamon.annotations.Method(name="title")},
  inheritanceDepth=1)
public class TakeHBaseSnapshotDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  protected boolean enableS3Stores;
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this so calls can be chained before render. The value goes into ImplData, which marks
  // it as explicitly set.
  public final TakeHBaseSnapshotDialog setEnableS3Stores(final boolean p_enableS3Stores)
  {
    getImplData().setEnableS3Stores(p_enableS3Stores);
    return this;
  }
  
  public TakeHBaseSnapshotDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected TakeHBaseSnapshotDialog(String p_path)
  {
    super(p_path);
  }
  
  public TakeHBaseSnapshotDialog()
  {
    super("/com/wellerix/server/web/cmf/include/TakeHBaseSnapshotDialog");
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.TakeHBaseSnapshotDialogImpl(getTemplateManager(), getImplData());
  }
  
  // Reflectively builds a chosen implementation class that has a (TemplateManager, this ImplData)
  // constructor. Checked reflection failures are wrapped in RuntimeException and runtime
  // exceptions are rethrown as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.include.TakeHBaseSnapshotDialog.ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() } );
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
  
  // The renderer holds no arguments of its own; each renderTo call uses whatever ImplData holds at
  // that moment and flushes the writer.
  public Renderer makeRenderer()
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        TakeHBaseSnapshotDialog.this.render(jamonWriter);
      }
    };
  }
  
  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  // Any optional values, such as enableS3Stores, must be set before this call, since the
  // implementation reads ImplData during construction.
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Renders without flushing, for embedding inside a parent template's output.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer() {
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        TakeHBaseSnapshotDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
  
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    public void setEnableS3Stores(final boolean p_enableS3Stores)
    {
      m_enableS3Stores = p_enableS3Stores;
      // The flag records that the caller chose a value, so an explicit false can be told apart
      // from an unset field that also reads false. Default-filling logic checks the flag, not the
      // value.
      m_enableS3Stores__IsNotDefault = true;
    }
    private boolean m_enableS3Stores;
    public boolean getEnableS3Stores()
    {
      return m_enableS3Stores;
    }
    private boolean m_enableS3Stores__IsNotDefault;
    public boolean getEnableS3Stores__IsNotDefault()
    {
      return m_enableS3Stores__IsNotDefault;
    }
  }
}
