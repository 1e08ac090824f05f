/*
 * The table home page: the answer of /cmf/index.json in the element with parameters.id -- the
 * counts of the top-level summary, a table of the clusters of each type (their services, hosts,
 * health, configuration issues and actions menu) and the services attached to no cluster.
 */
define("cloudera/cmf/homePage/CMHomePage", ["jquery", "wellerix/cmf/common/SimpleTable"],
    function($, SimpleTable) {
  function link(href, text) {
    return $("<a></a>").attr("href", href).text(text);
  }

  // A value of the answer by its label in the ui bundle (none for an empty value).
  function label(prefix, value) {
    return value ? i18n.t(prefix + value) : "";
  }

  // statusIcon: a display status as a CSS name ("unknown-health"); healthSeverity: a health tag.
  function status(item) {
    return label("ui.displayStatus.", (item.statusIcon || "").replace(/-/g, "_"));
  }

  function health(item) {
    return label("ui.healthSummary.", item.healthSeverity);
  }

  // A menu item of the server (items of links and dividers) as a Bootstrap dropdown.
  function actionsMenu(menu) {
    var $group = $('<div class="btn-group"><a class="btn btn-mini dropdown-toggle" data-toggle="dropdown" href="#">'
        + '<span class="caret"></span></a><ul class="dropdown-menu pull-right"></ul></div>');
    $.each(menu.items || [], function(i, item) {
      var $li = $("<li></li>").appendTo($group.find("ul"));
      if (item.type === "divider") {
        $li.addClass("divider");
      } else if (item.disabled) {
        $li.addClass("disabled").append($('<a href="#"></a>').text(item.text).attr("title", item.title));
      } else {
        $li.append(link(item.href, item.text).attr(item.attributesMap || {})
            .attr("title", item.title).addClass(item["class"]));
      }
    });
    return $group;
  }

  var CLUSTER_COLUMNS = [
    ["Cluster", function(cluster) {
      return link("/cmf/clusters/" + cluster.id + "/status", cluster.displayName);
    }],
    ["Version", "version"],
    ["Status", status],
    ["Services", function(cluster) {
      var $services = $("<span></span>");
      $.each(cluster.serviceList || [], function(i, service) {
        $services.append(i ? ", " : "", link("/cmf/services/" + service.id + "/status",
            service.displayName), " (" + status(service) + ")");
      });
      return $services;
    }],
    ["Hosts", function(cluster) {
      return link("/cmf/hardware/hosts?clusterId=" + cluster.id, String(cluster.numHosts));
    }],
    ["Health", function(cluster) {
      return link("/cmf/allHealthIssues?clusterId=" + cluster.id,
          health(cluster) + " (" + cluster.numHealthIssues + " issues)");
    }],
    ["Configuration", function(cluster) {
      return link("/cmf/allConfigurationIssues?clusterId=" + cluster.id,
          label("ui.configSeverity.", cluster.configSeverity) + " (" + cluster.numConfigIssues
          + " issues)"
          + (cluster.isStale || cluster.isClientStale ? ", stale" : ""));
    }],
    ["", function(cluster) {
      return cluster.menuItem ? actionsMenu(cluster.menuItem) : "";
    }]
  ];

  function CMHomePage(parameters) {
    this.parameters = parameters;
  }

  CMHomePage.prototype.render = function() {
    var $page = $("#" + this.parameters.id);
    $.getJSON("/cmf/index.json", function(home) {
      var summary = home.topLevelSummary || {};
      $("<p></p>").text("Health issues: " + summary.health.critical + " critical, "
          + summary.health.warning + " warnings. Configuration issues: "
          + summary.actionables.critical + " critical, " + summary.actionables.warning
          + " warnings. Running commands: " + summary.commands.running + ".").appendTo($page);
      if (home.smonFailed || home.hmonFailed) {
        $('<div class="alert"></div>').text("The " + (home.smonFailed ? "Service" : "Host")
            + " Monitor could not be reached; health is not current.").appendTo($page);
      }
      $.each(home.clusterDisplayByTypeMap || {}, function(type, clusters) {
        if (clusters.length) {
          $("<h3></h3>").text(type === "COMPUTE_CLUSTER" ? "Compute Clusters" : "Clusters").appendTo($page);
          $page.append(SimpleTable(CLUSTER_COLUMNS, clusters));
        }
      });
      if ((home.unattachedServiceList || []).length) {
        $("<h3></h3>").text("Other Services").appendTo($page);
        $page.append(SimpleTable([
          ["Service", function(service) {
            return link("/cmf/services/" + service.id + "/status", service.displayName);
          }],
          ["Status", status], ["Health", health]
        ], home.unattachedServiceList));
      }
    });
  };

  return CMHomePage;
});
