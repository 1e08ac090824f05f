/*
 * The dynamic resource pools configuration page: what options.getUrl answers (the draft when
 * there is one, else the deployed configuration) in options.container: the pools (each queue of
 * the tree by its full name, its weight, scheduling policy, minimum and maximum resources and
 * maximum running applications of the default configuration set), the scheduling rules and the
 * placement rules. Creating a pool (under root) and deleting one save a draft of the allocations
 * (options.updateAllocsUrl); Refresh Dynamic Resource Pools deploys the draft
 * (options.deployDraftUrl), Discard Changes drops it (options.discardDraftUrl).
 */
define("cloudera/cmf/rman/pools/PoolsConfigurationPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "wellerix/cmf/common/SimpleModal", "wellerix/cmf/common/LoadJson"],
    function($, SimpleTable, SimpleModal, LoadJson) {
  function flatten(queues, prefix, list) {
    $.each(queues || [], function(i, queue) {
      var name = prefix ? prefix + "." + queue.name : queue.name;
      list.push({ fullname: name, queue: queue, parent: queues,
        properties: (queue.schedulablePropertiesList || [])[0] || {} });
      flatten(queue.queues, name, list);
    });
    return list;
  }

  function resources(value) {
    return value ? $.map(value, function(amount, name) {
      return amount === null ? null : name + " " + amount;
    }).join(", ") : "";
  }

  function PoolsConfigurationPage(options) {
    this.options = options;
    this.$page = $('<div class="pools-configuration"></div>').appendTo(options.container);
    this.load();
  }

  PoolsConfigurationPage.prototype.load = function() {
    var self = this, o = self.options, $page = self.$page.empty();
    LoadJson(o.getUrl).done(function(answer) {
      if (answer.message && answer.message !== "OK") {
        $('<div class="alert alert-error"></div>').text(answer.message).appendTo($page);
        return;
      }
      self.render(answer.data);
    }).fail(function(message) {
      $('<div class="alert alert-error"></div>').text(message).appendTo($page);
    });
  };

  PoolsConfigurationPage.prototype.save = function(url, data) {
    var self = this;
    SimpleModal.post(url, data).done(function() {
      self.load();
    }).fail(function(message) {
      $('<div class="alert alert-error"></div>').text(message).prependTo(self.$page);
    });
  };

  PoolsConfigurationPage.prototype.render = function(data) {
    var self = this, o = self.options, $page = self.$page;
    var allocations = data.allocations || {};
    var saveAllocations = function() {
      self.save(o.updateAllocsUrl, { data: JSON.stringify(allocations) });
    };
    var $toolbar = $('<div class="pull-right"></div>').appendTo($page);
    $('<button type="button" class="btn btn-default"></button>').text(i18n.t("ui.rman.pool.createPool"))
        .on("click", function() {
          var $form = SimpleModal.form({ name: "", weight: 1 }, "ui.rman.pool.");
          SimpleModal.confirm({
            title: i18n.t("ui.rman.pool.createPool"), body: $form, okText: i18n.t("ui.rman.pool.create"),
            ok: function() {
              var read = $form.read();
              var root = (allocations.queues || [])[0];
              if (!read.name || !root) {
                return $.Deferred().reject(i18n.t("ui.rman.pool.poolName")).promise();
              }
              root.queues = (root.queues || []).concat([{ name: read.name, queues: [],
                schedulablePropertiesList: [{ scheduleName: "default", weight: read.weight }] }]);
              return SimpleModal.post(o.updateAllocsUrl, { data: JSON.stringify(allocations) });
            },
            done: function() {
              self.load();
            }
          });
        }).appendTo($toolbar);
    if (data.hasDraft) {
      $toolbar.append(" ", $('<button type="button" class="btn btn-default"></button>')
          .text(i18n.t("ui.rman.pool.discardChanges")).on("click", function() {
            self.save(o.discardDraftUrl, {});
          }), " ", $('<button type="button" class="btn btn-primary"></button>')
          .text(i18n.t("ui.rman.pool.command.cluster.poolsRefresh.name")).on("click", function() {
            self.save(o.deployDraftUrl, {});
          }));
    }
    $page.append($("<h3></h3>").text(i18n.t("ui.rman.pool.pools")), SimpleTable([
      [i18n.t("ui.rman.pool.name"), "fullname"],
      [i18n.t("ui.rman.pool.weight"), function(row) {
        return row.properties.weight;
      }],
      [i18n.t("ui.rman.pool.schedulingPolicy"), function(row) {
        return row.queue.schedulingPolicy;
      }],
      [i18n.t("ui.rman.pool.minResources"), function(row) {
        return resources(row.properties.minResources);
      }],
      [i18n.t("ui.rman.pool.maxResources"), function(row) {
        return resources(row.properties.maxResources);
      }],
      [i18n.t("ui.rman.pool.maxRunningApps"), function(row) {
        return row.properties.maxRunningApps;
      }],
      ["", function(row) {
        return row.fullname === "root" ? "" : $('<button type="button" class="btn btn-mini btn-danger"></button>')
            .text(i18n.t("ui.rman.pool.delete")).on("click", function() {
              row.parent.splice($.inArray(row.queue, row.parent), 1);
              saveAllocations();
            });
      }]
    ], flatten(allocations.queues, "", [])));
    $page.append($("<h3></h3>").text(i18n.t("ui.rman.pool.schedulingRules")),
        $("<p></p>").text(i18n.t("ui.rman.pool.rules.help")), SimpleTable([
          [i18n.t("ui.rman.pool.configSet"), "scheduleName"], [i18n.t("ui.rman.pool.repeats"), "repeatType"]
        ], data.rules));
    $page.append($("<h3></h3>").text(i18n.t("ui.rman.pool.placementRules")),
        $("<ol></ol>").append($.map(allocations.queuePlacementRules || data.defaultQueuePlacementRules || [],
            function(rule) {
              return $("<li></li>").text(rule.name + (rule.queue ? " " + rule.queue : ""))[0];
            })));
  };

  return PoolsConfigurationPage;
});
