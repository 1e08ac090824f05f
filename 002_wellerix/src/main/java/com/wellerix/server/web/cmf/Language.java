/*
 * Renders the language settings page through Jamon, using the same proxy pattern as the other
 * pages. The selected locale and two message flags are stored in an ImplData holder. The
 * TemplateManager then builds an implementation that reads them and writes the HTML. render
 * flushes after renderNoFlush, and makeRenderer defers that work to renderTo. makeParentRenderer
 * lets the SettingsBase layout render this page as a child through a renderChild that takes only
 * the writer.
 */
package com.wellerix.server.web.cmf;

/**
 * The three required arguments must always be given. localeOption and renderMessage are template
 * methods with their own required arguments, used by the implementation when it writes the locale
 * choices and the status messages.
 */
@org.jamon.annotations.Template(
  signature="35CBAD8A5E21C390BC8B4088954392A5",
  inheritanceDepth = 3,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "selectedLocale", type = "String"),
    @org.jamon.annotations.Argument(name = "showErrorMessage", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showSuccessMessage", type = "boolean") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") },
  methods = {
    @org.jamon.annotations.Method(name = "localeOption", requiredArguments = {
                    @org.jamon.annotations.Argument(name = "selectedLocale", type = "String"),
                    @org.jamon.annotations.Argument(name = "locale", type = "SupportedLocale") }),
    @org.jamon.annotations.Method(name = "renderMessage", requiredArguments = {
                    @org.jamon.annotations.Argument(name = "showMessage", type = "boolean"),
                    @org.jamon.annotations.Argument(name = "message", type = "String"),
                    @org.jamon.annotations.Argument(name = "validationBlockClass", type = "String") }),
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title") })
public class Language
  extends com.wellerix.server.web.cmf.SettingsBase
{
  // Uses the supplied TemplateManager when renderNoFlush constructs the implementation.
  public Language(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass identify itself by its own template path.
  protected Language(java.lang.String p_path)
  {
    super(p_path);
  }

  // Passes this template's own path, which names the implementation to build.
  public Language()
  {
    super("/com/wellerix/server/web/cmf/Language");
  }

  // Holds the three page arguments between renderNoFlush and the implementation's constructor. The
  // optional arguments are kept by the inherited SettingsBase holder.
  static public class ImplData
    extends com.wellerix.server.web.cmf.SettingsBase.ImplData
  {

    public void setSelectedLocale(String p_selectedLocale)
    {
      m_selectedLocale = p_selectedLocale;
    }
    private String m_selectedLocale;
    public String getSelectedLocale()
    {
      return m_selectedLocale;
    }


    public void setShowErrorMessage(boolean p_showErrorMessage)
    {
      m_showErrorMessage = p_showErrorMessage;
    }
    private boolean m_showErrorMessage;
    public boolean getShowErrorMessage()
    {
      return m_showErrorMessage;
    }


    public void setShowSuccessMessage(boolean p_showSuccessMessage)
    {
      m_showSuccessMessage = p_showSuccessMessage;
    }
    private boolean m_showSuccessMessage;
    public boolean getShowSuccessMessage()
    {
      return m_showSuccessMessage;
    }


  }
  static public interface Intf
    extends com.wellerix.server.web.cmf.SettingsBase.Intf
  {

    abstract public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Supplies the Language holder type that the cast in getImplData depends on.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.Language.ImplData();
  }

  @Override
  public com.wellerix.server.web.cmf.Language.ImplData getImplData()
  {
    return (com.wellerix.server.web.cmf.Language.ImplData) super.getImplData();
  }

  // The implementation class reached by reflection needs a public constructor taking
  // (TemplateManager, Language.ImplData). Checked reflection errors are wrapped in a
  // RuntimeException, while runtime ones are rethrown unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.Language.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new com.wellerix.server.web.cmf.LanguageImpl(getTemplateManager(), getImplData());
  }


  // Captures the three values so that rendering, including the flush in render, happens only when
  // renderTo is called.
  public org.jamon.Renderer makeRenderer(final String selectedLocale, final boolean showErrorMessage, final boolean showSuccessMessage)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, selectedLocale, showErrorMessage, showSuccessMessage);
      }

    };
  }

  public void render(java.io.Writer jamonWriter, String selectedLocale, boolean showErrorMessage, boolean showSuccessMessage)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, selectedLocale, showErrorMessage, showSuccessMessage);
    // renderNoFlush leaves the writer unflushed for nested use; only this entry point flushes.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, String selectedLocale, boolean showErrorMessage, boolean showSuccessMessage)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.Language.ImplData implData = getImplData();
    // The holder must be filled before constructImpl, because the implementation is built from it
    // at that moment.
    implData.setSelectedLocale(selectedLocale);
    implData.setShowErrorMessage(showErrorMessage);
    implData.setShowSuccessMessage(showSuccessMessage);
    com.wellerix.server.web.cmf.Language.Intf instance = (com.wellerix.server.web.cmf.Language.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering completed without an IOException.
    reset();
  }
  // SettingsBase.ParentRenderer supplies only the writer, so all three page values are captured
  // here.
  public com.wellerix.server.web.cmf.SettingsBase.ParentRenderer makeParentRenderer(final String selectedLocale, final boolean showErrorMessage, final boolean showSuccessMessage)
  {
    return new com.wellerix.server.web.cmf.SettingsBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Language.this.renderNoFlush(jamonWriter, selectedLocale, showErrorMessage, showSuccessMessage);
      }

    };
  }


}
