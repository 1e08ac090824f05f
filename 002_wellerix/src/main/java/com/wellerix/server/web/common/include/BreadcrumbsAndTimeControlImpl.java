/*
 * Writes the page header in order. A compact time control comes first when a model is present,
 * then a breadcrumb bar, then the full time control, and last a large plot dialog. The full time
 * control and the dialog are given the same element id.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.cmf.charts.LargePlotDialog;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class BreadcrumbsAndTimeControlImpl
  extends org.jamon.AbstractTemplateImpl
  implements BreadcrumbsAndTimeControl.Intf
{
  protected static BreadcrumbsAndTimeControl.ImplData __jamon_setOptionalArguments(BreadcrumbsAndTimeControl.ImplData p_implData)
  {
    // An interval the caller did not set becomes 30 * 1000 = 30000 ms. This runs inside the super
    // call, before the constructor copies the value into its final field.
    if(!p_implData.getMinUpdateIntervalInMS__IsNotDefault())
    {
      p_implData.setMinUpdateIntervalInMS(30 * 1000);
    }
    return p_implData;
  }

  public BreadcrumbsAndTimeControlImpl(org.jamon.TemplateManager p_templateManager, BreadcrumbsAndTimeControl.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    breadcrumbs = p_implData.getBreadcrumbs();
    timeControlModel = p_implData.getTimeControlModel();
    minUpdateIntervalInMS = p_implData.getMinUpdateIntervalInMS();
  }
  private final List<Link> breadcrumbs;
  private final TimeControlModel timeControlModel;
  private final int minUpdateIntervalInMS;
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    if (timeControlModel != null) {
    
    jamonWriter.write("\n");
 
      TimeControlMini timeControlMini = new TimeControlMini(getTemplateManager());
      timeControlMini.renderNoFlush(jamonWriter, timeControlModel
);
    
    jamonWriter.write("\n");
 } 
    jamonWriter.write("\n\n");
    // The bar is written when either argument is non-null. With null or empty links it holds a
    // single non-breaking-space item, so a page that has only a time control still shows the bar.
    if (breadcrumbs != null || timeControlModel != null) {
    
    jamonWriter.write("\n<ul class=\"breadcrumb\" id=\"mainBreadcrumb\">\n    ");
    if (breadcrumbs != null && !breadcrumbs.isEmpty()) {
    
    jamonWriter.write("\n        ");
 
        for (Link breadcrumb : breadcrumbs) {
      
            Breadcrumb breadcrumbTemplate = new Breadcrumb(getTemplateManager());
            breadcrumbTemplate.renderNoFlush(jamonWriter, breadcrumb
);
        
    }
    
    jamonWriter.write("\n    ");
 } else {
    
    jamonWriter.write("\n        <li>&nbsp;</li>\n    ");
    } 
    
    jamonWriter.write("\n</ul>\n");
    } 
    jamonWriter.write("\n\n");
 // The same id is passed to the time control and set on the dialog. The dialog is written on every
 // render, even when timeControlModel is null.
 String largePlotDialogId = "largePlotDialog"; 
    if (timeControlModel != null) {
    
    jamonWriter.write("\n");
 
      TimeControl timeControl = new TimeControl(getTemplateManager());
      timeControl.setMinUpdateIntervalInMS(minUpdateIntervalInMS);
      timeControl.renderNoFlush(jamonWriter, largePlotDialogId, timeControlModel
);
    
    jamonWriter.write("\n");
 } 
    jamonWriter.write("\n\n");
 
      LargePlotDialog largePlotDialog = new LargePlotDialog(getTemplateManager());
      largePlotDialog.setId(largePlotDialogId);
      largePlotDialog.renderNoFlush(jamonWriter);
  
    jamonWriter.write("\n");
  }
}
