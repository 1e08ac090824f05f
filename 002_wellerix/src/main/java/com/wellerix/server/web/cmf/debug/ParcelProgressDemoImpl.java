/*
 * Emits the parcel progress demo page body. It links a distribution stylesheet, then writes markup
 * that Knockout binds to a list of simulated hosts, plus a script that animates them in the
 * browser. No server data is used: every host state and progress value is made up client-side. The
 * title bar override supplies the page heading.
 */
package com.wellerix.server.web.cmf.debug;

public class ParcelProgressDemoImpl extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements com.wellerix.server.web.cmf.debug.ParcelProgressDemo.Intf
{


  /**
   * Returns its argument so the base defaults can be applied inside the super(...) call.
   */
  protected static ParcelProgressDemo.ImplData __jamon_setOptionalArguments(ParcelProgressDemo.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ParcelProgressDemoImpl(org.jamon.TemplateManager p_templateManager, ParcelProgressDemo.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.Css css = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/DistributionOverview.css");
    // The script builds 20 hosts and calls incrementProgress on each one every 200 ms. A
    // DISTRIBUTING host below 100 adds the floor of a random boost of 0 up to 20, capped at 100,
    // so 95 plus a boost of 10.4 floors to 105 and is capped to 100. Otherwise a 10% draw moves
    // the host along NEXT_STATE, from NONE through DISTRIBUTING, UNPACKING, DISTRIBUTED,
    // ACTIVATING and ACTIVE back to NONE, where progress and errors are cleared. If that draw
    // fails, a 1% draw appends an error.
    jamonWriter.write("\n\n<div class=\"parcel-progress-demo parcels-overview\">\n    <!-- ko foreach: hosts -->\n    <div class=\"prog-container\" data-bind=\"attr: { title: state }\">\n        <div class=\"prog\" data-bind=\"parcelProgress: $data\"></div>\n    </div>\n    <span data-bind=\"text: state\" style=\"vertical-align: top; line-height: 26px;\"></span>\n    <br/>\n    <!-- /ko -->\n</div>\n\n\n<script type=\"text/javascript\">\nrequire([\"knockout\",\"_\",\"cloudera/cmf/parcel/knockout/ko.parcelProgress\"], function(ko, _) {\n\n  var NEXT_STATE = {\n    NONE: \"DISTRIBUTING\",\n    DISTRIBUTING: \"UNPACKING\",\n    UNPACKING: \"DISTRIBUTED\",\n    DISTRIBUTED: \"ACTIVATING\",\n    ACTIVATING: \"ACTIVE\",\n    ACTIVE: \"NONE\"\n  };\n\n  function Host() {\n    this.distributionProgress = ko.observable(0);\n    this.errorMessages = ko.observableArray([]);\n    this.state = ko.observable(\"NONE\");\n  }\n\n  Host.prototype.incrementProgress = function() {\n    if (this.state() == \"DISTRIBUTING\" && this.distributionProgress() !== 100) {\n      this.distributionProgress(Math.min(100, Math.floor(this.\n        distributionProgress() + Math.random() * Math.random() * 20)));\n    } else if (Math.random() < 0.1) {\n      this.state(NEXT_STATE[this.state()]);\n      if (this.state() == \"NONE\") {\n        this.distributionProgress(0);\n        this.errorMessages([]);\n      }\n    } else if (Math.random() < 0.01) {\n        this.errorMessages.push(\"error\");\n    }\n  };\n\n  function ViewModel(hostCount) {\n    this.hosts = ko.observableArray();\n    var i = 0;\n    for(i; i < hostCount; i++) {\n      this.hosts.push(new Host());\n    }\n  }\n\n  jQuery(function($) {\n    var viewModel = new ViewModel(20);\n    setInterval(function() {\n      _.invoke(viewModel.hosts(), \"incrementProgress\");\n    }, 200);\n    ko.applyBindings(viewModel, $(\".parcel-progress-demo\")[0]);\n  });\n});\n</script>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "Parcel Progress Demo");
    jamonWriter.write("\n");
  }

}
