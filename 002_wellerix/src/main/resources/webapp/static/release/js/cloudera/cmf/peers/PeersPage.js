/*
 * The peers page: the peers of the API (/cm/peers) of parameters.peerType (name, URL; with
 * parameters.autoTestConnectivity each one's connectivity test is run and its result shown) in
 * the element with parameters.id, parameters.noPeersHeader and noPeersText when there is none,
 * the API's message when it refuses (as it does without a licence). An administrator
 * (parameters.isAdmin) adds a peer (name, URL, user and password of the peer's administrator),
 * tests one and deletes one.
 */
define("cloudera/cmf/peers/PeersPage", ["jquery", "wellerix/cmf/common/SimpleTable",
    "wellerix/cmf/common/SimpleModal"], function($, SimpleTable, SimpleModal) {
  var PEERS = "/cm/peers";

  function PeersPage(parameters) {
    this.parameters = parameters;
  }

  function path(peer, subpath) {
    return PEERS + "/" + encodeURIComponent(peer.name) + (subpath || "") + "?type=" + peer.type;
  }

  function test(peer, $result) {
    $result.text(i18n.t("ui.peers.testing"));
    SimpleModal.api("POST", path(peer, "/commands/test")).done(function(command) {
      $result.text(command.resultMessage || command.name);
    }).fail(function(message) {
      $result.text(message);
    });
  }

  function add(type) {
    var $form = SimpleModal.form({ name: "", url: "", username: "", password: "" }, "ui.peers.");
    $form.find("[name=password]").attr("type", "password");
    SimpleModal.confirm({
      title: i18n.t("ui.peers.add"), body: $form, okText: i18n.t("ui.peers.add"),
      ok: function() {
        return SimpleModal.api("POST", PEERS, $.extend($form.read(), { type: type }));
      }
    });
  }

  PeersPage.prototype.render = function() {
    var p = this.parameters;
    var $page = $("#" + p.id);
    if (p.isAdmin) {
      $('<button type="button" class="btn btn-primary"></button>').text(i18n.t("ui.peers.add"))
          .on("click", function() {
            add(p.peerType);
          }).appendTo($page);
    }
    SimpleModal.api("GET", PEERS).done(function(list) {
      var peers = $.grep(list.items || [], function(peer) {
        return !peer.type || peer.type === p.peerType;
      });
      if (!peers.length) {
        $page.append($("<h3></h3>").text(p.noPeersHeader), $("<p></p>").text(p.noPeersText));
        return;
      }
      $page.append(SimpleTable([
        [i18n.t("ui.peers.name"), "name"], [i18n.t("ui.peers.url"), "url"],
        [i18n.t("ui.peers.status"), function(peer) {
          var $result = $("<span></span>");
          if (p.autoTestConnectivity) {
            test(peer, $result);
          }
          return $result;
        }],
        ["", function(peer) {
          var $actions = $("<span></span>");
          if (p.isAdmin) {
            $actions.append($('<button type="button" class="btn btn-mini"></button>').text(i18n.t("ui.peers.test"))
                .on("click", function() {
                  test(peer, $(this).closest("tr").find("td").eq(2).find("span"));
                }), " ", $('<button type="button" class="btn btn-mini btn-danger"></button>')
                .text(i18n.t("ui.peers.delete")).on("click", function() {
                  SimpleModal.api("DELETE", path(peer)).done(SimpleModal.reload);
                }));
          }
          return $actions;
        }]
      ], peers));
    }).fail(function(message) {
      $('<div class="alert alert-error"></div>').text(message).appendTo($page);
    });
  };

  return PeersPage;
});
