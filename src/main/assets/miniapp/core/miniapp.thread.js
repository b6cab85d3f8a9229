/*
 * JS core of the mini apps (runs in the app's JS engine, before the app's bundle app.miniapp.js).
 * The bundle registers its app with App({onLaunch, onShow, onHide, onError, ...}) and its pages with
 * Page(path, {data, render(data) -> html, onLoad(query), onReady, onShow, onHide, onUnload,
 * onPullDownRefresh, onTabItemTap, <tap handlers>}) or __thread__.registerPage(path, {...}), where a
 * page with no render shows its data's text as a package's page file does (<div class="page">).
 * Native events arrive as __thread__.triggerEvent(type, data); a page's html goes to its web view as
 * __render__({pageId, html}) through __base__.postPatch, and page.setData(data) renders again. Taps on
 * elements with data-tap come back as the event pageEvent {pageId, handler, dataset}.
 */
(function () {
  var appOptions = {};
  var app = null;
  var pageDefs = {};
  var pages = {};

  function route(path) {
    path = String(path || '');
    var query = path.indexOf('?');
    if (query >= 0) { path = path.substring(0, query); }
    return path.replace(/^\/+/, '');
  }

  function queryOf(path) {
    var query = {};
    var text = String(path || '');
    var start = text.indexOf('?');
    if (start < 0) { return query; }
    var pairs = text.substring(start + 1).split('&');
    for (var i = 0; i < pairs.length; i++) {
      var pair = pairs[i].split('=');
      if (pair[0]) { query[decodeURIComponent(pair[0])] = decodeURIComponent(pair[1] || ''); }
    }
    return query;
  }

  function copy(from, to) {
    for (var key in from) { to[key] = from[key]; }
    return to;
  }

  function htmlText(value) {
    return String(value).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
  }

  function call(target, name, arg) {
    if (target && typeof target[name] === 'function') { return target[name](arg); }
  }

  function render(page) {
    var def = pageDefs[page.route];
    if (typeof def.render !== 'function') { return; }
    var html = String(def.render.call(page, page.data));
    __base__.postPatch('__render__(' + JSON.stringify({pageId: page.pageId, html: html}) + ')', page.pageId);
  }

  function createPage(def, pageId, path) {
    var page = copy(def, {});
    page.data = JSON.parse(JSON.stringify(def.data || {}));
    page.pageId = pageId;
    page.route = path;
    page.setData = function (data) {
      copy(data || {}, this.data);
      render(this);
    };
    return page;
  }

  global.App = function (options) { appOptions = options || {}; };
  global.getApp = function () { return app; };
  global.Page = function (path, options) { pageDefs[route(path)] = options || {}; };
  __thread__.registerPage = function (path, options) {
    var def = copy(options || {}, {});
    if (typeof def.render !== 'function') {
      def.render = function (data) {
        var text = [];
        for (var key in data) { text.push(htmlText(data[key])); }
        return '<div class="page">' + text.join(' ') + '</div>';
      };
    }
    global.Page(path, def);
  };

  var handlers = {
    onLaunch: function (d) { app = copy(appOptions, {}); call(app, 'onLaunch', d); },
    onMiniAppShow: function (d) { call(app, 'onShow', d); },
    onMiniAppHide: function (d) { call(app, 'onHide', d); },
    onError: function (d) {
      if (app && typeof app.onError === 'function') { app.onError(d.message, d.stack); } else { console.error(d.message); }
    },
    navigate: function (d) {
      var path = route(d.path);
      var def = pageDefs[path];
      if (!def) { console.error('page not found: ' + path); return; }
      var page = pages[d.pageId] = createPage(def, d.pageId, path);
      __base__.triggerEvent('onJSPageLoad', JSON.stringify({pageId: d.pageId}));
      call(page, 'onLoad', queryOf(d.path));
      render(page);
    },
    onPageReady: function (d) { call(pages[d.pageId], 'onReady'); },
    onPageAppear: function (d) { call(pages[d.pageId], 'onShow'); },
    onPageDisappear: function (d) { call(pages[d.pageId], 'onHide'); },
    navigateBack: function (d) { call(pages[d.pageId], 'onUnload'); delete pages[d.pageId]; },
    onPullDownRefresh: function (d) { call(pages[d.pageId], 'onPullDownRefresh'); },
    onTabBarClick: function (d) { call(pages[d.pageId], 'onTabItemTap', d); },
    reLaunch: function () {
      for (var pageId in pages) { call(pages[pageId], 'onUnload'); }
      pages = {};
    },
    pageEvent: function (d) {
      call(pages[d.pageId], d.handler, {type: 'tap', currentTarget: {dataset: d.dataset || {}}});
    }
  };

  __thread__.triggerEvent = function (type, data) {
    var handler = handlers[type];
    if (handler) { handler(data || {}); }
  };
})();
