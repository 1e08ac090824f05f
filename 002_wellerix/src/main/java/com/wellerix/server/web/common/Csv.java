/*
 * A Jamon proxy that writes the text of a CsvInMemoryGenerator. render stores the generator in
 * ImplData, has the TemplateManager build the implementation from it, renders, and then resets.
 * There are no optional arguments, so the single required csv argument is all the state passed.
 */
package com.wellerix.server.web.common;

import com.wellerix.server.common.CsvInMemoryGenerator;

/**
 * Metadata read by Jamon. It declares one required argument, csv, and no optional ones.
 */
@org.jamon.annotations.Template(
  signature="7DF37C4AE420988889EF7E91497935C5",
  requiredArguments = 
  {  @org.jamon.annotations.Argument(name = "csv", type = "CsvInMemoryGenerator")},
  optionalArguments = 
  {  }
)

public class Csv
  extends org.jamon.AbstractTemplateProxy
{
  public Csv(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected Csv(String p_path)
  {
    super(p_path);
  }
  
  public Csv()
  {
    super("/com/wellerix/server/web/common/Csv");
  }
  
  // Holds the csv argument from the render call until CsvImpl's constructor copies it out.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    private CsvInMemoryGenerator m_csv;
    public void setCsv(CsvInMemoryGenerator csv)
    {
      m_csv = csv;
    }
    public CsvInMemoryGenerator getCsv()
    {
      return m_csv;
    }
    
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Supplies this subclass of ImplData so the cast in getImplData succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.common.Csv.ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Reflective construction that requires a public (TemplateManager, Csv.ImplData) constructor.
  // Checked exceptions are wrapped in RuntimeException, and runtime exceptions are rethrown as
  // they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
            org.jamon.TemplateManager.class, 
            com.wellerix.server.web.common.Csv.ImplData.class
          })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e){ throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return
      new com.wellerix.server.web.common.CsvImpl(
        getTemplateManager()
        , getImplData()
      );
  }
  
  // The generator is captured now and rendered, then flushed, on each renderTo call.
  public org.jamon.Renderer makeRenderer(CsvInMemoryGenerator csv)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Csv.this.render(jamonWriter,csv);
      }
    }
    ;
    
  }
  
  public void render(final java.io.Writer jamonWriter,CsvInMemoryGenerator csv)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,csv);
    jamonWriter.flush();
    
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter,CsvInMemoryGenerator csv)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    
    // Must be set before constructImpl, since CsvImpl reads it in its constructor. reset runs only
    // when rendering returned normally.
    implData.setCsv(csv);
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
