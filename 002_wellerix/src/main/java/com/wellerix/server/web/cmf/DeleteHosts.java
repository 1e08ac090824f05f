/*
 * Jamon proxy for the delete hosts dialog, which takes the hosts split in two lists. The lists are
 * the only required arguments and reach the implementation by one path: render, makeRenderer or
 * makeParentRenderer calls renderNoFlush, which stores them on the shared ImplData, has the
 * TemplateManager build the implementation over it, and renders.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import java.util.List;

import java.io.IOException;
import java.io.Writer;

/**
 * Jamon proxy for the dialog that confirms deleting hosts: the hosts that can be deleted, and
 * those that cannot because roles still run on them.
 */
@org.jamon.annotations.Template(
  signature = "0F41F17F48B87171B50B15F7ACB04992",
  inheritanceDepth = 1,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "deletableHosts", type = "List<DbHost>"),
    @org.jamon.annotations.Argument(name = "undeletableHosts", type = "List<DbHost>") },
  optionalArguments = {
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
    @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean") })
public class DeleteHosts
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // Renders through the given manager, which decides how the implementation class is found and
  // built.
  public DeleteHosts(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Takes a template path other than this one, so that a template extending this dialog can name
  // its own path.
  protected DeleteHosts(String p_path)
  {
    super(p_path);
  }

  public DeleteHosts()
  {
    super("/com/wellerix/server/web/cmf/DeleteHosts");
  }

  // Carries the two lists to the implementation by reference; neither has a flag, as both are
  // required.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    /**
     * Stores the caller's list itself; it is not copied.
     */
    public void setDeletableHosts(List<DbHost> deletableHosts)
    {
      m_deletableHosts = deletableHosts;
    }
    public List<DbHost> getDeletableHosts()
    {
      return m_deletableHosts;
    }
    private List<DbHost> m_deletableHosts;

    public void setUndeletableHosts(List<DbHost> undeletableHosts)
    {
      m_undeletableHosts = undeletableHosts;
    }
    public List<DbHost> getUndeletableHosts()
    {
      return m_undeletableHosts;
    }
    private List<DbHost> m_undeletableHosts;

  }

  // The base proxy calls this to create its holder; returning this subclass is what lets
  // getImplData cast it.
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

  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions, including any thrown by the constructor, pass through as they are.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures, such as a missing (TemplateManager, ImplData) constructor,
      // are wrapped so callers need not declare them.
      throw new RuntimeException(e);
    }
  }

  // Builds the default implementation directly, with no reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DeleteHostsImpl(getTemplateManager(), getImplData());
  }

  // Captures both lists now and renders only when renderTo is called, with a flush at the end.
  public org.jamon.Renderer makeRenderer(final List<DbHost> deletableHosts, final List<DbHost> undeletableHosts)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        DeleteHosts.this.render(jamonWriter, deletableHosts, undeletableHosts);
      }
    };
  }

  public void render(Writer jamonWriter, final List<DbHost> deletableHosts, final List<DbHost> undeletableHosts)
    throws IOException
  {
    renderNoFlush(jamonWriter, deletableHosts, undeletableHosts);
    // Flushes only here, so renderNoFlush can write into a larger page without forcing output.
    jamonWriter.flush();
  }

  // The arguments go onto the shared ImplData before the impl is built; reset() then clears them.
  public void renderNoFlush(Writer jamonWriter, final List<DbHost> deletableHosts, final List<DbHost> undeletableHosts)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setDeletableHosts(deletableHosts);
    implData.setUndeletableHosts(undeletableHosts);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets this template render inside its parent's frame.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final List<DbHost> deletableHosts, final List<DbHost> undeletableHosts)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        DeleteHosts.this.renderNoFlush(jamonWriter, deletableHosts, undeletableHosts);
      }
    };
  }

  // The contract the implementation meets: render from the lists already on its ImplData.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
