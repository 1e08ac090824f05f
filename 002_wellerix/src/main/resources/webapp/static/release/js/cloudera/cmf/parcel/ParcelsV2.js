/*
 * The parcels page: the parcels of each cluster as options.updateUri (/cmf/parcel/details)
 * answers them -- product, version, stage, progress over the hosts, errors and warnings -- read
 * anew every few seconds after start(), with the actions of each stage (download, distribute,
 * activate, deactivate, remove, delete, cancel, upgrade) posted to the URLs of the cluster's
 * answer. The page's markup names the component cmf-parcel-templates (the templates, here the
 * one template tmpl-parcel-main) and the restart dialog (parcelRestartInfoDialog, none: an
 * activation is posted at once).
 */
define("cloudera/cmf/parcel/ParcelsV2", ["jquery", "knockout", "wellerix/cmf/common/SimpleModal"],
    function($, ko, SimpleModal) {
  var MAIN_TEMPLATE = [
    '<!-- ko foreach: clusters -->',
    '<h3 data-bind="text: cluster.displayName"></h3>',
    '<p data-bind="visible: states.length === 0">No parcels.</p>',
    '<table class="table table-striped table-condensed" data-bind="visible: states.length">',
    '<thead><tr><th>Parcel</th><th>Version</th><th>Stage</th><th>Progress</th><th>Messages</th><th></th></tr></thead>',
    '<tbody data-bind="foreach: states"><tr>',
    '<td data-bind="text: parcelDisplayName || product"></td><td data-bind="text: version"></td>',
    '<td data-bind="text: state.stage"></td>',
    '<td data-bind="text: state.totalCount ? state.count + \' / \' + state.totalCount : \'\'"></td>',
    '<td data-bind="text: state.errors.concat(state.warnings).join(\' \')"></td>',
    '<td data-bind="foreach: $root.actions($parent, $data)">',
    '<button class="btn btn-mini" data-bind="text: text, click: run, enable: $root.hasParcelAuthority"></button> ',
    '</td></tr></tbody></table>',
    '<!-- /ko -->'
  ].join("");

  // The actions of a stage: [label, URL member of the cluster's urls, whether the version goes
  // with the product].
  var ACTIONS = {
    AVAILABLE_REMOTELY: [["Download", "downloadUrl", true]],
    DOWNLOADING: [["Cancel", "cancelUrl", true]],
    DOWNLOADED: [["Distribute", "distributeUrl", true], ["Delete", "deleteUrl", true]],
    DISTRIBUTING: [["Cancel", "cancelUrl", true]],
    DISTRIBUTED: [["Activate", "activateUrl", true], ["Remove From Hosts", "undistributeUrl", true]],
    ACTIVATED: [["Deactivate", "deactivateUrl", false]]
  };

  ko.components.register("cmf-parcel-templates", { template: "<!-- -->" });

  function ParcelsV2(options) {
    var self = this;
    self.options = options;
    self.clusters = ko.observableArray();
    self.parcelRestartInfoDialog = ko.observable(null);
    self.hasParcelAuthority = options.hasParcelAuthority;
    self.actions = function(clusterDetail, parcel) {
      var urls = clusterDetail.cluster.urls;
      var actions = $.map(ACTIONS[parcel.state.stage] || [], function(action) {
        var data = { product: parcel.product };
        if (action[2]) {
          data.version = parcel.version;
        }
        return { text: action[0], run: function() {
          SimpleModal.post(urls[action[1]], data).done(self.update).fail(function(message) {
            SimpleModal({ title: action[0], body: $("<p></p>").text(message) });
          });
        } };
      });
      if (parcel.isUpgradeNeeded) {
        actions.push({ text: "Upgrade", run: function() {
          $.get(urls.upgradeUrl, { parcelProduct: parcel.product, parcelVersion: parcel.version },
              function(html) {
            $("<div></div>").appendTo("body").html(html);
          });
        } });
      }
      return actions;
    };
    self.update = function() {
      $.getJSON(options.updateUri, self.clusters);
    };
  }

  ParcelsV2.prototype.start = function() {
    this.update();
    setInterval(this.update, 5000);
  };

  ParcelsV2.prototype.applyBindings = function() {
    if (!document.getElementById("tmpl-parcel-main")) {
      $('<script type="text/html" id="tmpl-parcel-main"></script>').text(MAIN_TEMPLATE).appendTo("body");
    }
    ko.applyBindings(this, $(this.options.container)[0]);
  };

  return ParcelsV2;
});
