/*
 * The top navigation bar of every page: the menus of its parameters (leftNavMenuItems on the
 * left, topNavMenuItems on the right; items of type link, dropdown or divider) as a Bootstrap
 * navbar at the top of the element with the given id. The Clusters and Charts menus come with a
 * "loading" item; their entries are loaded from /cmf/services/menu and /cmf/views/menu. Shows
 * the page's main container (mainPageContainer), which each page keeps hidden until then.
 */
define("cloudera/cmf/common/NavBar", ["jquery"], function($) {
  var LOADED_MENUS = {
    clustersLinks: "/cmf/services/menu",
    chartsLinks: "/cmf/views/menu"
  };

  function link(item) {
    var $a = $("<a></a>").attr(item.attributesMap || {}).attr("href", item.href || "#");
    $a.addClass(item["class"]).attr("title", item.title).text(item.text || "");
    if (item.iconClass) {
      $a.prepend(" ").prepend($("<i></i>").addClass(item.iconClass));
    }
    return $a;
  }

  function menuItem(item, selected) {
    var $li = $('<li role="presentation"></li>');
    if (item.type === "divider") {
      return $li.addClass("divider");
    }
    var $a = link(item);
    $li.append($a).toggleClass("disabled", !!item.disabled).toggleClass("active", item.text === selected);
    if (item.type === "dropdown") {
      $li.addClass("dropdown");
      $a.addClass("dropdown-toggle").attr("data-toggle", "dropdown").removeAttr("id");
      $a.append(' <b class="caret"></b>');
      var $menu = $('<ul class="dropdown-menu" role="menu"></ul>').appendTo($li);
      $.each(item.items || [], function(i, child) {
        $menu.append(menuItem(child));
      });
      var id = (item.attributesMap || {}).id;
      if (LOADED_MENUS[id]) {
        $menu.load(LOADED_MENUS[id]);
      }
    }
    return $li;
  }

  function menu(items, selected) {
    var $ul = $('<ul class="nav" role="menu"></ul>');
    $.each(items || [], function(i, item) {
      $ul.append(menuItem(item, selected));
    });
    return $ul;
  }

  function NavBar(options) {
    this.options = options;
  }

  NavBar.prototype.render = function() {
    var o = this.options;
    if (o.showNavBar) {
      var $inner = $('<div class="navbar-inner"></div>');
      $inner.append('<a class="brand" href="/cmf/home"><i class="icon-home icon-white"></i></a>');
      $inner.append(menu(o.leftNavMenuItems, o.selectedLeftNavTabText));
      $inner.append(menu(o.topNavMenuItems).addClass("pull-right"));
      $('<div class="navbar navbar-inverse navbar-static-top"></div>').append($inner)
          .prependTo("#" + o.id);
    }
    $("#" + o.mainPageContainer).show();
  };

  return NavBar;
});
