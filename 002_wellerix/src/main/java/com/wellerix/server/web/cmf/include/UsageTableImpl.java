/*
 * Writes the HTML for the usage table, followed by a script that attaches a page module to the
 * table through its id. The table has a header row with one column per ClusterUsage.Product value,
 * one body row per ClusterUsage in the collection, and a totals row built from the collection's
 * per-product totals. All three loops walk Product.values() in declaration order, which keeps the
 * header, the cells and the totals in the same columns. Any count of zero or below is written as a
 * dash.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.ClusterUsage;
import com.wellerix.server.web.cmf.ClusterUsageCollection;
import com.wellerix.server.web.common.I18n;

import java.io.Writer;

public class UsageTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements UsageTable.Intf
{
  /**
   * This template has no optional arguments, so the data is returned unchanged.
   */
  protected static UsageTable.ImplData __jamon_setOptionalArguments(UsageTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public UsageTableImpl(org.jamon.TemplateManager p_templateManager, UsageTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // cuc is read once, here; the proxy must have set it on the ImplData before this constructor
    // runs.
    cuc = p_implData.getCuc();
  }
  
  
  
  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table id=\"usageTable\" class=\"DataTable\">\n    <thead>\n        <tr>\n            <th class=\"field-label\"></th>\n            ");
    
    for (ClusterUsage.Product product : ClusterUsage.Product.values()) {
      jamonWriter.write("\n                <th class=\"field-value\">\n                    <div class=\"pagination-centered\">\n                        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(product), jamonWriter);
      jamonWriter.write("\n                        <span class=\"showTooltip\" data-placement=\"left\"\n                                title=\"");
      // The tooltip text is the translation of the product's help key, with the product's string
      // passed as the message argument. It is written with STRICT_HTML escaping inside the quoted
      // title attribute.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(product.getHelpKey(), new Object[] { product.toString() })), jamonWriter);
      jamonWriter.write("\"\n                            ><i class=\"icon-question-sign\"></i></span>\n                    </div>\n                </th>\n            ");
    }
    
    jamonWriter.write("\n        </tr>\n    </thead>\n    <tbody>\n        ");
    
    // One row per cluster usage; an empty collection leaves only the header row and the totals
    // row.
    for (ClusterUsage cu : cuc.getClusterUsages()) {
      jamonWriter.write("\n            <tr>\n                <td class=\"field-label\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cu.getName()), jamonWriter);
      jamonWriter.write(":</td>\n                ");
      
      for (ClusterUsage.Product product : ClusterUsage.Product.values()) {
        jamonWriter.write("\n                    <td class=\"field-value pagination-centered\">\n                        ");
        
        // Only positive counts are printed, so a usage of 3 prints "3" and a usage of 0 prints
        // "-". getUsage is called a second time to write the value.
        if (cu.getUsage(product) > 0) {
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cu.getUsage(product)), jamonWriter);
        } else {
          jamonWriter.write("-");
        }
        jamonWriter.write("\n                    </td>\n                ");
      }
      
      jamonWriter.write("\n            </tr>\n        ");
    }
    
    jamonWriter.write("\n        <tr>\n            <th class=\"widthMin alignRight\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.totalNodes")), jamonWriter);
    jamonWriter.write("</th>\n            ");
    
    for (ClusterUsage.Product product : ClusterUsage.Product.values()) {
      jamonWriter.write("\n                ");
      
      // The total comes from the collection for each product; it is not summed from the rows
      // above.
      int totalUsage = cuc.getTotalUsageForProduct(product);
      jamonWriter.write("<th>\n                    <div class=\"pagination-centered\">\n                        ");
      
      if (totalUsage > 0) {
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(totalUsage), jamonWriter);
      } else {
        jamonWriter.write("-");
      }
      
      jamonWriter.write("\n                    </div>\n                </th>\n            ");
    }
    
    // The script locates the table by "#usageTable", so it depends on the id written at the start
    // of the table.
    jamonWriter.write("\n        </tr>\n    </tbody>\n</table>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/UsageTable\"\n], function(UsageTable) {\n    jQuery(function($){\n        var module = new UsageTable({\n            container: \"#usageTable\"\n        });\n    });\n});\n</script>\n");
  }
  
  /**
   * Assigned once in the constructor and only read while rendering.
   */
  private final ClusterUsageCollection cuc;
}
