/*
 * Template proxy for the actionables modal body: the caller supplies the required groupBy string,
 * which is stored in ImplData and read by ActionablesImpl. Rendering runs in this order: store
 * groupBy, construct the implementation through the template manager, write, then reset; render
 * adds a flush at the end. The two renderer factories capture groupBy for deferred rendering and
 * differ only in whether the output is flushed.
 */
package com.wellerix.server.web.cmf.actionables;

/**
 * Modal body template for the actionables dialog.
 */
@org.jamon.annotations.Template(
    signature = "7EFA0D177B7C314A670B9E52834F2F65",
    requiredArguments =
    {
        @org.jamon.annotations.Argument(name = "groupBy", type = "String")
    },
    optionalArguments =
    {
        @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
        @org.jamon.annotations.Argument(name = "id", type = "String"),
        @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
        @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "dialogClass", type = "String")
    },
    inheritanceDepth = 1,
    methods = {
        @org.jamon.annotations.Method(
            name = "footer",
            requiredArguments =
            {
            }
        ),
        @org.jamon.annotations.Method(
            name = "title",
            requiredArguments =
            {
            }
        ),
        @org.jamon.annotations.Method(
            name = "cancelButton",
            requiredArguments =
            {
            }
        ),
        @org.jamon.annotations.Method(
            name = "closeButton",
            optionalArguments =
            {
                @org.jamon.annotations.Argument(name = "clazz", type = "String")
            }
        ),
        @org.jamon.annotations.Method(
            name = "end",
            requiredArguments =
            {
            }
        ),
        @org.jamon.annotations.Method(
            name = "dismissButton",
            requiredArguments =
            {
                @org.jamon.annotations.Argument(name = "label", type = "String"),
                @org.jamon.annotations.Argument(name = "clazz", type = "String")
            }
        )
    }
)
public class Actionables
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public Actionables(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Actionables(String p_path)
  {
    super(p_path);
  }

  // The no-argument form binds the proxy to this template's own path; the controller creates one
  // this way for each request.
  public Actionables()
  {
    super("/com/wellerix/server/web/cmf/actionables/Actionables");
  }

  // Carries the groupBy argument on top of the dialog base's optional arguments. It must be set
  // before the implementation is built, because ActionablesImpl copies it in its constructor.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    public void setGroupBy(String groupBy)
    {
      m_groupBy = groupBy;
    }
    private String m_groupBy;
    public String getGroupBy()
    {
      return m_groupBy;
    }
  }

  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    // The cast holds because makeImplData supplies this subclass.
    return (ImplData) super.getImplData();
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up the constructor taking (TemplateManager, ImplData) by reflection; a class without
      // one fails with NoSuchMethodException, which is wrapped below.
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } ).newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures are wrapped here. An exception thrown inside the
      // implementation's constructor arrives inside an InvocationTargetException, so even a
      // runtime exception from there ends up wrapped.
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ActionablesImpl(getTemplateManager(), getImplData());
  }
  // Captures groupBy so the page can be rendered later; each renderTo call renders and then
  // flushes.
  public org.jamon.Renderer makeRenderer(final String groupBy)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        Actionables.this.render(jamonWriter, groupBy);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, String groupBy)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, groupBy);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, String groupBy)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must come before constructImpl, because the implementation reads groupBy only when it is
    // constructed.
    implData.setGroupBy(groupBy);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Unlike makeRenderer, this renders through renderNoFlush, so the enclosing template decides
  // when to flush.
  public ParentRenderer makeParentRenderer(final String groupBy)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        Actionables.this.renderNoFlush(jamonWriter, groupBy);
      }
    };
  }

  public static interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
