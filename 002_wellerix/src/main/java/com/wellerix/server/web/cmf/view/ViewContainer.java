/*
 * Jamon proxy for the view-container template: callers set optional flags through chained setters,
 * then call render or renderNoFlush with the required id and view. Every argument is held in one
 * ImplData object that the proxy owns. At render time the required arguments are stored in it and
 * the template manager builds a ViewContainerImpl from it, which writes the output. A setter only
 * takes effect if it is called before the render call, because rendering ends with reset().
 */
package com.wellerix.server.web.cmf.view;

import java.util.Map;

@org.jamon.annotations.Template(
  signature = "2425AB0660942321AD03D2E06EB6AD64",
  requiredArguments = 
  {
    @org.jamon.annotations.Argument(name = "id", type = "String"),
    @org.jamon.annotations.Argument(name = "view", type = "View")
  },
  optionalArguments = 
  {
    @org.jamon.annotations.Argument(name = "enableLoadAll", type = "boolean"),
    @org.jamon.annotations.Argument(name = "context", type = "Map<String,String>"),
    @org.jamon.annotations.Argument(name = "showDescription", type = "boolean"),
    @org.jamon.annotations.Argument(name = "enableEditing", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showFilteredStreams", type = "boolean"),
    @org.jamon.annotations.Argument(name = "enableResetContent", type = "boolean"),
    @org.jamon.annotations.Argument(name = "enableEnlarging", type = "boolean"),
    @org.jamon.annotations.Argument(name = "enableGridLayout", type = "boolean"),
    @org.jamon.annotations.Argument(name = "enableRemoving", type = "boolean"),
    @org.jamon.annotations.Argument(name = "enableTriggers", type = "boolean"),
    @org.jamon.annotations.Argument(name = "toggleFilteredStreamsButton", type = "String"),
    @org.jamon.annotations.Argument(name = "enableExporting", type = "boolean")
  })
public class ViewContainer
  extends org.jamon.AbstractTemplateProxy
{
  // Argument holder shared between this proxy and ViewContainerImpl; each optional argument pairs
  // its value with an __IsNotDefault flag that records whether a caller supplied it.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * id and view are required, so they carry no flag and are set by renderNoFlush rather than by
     * a chained setter.
     */
    public void setId(String id) { m_id = id; }
    public String getId() { return m_id; }
    private String m_id;
    public void setView(View view) { m_view = view; }
    public View getView() { return m_view; }
    private View m_view;
    /**
     * Every optional setter follows this pattern: store the value and raise the flag, so an
     * explicit false still counts as supplied and is not replaced by the template default.
     */
    public void setEnableLoadAll(boolean enableLoadAll)
    {
      m_enableLoadAll = enableLoadAll;
      m_enableLoadAll__IsNotDefault = true;
    }
    public boolean getEnableLoadAll() { return m_enableLoadAll; }
    /**
     * Read by ViewContainerImpl.__jamon_setOptionalArguments to decide whether to apply the
     * default; for example, if setEnableLoadAll was never called this is false and the default
     * false is filled in.
     */
    public boolean getEnableLoadAll__IsNotDefault() { return m_enableLoadAll__IsNotDefault; }
    private boolean m_enableLoadAll;
    private boolean m_enableLoadAll__IsNotDefault;
    /**
     * The map reference is stored as given; a null here and the unset default both leave context
     * out of the rendered options.
     */
    public void setContext(Map<String,String> context)
    {
      m_context = context;
      m_context__IsNotDefault = true;
    }
    public Map<String,String> getContext() { return m_context; }
    public boolean getContext__IsNotDefault() { return m_context__IsNotDefault; }
    private Map<String,String> m_context;
    private boolean m_context__IsNotDefault;
    public void setShowDescription(boolean showDescription)
    {
      m_showDescription = showDescription;
      m_showDescription__IsNotDefault = true;
    }
    public boolean getShowDescription() { return m_showDescription; }
    public boolean getShowDescription__IsNotDefault() { return m_showDescription__IsNotDefault; }
    private boolean m_showDescription;
    private boolean m_showDescription__IsNotDefault;
    public void setEnableEditing(boolean enableEditing)
    {
      m_enableEditing = enableEditing;
      m_enableEditing__IsNotDefault = true;
    }
    public boolean getEnableEditing() { return m_enableEditing; }
    public boolean getEnableEditing__IsNotDefault() { return m_enableEditing__IsNotDefault; }
    private boolean m_enableEditing;
    private boolean m_enableEditing__IsNotDefault;
    public void setShowFilteredStreams(boolean showFilteredStreams)
    {
      m_showFilteredStreams = showFilteredStreams;
      m_showFilteredStreams__IsNotDefault = true;
    }
    public boolean getShowFilteredStreams() { return m_showFilteredStreams; }
    public boolean getShowFilteredStreams__IsNotDefault() { return m_showFilteredStreams__IsNotDefault; }
    private boolean m_showFilteredStreams;
    private boolean m_showFilteredStreams__IsNotDefault;
    public void setEnableResetContent(boolean enableResetContent)
    {
      m_enableResetContent = enableResetContent;
      m_enableResetContent__IsNotDefault = true;
    }
    public boolean getEnableResetContent() { return m_enableResetContent; }
    public boolean getEnableResetContent__IsNotDefault() { return m_enableResetContent__IsNotDefault; }
    private boolean m_enableResetContent;
    private boolean m_enableResetContent__IsNotDefault;
    public void setEnableEnlarging(boolean enableEnlarging)
    {
      m_enableEnlarging = enableEnlarging;
      m_enableEnlarging__IsNotDefault = true;
    }
    public boolean getEnableEnlarging() { return m_enableEnlarging; }
    public boolean getEnableEnlarging__IsNotDefault() { return m_enableEnlarging__IsNotDefault; }
    private boolean m_enableEnlarging;
    private boolean m_enableEnlarging__IsNotDefault;
    public void setEnableGridLayout(boolean enableGridLayout)
    {
      m_enableGridLayout = enableGridLayout;
      m_enableGridLayout__IsNotDefault = true;
    }
    public boolean getEnableGridLayout() { return m_enableGridLayout; }
    public boolean getEnableGridLayout__IsNotDefault() { return m_enableGridLayout__IsNotDefault; }
    private boolean m_enableGridLayout;
    private boolean m_enableGridLayout__IsNotDefault;
    public void setEnableRemoving(boolean enableRemoving)
    {
      m_enableRemoving = enableRemoving;
      m_enableRemoving__IsNotDefault = true;
    }
    public boolean getEnableRemoving() { return m_enableRemoving; }
    public boolean getEnableRemoving__IsNotDefault() { return m_enableRemoving__IsNotDefault; }
    private boolean m_enableRemoving;
    private boolean m_enableRemoving__IsNotDefault;
    public void setEnableTriggers(boolean enableTriggers)
    {
      m_enableTriggers = enableTriggers;
      m_enableTriggers__IsNotDefault = true;
    }
    public boolean getEnableTriggers() { return m_enableTriggers; }
    public boolean getEnableTriggers__IsNotDefault() { return m_enableTriggers__IsNotDefault; }
    private boolean m_enableTriggers;
    private boolean m_enableTriggers__IsNotDefault;
    /**
     * Unlike the boolean flags this is a String, and it is emitted inside a quoted script string
     * rather than as a bare literal.
     */
    public void setToggleFilteredStreamsButton(String toggleFilteredStreamsButton)
    {
      m_toggleFilteredStreamsButton = toggleFilteredStreamsButton;
      m_toggleFilteredStreamsButton__IsNotDefault = true;
    }
    public String getToggleFilteredStreamsButton() { return m_toggleFilteredStreamsButton; }
    public boolean getToggleFilteredStreamsButton__IsNotDefault() { return m_toggleFilteredStreamsButton__IsNotDefault; }
    private String m_toggleFilteredStreamsButton;
    private boolean m_toggleFilteredStreamsButton__IsNotDefault;
    public void setEnableExporting(boolean enableExporting)
    {
      m_enableExporting = enableExporting;
      m_enableExporting__IsNotDefault = true;
    }
    public boolean getEnableExporting() { return m_enableExporting; }
    public boolean getEnableExporting__IsNotDefault() { return m_enableExporting__IsNotDefault; }
    private boolean m_enableExporting;
    private boolean m_enableExporting__IsNotDefault;
  }
  // Contract the implementation class fulfils; renderNoFlush casts the constructed implementation
  // to it and calls this to write the output.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Called by the base proxy to create its argument holder, so the holder is always this subclass
  // of ImplData.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Narrows the base holder to this template's ImplData; the cast holds because makeImplData is
  // the only factory.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Each chained setter writes straight into the shared ImplData and returns this, so calls like
  // setEnableEditing(true).setEnableRemoving(true) can precede render.
  public final ViewContainer setEnableLoadAll(boolean p_enableLoadAll)
  {
    getImplData().setEnableLoadAll(p_enableLoadAll);
    return this;
  }

  public final ViewContainer setContext(Map<String,String> p_context)
  {
    getImplData().setContext(p_context);
    return this;
  }

  public final ViewContainer setShowDescription(boolean p_showDescription)
  {
    getImplData().setShowDescription(p_showDescription);
    return this;
  }

  public final ViewContainer setEnableEditing(boolean p_enableEditing)
  {
    getImplData().setEnableEditing(p_enableEditing);
    return this;
  }

  public final ViewContainer setShowFilteredStreams(boolean p_showFilteredStreams)
  {
    getImplData().setShowFilteredStreams(p_showFilteredStreams);
    return this;
  }

  public final ViewContainer setEnableResetContent(boolean p_enableResetContent)
  {
    getImplData().setEnableResetContent(p_enableResetContent);
    return this;
  }

  public final ViewContainer setEnableEnlarging(boolean p_enableEnlarging)
  {
    getImplData().setEnableEnlarging(p_enableEnlarging);
    return this;
  }

  public final ViewContainer setEnableGridLayout(boolean p_enableGridLayout)
  {
    getImplData().setEnableGridLayout(p_enableGridLayout);
    return this;
  }

  public final ViewContainer setEnableRemoving(boolean p_enableRemoving)
  {
    getImplData().setEnableRemoving(p_enableRemoving);
    return this;
  }

  public final ViewContainer setEnableTriggers(boolean p_enableTriggers)
  {
    getImplData().setEnableTriggers(p_enableTriggers);
    return this;
  }

  public final ViewContainer setToggleFilteredStreamsButton(String p_toggleFilteredStreamsButton)
  {
    getImplData().setToggleFilteredStreamsButton(p_toggleFilteredStreamsButton);
    return this;
  }

  public final ViewContainer setEnableExporting(boolean p_enableExporting)
  {
    getImplData().setEnableExporting(p_enableExporting);
    return this;
  }

  // Binds the proxy to a specific template manager, which later builds the implementation in
  // renderNoFlush.
  public ViewContainer(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  // Builds an implementation of a given class by reflection, which requires that class to have a
  // public (TemplateManager, ImplData) constructor.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // A RuntimeException from the lookup or the constructor is rethrown unchanged; checked
      // reflection exceptions, such as a missing constructor, are wrapped in a RuntimeException.
      return p_class
        .getConstructor(new Class[] {org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // Direct path that builds the standard implementation without reflection, passing the same
  // manager and holder.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ViewContainerImpl(getTemplateManager(), getImplData());
  }

  // Lets a subclass bind the proxy to a different template path.
  protected ViewContainer(String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's own path.
  public ViewContainer()
  {
    super("/com/wellerix/server/web/cmf/view/ViewContainer");
  }

  // Captures id and view now and defers output until renderTo is called, which then goes through
  // render and so also flushes.
  public org.jamon.Renderer makeRenderer(final String id, final View view)
  {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ViewContainer.this.render(jamonWriter, id, view
        );
      }
    };
  }

  // Same as renderNoFlush, but flushes the writer afterwards, so buffered output is pushed even
  // when the caller does not flush.
  public void render(final java.io.Writer jamonWriter, final String id, final View view)
    throws java.io.IOException 
  {
    renderNoFlush(jamonWriter, id, view
      );
    jamonWriter.flush();
  }

  // Stores the required arguments, has the template manager build the implementation from the
  // shared holder, writes the output, then resets the proxy.
  public void renderNoFlush(final java.io.Writer jamonWriter, final String id, final View view)
    throws java.io.IOException 
  {
    ImplData implData = getImplData();
    // The required arguments must be in the holder before the implementation is constructed,
    // because its constructor copies every argument into final fields.
    implData.setId(id);
    implData.setView(view);
    // The manager decides which implementation to build, through one of the constructImpl methods;
    // the result must implement Intf for this cast to succeed.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after the write, so optional settings made before this call apply to this render only.
    reset();
  }

}
