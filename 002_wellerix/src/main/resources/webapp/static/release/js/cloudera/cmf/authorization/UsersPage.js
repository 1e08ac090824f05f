/*
 * The users and roles pages: their tabs (parameters.tabs, parameters.selectedTabText active) in
 * the element with parameters.id. The lists themselves are the API's (/api/.../users), which
 * answers only HTTP Basic, not the page's session: they stay empty.
 */
define("cloudera/cmf/authorization/UsersPage", ["jquery"], function($) {
  function UsersPage(parameters) {
    this.parameters = parameters;
  }

  UsersPage.prototype.render = function() {
    var p = this.parameters;
    var $tabs = $('<ul class="nav nav-tabs" role="menu"></ul>').appendTo("#" + p.id);
    $.each(p.tabs || [], function(i, tab) {
      $('<li role="presentation"></li>').toggleClass("active", tab.text === p.selectedTabText)
          .append($("<a></a>").attr(tab.attributesMap || {}).attr("href", tab.href).text(tab.text))
          .appendTo($tabs);
    });
  };

  return UsersPage;
});
