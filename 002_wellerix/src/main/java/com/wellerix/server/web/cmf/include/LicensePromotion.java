/*
 * Acts as the entry point for the license promotion link and takes five required values.
 * renderNoFlush stores them in ImplData before asking the TemplateManager for the implementation,
 * because the implementation copies them in its constructor. After writing, it calls reset. render
 * adds a flush, and makeRenderer holds the values until renderTo is called.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature = "AB85F515F078985B2DB16D4E742E0ECD",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "showBeginTrial", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showEndTrial", type = "boolean"),
    @org.jamon.annotations.Argument(name = "showTrialCountDown", type = "boolean"),
    @org.jamon.annotations.Argument(name = "durationDays", type = "int"),
    @org.jamon.annotations.Argument(name = "trialDaysLeft", type = "int")
  })
public class LicensePromotion
  extends org.jamon.AbstractTemplateProxy
{
  
  public LicensePromotion(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected LicensePromotion(final String p_path)
  {
    super(p_path);
  }
  
  public LicensePromotion()
  {
    super("/com/wellerix/server/web/cmf/include/LicensePromotion");
  }
  
  
  
  // -- begin interface
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  } // end interface
  
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(  new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl() 
  {
    return new LicensePromotionImpl(getTemplateManager(), getImplData());
  }
  
  // The five values are captured when this is called, and every later renderTo writes with those
  // same values.
  public org.jamon.Renderer makeRenderer(
    final boolean showBeginTrial,
    final boolean showEndTrial,
    final boolean showTrialCountDown,
    final int durationDays,
    final int trialDaysLeft
  )
  {
    return new org.jamon.AbstractRenderer() {
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        LicensePromotion.this.render(jamonWriter
          , showBeginTrial
          , showEndTrial
          , showTrialCountDown
          , durationDays
          , trialDaysLeft
        );
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter
    , final boolean showBeginTrial
    , final boolean showEndTrial
    , final boolean showTrialCountDown
    , final int durationDays
    , final int trialDaysLeft
  )
    throws java.io.IOException
  { 
    renderNoFlush(jamonWriter
      , showBeginTrial
      , showEndTrial
      , showTrialCountDown
      , durationDays
      , trialDaysLeft
      );
    jamonWriter.flush();
  }
  
  // Calling the setters before constructImpl is required. An implementation built earlier would
  // read the ImplData defaults instead: false for the three flags and 0 for both day counts.
  public void renderNoFlush(final java.io.Writer jamonWriter
    , final boolean showBeginTrial
    , final boolean showEndTrial
    , final boolean showTrialCountDown
    , final int durationDays
    , final int trialDaysLeft
  )
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setShowBeginTrial(showBeginTrial);
    implData.setShowEndTrial(showEndTrial);
    implData.setShowTrialCountDown(showTrialCountDown);
    implData.setDurationDays(durationDays);
    implData.setTrialDaysLeft(trialDaysLeft);
    // The cast holds only if the class returned by the TemplateManager implements this proxy's
    // Intf.
    Intf intf = (Intf) getTemplateManager().constructImpl(this);
    intf.renderNoFlush(jamonWriter);
    reset();
  }
  
  
  // Holds the arguments between the setter calls and the implementation's constructor. Each getter
  // returns the last value set, or the Java default if no value was set.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setShowBeginTrial(final boolean showBeginTrial)
    {
      m_showBeginTrial = showBeginTrial;
    }
    private boolean m_showBeginTrial;
    public boolean getShowBeginTrial()
    {
      return m_showBeginTrial;
    }
    public void setShowEndTrial(final boolean showEndTrial)
    {
      m_showEndTrial = showEndTrial;
    }
    private boolean m_showEndTrial;
    public boolean getShowEndTrial()
    {
      return m_showEndTrial;
    }
    public void setShowTrialCountDown(final boolean showTrialCountDown)
    {
      m_showTrialCountDown = showTrialCountDown;
    }
    private boolean m_showTrialCountDown;
    public boolean getShowTrialCountDown()
    {
      return m_showTrialCountDown;
    }
    public void setDurationDays(final int durationDays)
    {
      m_durationDays = durationDays;
    }
    private int m_durationDays;
    public int getDurationDays()
    {
      return m_durationDays;
    }
    public void setTrialDaysLeft(final int trialDaysLeft)
    {
      m_trialDaysLeft = trialDaysLeft;
    }
    private int m_trialDaysLeft;
    public int getTrialDaysLeft()
    {
      return m_trialDaysLeft;
    }
    
  }
  
}
