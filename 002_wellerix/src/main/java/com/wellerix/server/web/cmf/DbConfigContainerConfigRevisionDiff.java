/*
 * Renders a modal dialog that shows one configuration revision and its value changes, built on the
 * shared modal base. Callers pass the revision, its container and the diff through render,
 * renderNoFlush or one of the two renderer factories. The arguments are parked in an ImplData, the
 * TemplateManager builds a DbConfigContainerConfigRevisionDiffImpl around that ImplData, and the
 * impl writes the markup. Optional dialog settings such as id and dialogClass can be set on the
 * ImplData before rendering, and the impl fills in those left unset.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfigContainer;

/**
 * Declares the template's contract to Jamon: three required arguments, the optional dialog
 * settings taken from the modal base, and the overridable units such as title, footer and end.
 */
@org.jamon.annotations.Template(
    signature="CF2D45AB41B0765E7309BD9AC7FCB026",
    inheritanceDepth=1,
    requiredArguments={
        @org.jamon.annotations.Argument(name="revInfo", type="ConfigRevisionInfo"),
        @org.jamon.annotations.Argument(name="dbConfigContainer", type="DbConfigContainer"),
        @org.jamon.annotations.Argument(name="configInfo", type="DiffConfigInfo")},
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
        @org.jamon.annotations.Method(name="cancelButton", requiredArguments={}),
        @org.jamon.annotations.Method(name="footer", requiredArguments={}),
        @org.jamon.annotations.Method(name="dismissButton", requiredArguments={
        @org.jamon.annotations.Argument(name="label", type="String"),
        @org.jamon.annotations.Argument(name="clazz", type="String")}),
        @org.jamon.annotations.Method(
            name="closeButton",
            requiredArguments={},
            optionalArguments={
            @org.jamon.annotations.Argument(name="clazz", type="String")}),
        @org.jamon.annotations.Method(name="subtitle", requiredArguments={}),
        @org.jamon.annotations.Method(name="end", requiredArguments={}),
        @org.jamon.annotations.Method(name="title", requiredArguments={})})
public class DbConfigContainerConfigRevisionDiff extends com.wellerix.server.web.common.ModalDialogBase
{
  public DbConfigContainerConfigRevisionDiff(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Path-based constructor for subclasses that name their own template path.
  protected DbConfigContainerConfigRevisionDiff(String p_path)
  {
    super(p_path);
  }

  // Uses this template's own path when no TemplateManager is given.
  public DbConfigContainerConfigRevisionDiff()
  {
    super("/com/wellerix/server/web/cmf/DbConfigContainerConfigRevisionDiff");
  }


  // Per-render argument holder that adds the three required values to the base dialog settings;
  // the impl constructor reads everything from it.
  public static class ImplData extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    private ConfigRevisionInfo m_revInfo;
    public void setRevInfo(ConfigRevisionInfo p_revInfo)
    {
      m_revInfo = p_revInfo;
    }
    public ConfigRevisionInfo getRevInfo()
    {
      return m_revInfo;
    }

    private DbConfigContainer m_dbConfigContainer;
    public void setDbConfigContainer(DbConfigContainer p_dbConfigContainer)
    {
      m_dbConfigContainer = p_dbConfigContainer;
    }
    public DbConfigContainer getDbConfigContainer()
    {
      return m_dbConfigContainer;
    }

    private DiffConfigInfo m_configInfo;
    public void setConfigInfo(DiffConfigInfo p_configInfo)
    {
      m_configInfo = p_configInfo;
    }
    public DiffConfigInfo getConfigInfo()
    {
      return m_configInfo;
    }

  }

  public interface Intf extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException
    ;

  }

  // Supplies this subclass so getImplData can expose the setters for the three arguments.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // The cast holds because makeImplData creates only this ImplData type.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective path: the impl class must have a public (TemplateManager, ImplData) constructor.
  // Unchecked exceptions pass through as thrown, while checked reflection failures, such as a
  // missing constructor or one that throws, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object [] { getTemplateManager(), getImplData()});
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

  // Direct path that builds the default impl without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DbConfigContainerConfigRevisionDiffImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now and renders only when renderTo is called, going through render so
  // the output is flushed.
  public org.jamon.Renderer makeRenderer(final ConfigRevisionInfo revInfo, final DbConfigContainer dbConfigContainer, final DiffConfigInfo configInfo)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DbConfigContainerConfigRevisionDiff.this.render(jamonWriter, revInfo, dbConfigContainer, configInfo);
      }
    };
  }

  // Same as renderNoFlush followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, final ConfigRevisionInfo revInfo, final DbConfigContainer dbConfigContainer, final DiffConfigInfo configInfo)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, revInfo, dbConfigContainer, configInfo);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, final ConfigRevisionInfo revInfo, final DbConfigContainer dbConfigContainer, final DiffConfigInfo configInfo)
    throws java.io.IOException
  {
    // The arguments go into the shared ImplData before construction because the impl constructor
    // copies them into its final fields.
    ImplData implData = getImplData();
    implData.setRevInfo(revInfo);
    implData.setDbConfigContainer(dbConfigContainer);
    implData.setConfigInfo(configInfo);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
    // Runs only after the impl has finished writing, so the values set above have already been
    // read.
    reset();
  }

  // Variant for use as a parent layout: renderChild writes without flushing and leaves the flush
  // to the enclosing render.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final ConfigRevisionInfo revInfo, final DbConfigContainer dbConfigContainer, final DiffConfigInfo configInfo)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DbConfigContainerConfigRevisionDiff.this.renderNoFlush(jamonWriter, revInfo, dbConfigContainer, configInfo);
      }
    };
  }
}
