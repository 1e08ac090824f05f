/*
 * Jamon proxy that carries the host template dialog's arguments to its implementation. Optional
 * arguments go through the chained setters into one ImplData, which also records which of them
 * were set. The three required arguments come in only through render, renderNoFlush, makeRenderer
 * or makeParentRenderer. renderNoFlush puts them on that same ImplData, asks the TemplateManager
 * to build the implementation over it, and renders. So the optional setters have to be called
 * before the render call that should use them.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import java.util.Set;

import java.io.IOException;
import java.io.Writer;

/**
 * Jamon proxy for the dialog that creates a host template, or edits one, from role groups of a
 * cluster. supportedItems is a JSON map of service type to the role types the cluster supports.
 */
@org.jamon.annotations.Template(
  signature = "825A7551569344224AE6F1A9F53AEFAE",
  inheritanceDepth = 1,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "supportedItems", type = "String"),
    @org.jamon.annotations.Argument(name = "clusterId", type = "long"),
    @org.jamon.annotations.Argument(name = "clusterName", type = "String") },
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
    @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean"),
    @org.jamon.annotations.Argument(name = "action", type = "String"),
    @org.jamon.annotations.Argument(name = "existingGroups", type = "Set<DbRoleConfigGroup>"),
    @org.jamon.annotations.Argument(name = "title", type = "String"),
    @org.jamon.annotations.Argument(name = "targetUrl", type = "String"),
    @org.jamon.annotations.Argument(name = "templateName", type = "String") })
public class CreateHostTemplatePopup
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // Renders through the given manager, which decides how the implementation class is found and
  // built.
  public CreateHostTemplatePopup(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Takes a template path other than this one, so that a template extending this dialog can name
  // its own path.
  protected CreateHostTemplatePopup(String p_path)
  {
    super(p_path);
  }

  // Uses this template's own path with the default manager chosen by the base proxy.
  public CreateHostTemplatePopup()
  {
    super("/com/wellerix/server/web/cmf/CreateHostTemplatePopup");
  }

  // Holds the arguments of one render and is passed by reference to the implementation. Required
  // arguments have plain setters; each optional one also has a flag telling whether a caller set
  // it.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    public void setSupportedItems(String supportedItems)
    {
      m_supportedItems = supportedItems;
    }
    public String getSupportedItems()
    {
      return m_supportedItems;
    }
    private String m_supportedItems;

    /**
     * A primitive long, so a value that was never set reads as 0 and not as null.
     */
    public void setClusterId(long clusterId)
    {
      m_clusterId = clusterId;
    }
    public long getClusterId()
    {
      return m_clusterId;
    }
    private long m_clusterId;

    public void setClusterName(String clusterName)
    {
      m_clusterName = clusterName;
    }
    public String getClusterName()
    {
      return m_clusterName;
    }
    private String m_clusterName;

    public void setAction(String action)
    {
      m_action = action;
      // Set even when the action is null, so the implementation can tell a caller's explicit null
      // from the default.
      m_action__IsNotDefault = true;
    }
    public String getAction()
    {
      return m_action;
    }
    private String m_action;
    public boolean getAction__IsNotDefault()
    {
      return m_action__IsNotDefault;
    }
    private boolean m_action__IsNotDefault;

    /**
     * Stores the caller's set itself, so changes to that set before rendering show up in the
     * dialog.
     */
    public void setExistingGroups(Set<DbRoleConfigGroup> existingGroups)
    {
      m_existingGroups = existingGroups;
      m_existingGroups__IsNotDefault = true;
    }
    public Set<DbRoleConfigGroup> getExistingGroups()
    {
      return m_existingGroups;
    }
    private Set<DbRoleConfigGroup> m_existingGroups;
    public boolean getExistingGroups__IsNotDefault()
    {
      return m_existingGroups__IsNotDefault;
    }
    private boolean m_existingGroups__IsNotDefault;

    public void setTitle(String title)
    {
      m_title = title;
      m_title__IsNotDefault = true;
    }
    public String getTitle()
    {
      return m_title;
    }
    private String m_title;
    public boolean getTitle__IsNotDefault()
    {
      return m_title__IsNotDefault;
    }
    private boolean m_title__IsNotDefault;

    public void setTargetUrl(String targetUrl)
    {
      m_targetUrl = targetUrl;
      m_targetUrl__IsNotDefault = true;
    }
    public String getTargetUrl()
    {
      return m_targetUrl;
    }
    private String m_targetUrl;
    public boolean getTargetUrl__IsNotDefault()
    {
      return m_targetUrl__IsNotDefault;
    }
    private boolean m_targetUrl__IsNotDefault;

    public void setTemplateName(String templateName)
    {
      m_templateName = templateName;
      m_templateName__IsNotDefault = true;
    }
    public String getTemplateName()
    {
      return m_templateName;
    }
    private String m_templateName;
    public boolean getTemplateName__IsNotDefault()
    {
      return m_templateName__IsNotDefault;
    }
    private boolean m_templateName__IsNotDefault;

  }

  // The base proxy calls this to create its holder; returning this subclass is what lets
  // getImplData cast it.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // The cast holds because makeImplData creates this ImplData type.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Returns this proxy so optional arguments can be chained, as in setTitle(t).setAction(a), ahead
  // of the render call.
  public final CreateHostTemplatePopup setAction(String p_action)
  {
    getImplData().setAction(p_action);
    return this;
  }

  public final CreateHostTemplatePopup setExistingGroups(Set<DbRoleConfigGroup> p_existingGroups)
  {
    getImplData().setExistingGroups(p_existingGroups);
    return this;
  }

  public final CreateHostTemplatePopup setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }

  public final CreateHostTemplatePopup setTargetUrl(String p_targetUrl)
  {
    getImplData().setTargetUrl(p_targetUrl);
    return this;
  }

  public final CreateHostTemplatePopup setTemplateName(String p_templateName)
  {
    getImplData().setTemplateName(p_templateName);
    return this;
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
    return new CreateHostTemplatePopupImpl(getTemplateManager(), getImplData());
  }

  // Captures the required arguments now and renders only when renderTo is called; because that
  // goes through render, the writer is flushed.
  public org.jamon.Renderer makeRenderer(final String supportedItems, final long clusterId, final String clusterName)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        CreateHostTemplatePopup.this.render(jamonWriter, supportedItems, clusterId, clusterName);
      }
    };
  }

  public void render(Writer jamonWriter, final String supportedItems, final long clusterId, final String clusterName)
    throws IOException
  {
    renderNoFlush(jamonWriter, supportedItems, clusterId, clusterName);
    // Flushes only here, so renderNoFlush can write into a larger page without forcing output.
    jamonWriter.flush();
  }

  // The arguments go onto the shared ImplData before the impl is built; reset() then clears them.
  public void renderNoFlush(Writer jamonWriter, final String supportedItems, final long clusterId, final String clusterName)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setSupportedItems(supportedItems);
    implData.setClusterId(clusterId);
    implData.setClusterName(clusterName);
    // The manager picks the implementation class and may call back into either constructImpl.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets this template render inside its parent's frame.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final String supportedItems, final long clusterId, final String clusterName)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        CreateHostTemplatePopup.this.renderNoFlush(jamonWriter, supportedItems, clusterId, clusterName);
      }
    };
  }

  // The contract the implementation meets: render with all arguments already on its ImplData.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
}
