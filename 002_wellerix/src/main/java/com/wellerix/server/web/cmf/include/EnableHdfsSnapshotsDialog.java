/*
 * Proxy for a Jamon modal-dialog template whose implementation renders the dialog for enabling
 * snapshots on a path. A caller builds it from a TemplateManager or from its fixed template path,
 * sets any inherited optional arguments on the shared ImplData, and then calls render or
 * renderNoFlush. renderNoFlush asks the template manager for an implementation bound to that
 * ImplData, runs it and then resets the proxy. constructImpl() makes EnableHdfsSnapshotsDialogImpl
 * by default. makeParentRenderer lets ModalDialogBase drive this dialog's rendering as a child.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

/**
 * Every optional argument listed here is read through accessors inherited from ModalDialogBase, so
 * this template declares no argument state of its own. The method entries name the overridable
 * units, such as title, footer and end, that the implementation class replaces.
 */
@org.jamon.annotations.Template(
  signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
  inheritanceDepth=1,
  requiredArguments={
    
  },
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
    @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")
  },
  methods={
    @org.jamon.annotations.Method(name="cancelButton", requiredArguments={
      
    }, optionalArguments={
      
    }),
    @org.jamon.annotations.Method(name="footer", requiredArguments={
      
    }, optionalArguments={
      
    }),
    @org.jamon.annotations.Method(name="dismissButton", requiredArguments={
      @org.jamon.annotations.Argument(name="label", type="String"),
      @org.jamon.annotations.Argument(name="clazz", type="String")
    }, optionalArguments={
      
    }),
    @org.jamon.annotations.Method(name="closeButton", requiredArguments={
      
    }, optionalArguments={
      @org.jamon.annotations.Argument(name="clazz", type="String")
    }),
    @org.jamon.annotations.Method(name="subtitle", requiredArguments={
      
    }, optionalArguments={
      
    }),
    @org.jamon.annotations.Method(name="end", requiredArguments={
      
    }, optionalArguments={
      
    }),
    @org.jamon.annotations.Method(name="title", requiredArguments={
      
    }, optionalArguments={
      
    })
  }
)
public class EnableHdfsSnapshotsDialog 
  extends ModalDialogBase
{



  public EnableHdfsSnapshotsDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected EnableHdfsSnapshotsDialog(String p_path)
  {
    super(p_path);
  }


  // Names the template by an absolute path that matches this class's package and name.
  public EnableHdfsSnapshotsDialog()
  {
    super("/com/wellerix/server/web/cmf/include/EnableHdfsSnapshotsDialog");
  }


  // Adds no fields, since all argument values live in the base ImplData. The subclass still
  // matters because getImplData casts to it and implementation constructors must accept exactly
  // this type.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
  }

  public interface Intf
    extends ModalDialogBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;


  }

  // The base proxy uses this factory for its argument holder, and returning this subclass is what
  // keeps the cast in getImplData from failing.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.include.EnableHdfsSnapshotsDialog.ImplData();
  }

  @Override
  public com.wellerix.server.web.cmf.include.EnableHdfsSnapshotsDialog.ImplData getImplData()
  {
    return (com.wellerix.server.web.cmf.include.EnableHdfsSnapshotsDialog.ImplData) super.getImplData();
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Any replacement implementation class must declare a public constructor taking
      // (TemplateManager, EnableHdfsSnapshotsDialog.ImplData). Otherwise the lookup throws
      // NoSuchMethodException, which ends up wrapped below.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.include.EnableHdfsSnapshotsDialog.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged, while checked ones from reflection are
      // wrapped so that the method declares none.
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
    return new com.wellerix.server.web.cmf.include.EnableHdfsSnapshotsDialogImpl(getTemplateManager(), getImplData());
  }

  // Rendering is deferred until renderTo runs, and it then uses whatever ImplData the proxy holds
  // at that moment.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        EnableHdfsSnapshotsDialog.this.render(jamonWriter);
      }
    };
  }

  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // Flushing is the only thing render adds over renderNoFlush, so nested templates should call
    // renderNoFlush and leave flushing to the outermost writer.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The manager chooses the implementation class and binds it to this proxy's current ImplData,
    // so every argument must be set before this call.
    com.wellerix.server.web.cmf.include.EnableHdfsSnapshotsDialog.Intf instance = (com.wellerix.server.web.cmf.include.EnableHdfsSnapshotsDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful render, so if rendering throws, the reset is skipped.
    reset();
  }


  // Gives ModalDialogBase a hook that renders this whole dialog through renderNoFlush, without
  // flushing, wherever the parent places its child.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        EnableHdfsSnapshotsDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
