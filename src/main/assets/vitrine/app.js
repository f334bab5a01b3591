// The catalogue page. It talks to the app only through window.Native (MainActivity's
// CatalogBridge) and receives data through window.Kadr.
(function () {
  'use strict';

  var KINDS = { film: 'Фильм', series: 'Сериал', anime: 'Аниме' };
  var STATUS = {
    live: 'Каталог обновлён.',
    cached: 'Показана сохранённая копия каталога.',
    offline: 'Нет соединения с каталогом.'
  };
  var byId = function (id) { return document.getElementById(id); };
  var selected = null;
  var returnFocus = null;

  function element(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text !== undefined) node.textContent = text;
    return node;
  }

  function button(className, onClick) {
    var node = element('button', className);
    node.type = 'button';
    node.addEventListener('click', onClick);
    return node;
  }

  function time(ms) {
    var seconds = Math.floor(ms / 1000);
    var minutes = Math.floor(seconds / 60);
    var hours = Math.floor(minutes / 60);
    var pad = function (value) { return (value < 10 ? '0' : '') + value; };
    return (hours > 0 ? hours + ':' + pad(minutes % 60) : minutes) + ':' + pad(seconds % 60);
  }

  function describe(movie) {
    var parts = [KINDS[movie.kind] || KINDS.film];
    if (movie.year > 0) parts.push(String(movie.year));
    if (movie.rating > 0) parts.push('★ ' + Number(movie.rating).toFixed(1));
    return parts.join(' · ');
  }

  function receiveCatalog(movies, mode) {
    var focused = document.activeElement;
    var status = byId('status');
    status.textContent = STATUS[mode] || '';
    if (mode !== 'live') {
      status.appendChild(button('', function () { window.Native.refreshCatalog(); }))
        .textContent = 'Повторить';
    }
    var grid = byId('catalog');
    grid.textContent = '';
    (movies || []).forEach(function (movie) {
      var card = button('card', function () { openDetails(movie, card); });
      card.dataset.id = movie.id;
      if (movie.poster) {
        var poster = element('img');
        poster.src = movie.poster;
        poster.alt = '';
        poster.loading = 'lazy';
        card.appendChild(poster);
      }
      card.appendChild(element('b', '', movie.title));
      card.appendChild(element('span', 'meta', describe(movie)));
      if (movie.genres && movie.genres.length) {
        card.appendChild(element('span', 'meta', movie.genres.join(', ')));
      }
      if (movie.newRelease) card.appendChild(element('span', 'new', 'Новинка'));
      grid.appendChild(card);
    });
    if (!movies || !movies.length) {
      grid.appendChild(element('p', 'meta', mode === 'offline'
        ? 'Каталог появится, когда вернётся соединение.' : 'Каталог пуст.'));
    }
    keepFocus(focused);
  }

  function receiveHistory(records) {
    var focused = document.activeElement;
    var row = byId('history');
    row.textContent = '';
    (records || []).filter(function (record) { return !record.completed; })
      .forEach(function (record) {
        var item = button('item', function () {
          window.Native.resume(record.id, record.title, record.kind,
            record.season, record.episode, record.positionMs);
        });
        item.dataset.id = record.id;
        item.appendChild(element('b', '', record.title));
        if (record.season > 0 && record.episode > 0) {
          item.appendChild(element('span', 'meta',
            'Сезон ' + record.season + ' · Серия ' + record.episode));
        }
        item.appendChild(element('span', 'meta', record.durationMs > 0
          ? 'Просмотрено ' + Math.round(record.positionMs * 100 / record.durationMs) + '%'
          : 'Остановлено на ' + time(record.positionMs)));
        row.appendChild(item);
      });
    byId('continue').hidden = !row.children.length;
    keepFocus(focused);
  }

  // A delivered list replaces the controls of the last one. On a television a control that went
  // with them, focused or to be focused when a panel closes, gives way to the new control of the
  // same title, or to the settings button when there is none.
  function successor(node) {
    if (!node || node.isConnected) return node;
    return (node.dataset.id && document.querySelector('.' + node.className + '[data-id="'
      + node.dataset.id + '"]')) || byId('open-settings');
  }

  function keepFocus(focused) {
    if (!document.body.classList.contains('tv')) return;
    returnFocus = successor(returnFocus);
    var next = successor(focused);
    if (next !== focused) next.focus();
  }

  function openPanel(panel, opener) {
    returnFocus = opener;
    panel.hidden = false;
    panel.querySelector('button, input').focus();
  }

  function closePanel(panel) {
    panel.hidden = true;
    if (returnFocus) returnFocus.focus();
    returnFocus = null;
  }

  function openDetails(movie, opener) {
    selected = movie;
    var poster = byId('details-poster');
    poster.hidden = !(movie.backdrop || movie.poster);
    if (!poster.hidden) poster.src = movie.backdrop || movie.poster;
    byId('details-title').textContent = movie.title;
    byId('details-meta').textContent = describe(movie)
      + (movie.original && movie.original !== movie.title ? ' · ' + movie.original : '');
    byId('details-genres').textContent = (movie.genres || []).join(', ');
    byId('details-description').textContent = movie.description || 'Описания пока нет.';
    openPanel(byId('details'), opener);
    byId('details-play').focus();
  }

  function openSettings() {
    byId('mirror').value = window.Native.getMirror();
    byId('settings-message').textContent = '';
    openPanel(byId('settings'), byId('open-settings'));
  }

  function saveMirror() {
    var saved = window.Native.setMirror(byId('mirror').value.trim());
    byId('settings-message').textContent = saved
      ? 'Зеркало сохранено.'
      : 'Адрес не принят: нужен адрес вида https://сайт без пути и параметров.';
    if (saved) byId('mirror').value = window.Native.getMirror();
  }

  function handleBack() {
    var open = ['settings', 'details'].map(byId).filter(function (panel) { return !panel.hidden; });
    if (!open.length) return false;
    closePanel(open[0]);
    return true;
  }

  // On a television the D-pad moves focus to the nearest control in its direction, within the
  // open panel when there is one.
  var DIRECTIONS = { ArrowLeft: [-1, 0], ArrowRight: [1, 0], ArrowUp: [0, -1], ArrowDown: [0, 1] };

  function moveFocus(event) {
    var direction = DIRECTIONS[event.key];
    if (!direction || (event.target.tagName === 'INPUT' && direction[0])) return;
    var scope = document.querySelector('.panel:not([hidden])') || document;
    var from = document.activeElement && document.activeElement !== document.body
      ? document.activeElement.getBoundingClientRect() : { left: 0, top: 0, width: 0, height: 0 };
    var fromX = from.left + from.width / 2;
    var fromY = from.top + from.height / 2;
    var best = null;
    var bestScore = Infinity;
    scope.querySelectorAll('button, input').forEach(function (candidate) {
      if (candidate === document.activeElement || candidate.offsetParent === null) return;
      var box = candidate.getBoundingClientRect();
      var dx = box.left + box.width / 2 - fromX;
      var dy = box.top + box.height / 2 - fromY;
      var along = dx * direction[0] + dy * direction[1];
      if (along < 1) return;
      var score = along + Math.abs(dx * direction[1] + dy * direction[0]) * 2;
      if (score < bestScore) {
        bestScore = score;
        best = candidate;
      }
    });
    if (best) {
      event.preventDefault();
      best.focus();
      best.scrollIntoView({ block: 'nearest', inline: 'nearest' });
    }
  }

  window.Kadr = {
    receiveCatalog: receiveCatalog,
    receiveHistory: receiveHistory,
    handleBack: handleBack
  };

  byId('open-settings').addEventListener('click', openSettings);
  byId('settings-save').addEventListener('click', saveMirror);
  byId('settings-close').addEventListener('click', function () { closePanel(byId('settings')); });
  byId('details-close').addEventListener('click', function () { closePanel(byId('details')); });
  byId('details-play').addEventListener('click', function () {
    if (selected) window.Native.play(selected.id, selected.title, selected.kind);
  });
  if (window.Native.isTv()) {
    document.body.classList.add('tv');
    document.addEventListener('keydown', moveFocus);
    byId('open-settings').focus();
  }
  window.Native.refreshCatalog();
  window.Native.refreshHistory();
}());
