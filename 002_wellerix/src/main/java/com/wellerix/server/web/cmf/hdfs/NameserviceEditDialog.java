/*
 * A Jamon template proxy for the modal dialog that edits a nameservice's mountpoints, built on
 * ModalDialogBase. Callers pass the service and its NameserviceInfo to makeRenderer, render or
 * renderNoFlush. These store the two values in ImplData, ask the template manager for the
 * implementation bound to that data, let the implementation write the markup, and then call
 * reset(). The annotation declares the two required arguments, the optional dialog arguments and
 * the overridable sections such as title, subtitle and footer.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;

/**
 * The dialog for editing the Nameservice mountpoints
 */

@SuppressWarnings("all")
@org.jamon.annotations.Template(
  signature = "C7B573AC3715B61B7EE70F0E85C9B2AF",
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "nameserviceInfo", type = "NameserviceInfo")
  },
  optionalArguments =
  {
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
    @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")
  },
  inheritanceDepth = 1,
  methods =
  {
    @org.jamon.annotations.Method(name = "cancelButton"),
    @org.jamon.annotations.Method(name = "footer"),
    @org.jamon.annotations.Method(
      name = "dismissButton",
      requiredArguments =
      {
        @org.jamon.annotations.Argument(name = "label", type = "String"),
        @org.jamon.annotations.Argument(name = "clazz", type = "String")
      }),
    @org.jamon.annotations.Method(
      name = "closeButton",
      optionalArguments =
      {
        @org.jamon.annotations.Argument(name = "clazz", type = "String")
      }),
    @org.jamon.annotations.Method(name = "subtitle"),
    @org.jamon.annotations.Method(name = "end"),
    @org.jamon.annotations.Method(name = "title")
  })
public class NameserviceEditDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // Renders through the supplied template manager rather than the default one.
  public NameserviceEditDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // The path form lets a subtemplate point the proxy at its own template path.
  protected NameserviceEditDialog(String p_path)
  {
    super(p_path);
  }

  // NameserviceController uses this constructor, which binds the proxy to this dialog's template
  // path.
  public NameserviceEditDialog()
  {
    super("/com/wellerix/server/web/cmf/hdfs/NameserviceEditDialog");
  }

  // The implementation writes output from arguments already placed in ImplData, so renderNoFlush
  // here takes only the writer.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Carries the two required arguments from the proxy to the implementation; the optional dialog
  // settings live in the inherited base data.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    public DbService getService()
    {
      return m_service;
    }
    private DbService m_service;

    public void setNameserviceInfo(NameserviceInfo p_nameserviceInfo)
    {
      m_nameserviceInfo = p_nameserviceInfo;
    }
    public NameserviceInfo getNameserviceInfo()
    {
      return m_nameserviceInfo;
    }
    private NameserviceInfo m_nameserviceInfo;
  }

  // Supplies this subclass's ImplData, so the cast in getImplData holds.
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

  // The implementation class must have a public constructor taking (TemplateManager, ImplData).
  // Checked reflection failures such as NoSuchMethodException are wrapped in RuntimeException,
  // while runtime exceptions pass through unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct construction with the same manager and data pair that the reflective path uses.
    return new NameserviceEditDialogImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now but writes nothing until renderTo is called.
  public org.jamon.Renderer makeRenderer(final DbService service, final NameserviceInfo nameserviceInfo)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException {
        render(jamonWriter, service, nameserviceInfo);
      }
    };
  }
  // Same output as renderNoFlush, followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, DbService service, NameserviceInfo nameserviceInfo)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, nameserviceInfo);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, NameserviceInfo nameserviceInfo)
    throws java.io.IOException
  {
    // The arguments must be stored before constructImpl, because the implementation is built
    // around this ImplData.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setNameserviceInfo(nameserviceInfo);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // Lets an enclosing template render this dialog as its child content, without flushing.
  public ParentRenderer makeParentRenderer(final DbService service, final NameserviceInfo nameserviceInfo)
  {
    return new ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        NameserviceEditDialog.this.renderNoFlush(jamonWriter, service, nameserviceInfo);
      }
    };
  }
}
