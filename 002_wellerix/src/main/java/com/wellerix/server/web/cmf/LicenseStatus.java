/*
 * Proxy for a settings-page template that shows license status. It takes eight required values:
 * the license, its state, two trial-button flags, a duration, a product URL, a cluster usage
 * collection and the days left in a trial. Each render call stores all eight in the ImplData
 * holder, has the template manager build the implementation from that holder, writes to the writer
 * and then resets. makeRenderer and makeParentRenderer capture the same eight values so rendering
 * can happen later or inside a SettingsBase parent layout. None of these methods sets the optional
 * loggedIn and selectedAppTab arguments named in the annotation.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.License;

@org.jamon.annotations.Template(
    signature="2AC197041158B4503694B3564CAE3947",
    inheritanceDepth=3,
    requiredArguments={
        @org.jamon.annotations.Argument(name = "license", type = "License"),
        @org.jamon.annotations.Argument(name = "state", type = "State"),
        @org.jamon.annotations.Argument(name = "showbeginTrialButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "showEndTrialButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "durationDays", type = "int"),
        @org.jamon.annotations.Argument(name = "productUrl", type = "String"),
        @org.jamon.annotations.Argument(name = "cuc", type = "ClusterUsageCollection"),
        @org.jamon.annotations.Argument(name = "trialDaysLeft", type = "int")},
    optionalArguments={
        @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
        @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
    methods={
        @org.jamon.annotations.Method(name = "title"),
        @org.jamon.annotations.Method(name = "bodyclass")})
public class LicenseStatus
  extends SettingsBase
{


  public LicenseStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets subclasses bind the proxy to their own template path.
  protected LicenseStatus(String p_path)
  {
    super(p_path);
  }

  public LicenseStatus()
  {
    // Binds the proxy to this template's fixed path.
    super("/com/wellerix/server/web/cmf/LicenseStatus");
  }

  // Mutable holder that the render methods fill just before the implementation is constructed; the
  // implementation takes its values from here. Every setter stores its argument as given, so null
  // references and any int values pass through unchanged.
  public static class ImplData
    extends com.wellerix.server.web.cmf.SettingsBase.ImplData
  {
    private License m_license;
    public void setLicense(License license)
    {
      m_license = license;
    }
    public License getLicense()
    {
      return m_license;
    }
    private LicenseData.State m_state;
    public void setState(LicenseData.State state)
    {
      m_state = state;
    }
    public LicenseData.State getState()
    {
      return m_state;
    }
    private boolean m_showbeginTrialButton;
    public void setShowbeginTrialButton(boolean showbeginTrialButton)
    {
      m_showbeginTrialButton = showbeginTrialButton;
    }
    public boolean getShowbeginTrialButton()
    {
      return m_showbeginTrialButton;
    }
    private boolean m_showEndTrialButton;
    public void setShowEndTrialButton(boolean showEndTrialButton)
    {
      m_showEndTrialButton = showEndTrialButton;
    }
    public boolean getShowEndTrialButton()
    {
      return m_showEndTrialButton;
    }
    /**
     * The setter stores the day count without a range check, so zero or a negative number reaches
     * the template unchanged.
     */
    private int m_durationDays;
    public void setDurationDays(int durationDays)
    {
      m_durationDays = durationDays;
    }
    public int getDurationDays()
    {
      return m_durationDays;
    }
    private String m_productUrl;
    public void setProductUrl(String productUrl)
    {
      m_productUrl = productUrl;
    }
    public String getProductUrl()
    {
      return m_productUrl;
    }
    private ClusterUsageCollection m_cuc;
    public void setCuc(ClusterUsageCollection cuc)
    {
      m_cuc = cuc;
    }
    public ClusterUsageCollection getCuc()
    {
      return m_cuc;
    }
    /**
     * Like durationDays, this is stored as given with no bounds, so a negative count is not
     * rejected here.
     */
    private int m_trialDaysLeft;
    public void setTrialDaysLeft(int trialDaysLeft)
    {
      m_trialDaysLeft = trialDaysLeft;
    }
    public int getTrialDaysLeft()
    {
      return m_trialDaysLeft;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.SettingsBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Returns this subtype, so the cast in getImplData holds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new LicenseStatus.ImplData();
  }

  @Override
  public LicenseStatus.ImplData getImplData()
  {
    return (LicenseStatus.ImplData) super.getImplData();
  }

  // Builds an implementation class by reflection, so that class needs a public constructor taking
  // (TemplateManager, LicenseStatus.ImplData). Checked reflection errors, such as a missing
  // constructor or a failing constructor body, are wrapped in RuntimeException. Runtime exceptions
  // are rethrown as they are, so they are not wrapped twice.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, LicenseStatus.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  // Default path: builds LicenseStatusImpl directly from the template manager and the current
  // holder.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LicenseStatusImpl(getTemplateManager(), getImplData());
  }

  // Captures all eight values and writes nothing until renderTo runs; renderTo goes through render
  // and so also flushes.
  public org.jamon.Renderer makeRenderer(final License license, final LicenseData.State state, final boolean showbeginTrialButton, final boolean showEndTrialButton, final int durationDays, final String productUrl, final ClusterUsageCollection cuc, final int trialDaysLeft)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        LicenseStatus.this.render(jamonWriter, license, state, showbeginTrialButton, showEndTrialButton, durationDays, productUrl, cuc, trialDaysLeft);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final License license, final LicenseData.State state, final boolean showbeginTrialButton, final boolean showEndTrialButton, final int durationDays, final String productUrl, final ClusterUsageCollection cuc, final int trialDaysLeft)
    throws java.io.IOException
  {
    // Flushing comes only after the whole page is written, so output built through renderNoFlush
    // inside a parent is not flushed part-way.
    renderNoFlush(jamonWriter, license, state, showbeginTrialButton, showEndTrialButton, durationDays, productUrl, cuc, trialDaysLeft);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final License license, final LicenseData.State state, final boolean showbeginTrialButton, final boolean showEndTrialButton, final int durationDays, final String productUrl, final ClusterUsageCollection cuc, final int trialDaysLeft)
    throws java.io.IOException
  {
    // All eight setters must run before constructImpl, because the implementation is built from
    // this holder. A value left unset here would show up as whatever the holder last held.
    LicenseStatus.ImplData implData = getImplData();
    implData.setLicense(license);
    implData.setState(state);
    implData.setShowbeginTrialButton(showbeginTrialButton);
    implData.setShowEndTrialButton(showEndTrialButton);
    implData.setDurationDays(durationDays);
    implData.setProductUrl(productUrl);
    implData.setCuc(cuc);
    implData.setTrialDaysLeft(trialDaysLeft);
    // The template manager chooses how the implementation is built; the cast needs that
    // implementation to satisfy LicenseStatus.Intf.
    LicenseStatus.Intf instance = (LicenseStatus.Intf) getTemplateManager().constructImpl(this);



    instance.renderNoFlush(jamonWriter);
    // The reset comes after the implementation has finished writing, so the output already sent to
    // the writer is not affected.
    reset();
  }

  // renderChild goes through renderNoFlush with the captured values, which leaves flushing of the
  // shared writer to the SettingsBase parent that calls it.
  public com.wellerix.server.web.cmf.SettingsBase.ParentRenderer makeParentRenderer(final License license, final LicenseData.State state, final boolean showbeginTrialButton, final boolean showEndTrialButton, final int durationDays, final String productUrl, final ClusterUsageCollection cuc, final int trialDaysLeft)
  {
return new com.wellerix.server.web.cmf.SettingsBase.ParentRenderer()
      {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        LicenseStatus.this.renderNoFlush(jamonWriter, license, state, showbeginTrialButton, showEndTrialButton, durationDays, productUrl, cuc, trialDaysLeft);
      }
      };
  }

}
