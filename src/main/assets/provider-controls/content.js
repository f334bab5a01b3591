// Content script of the built-in provider-controls extension. In the top frame of a supported
// embed page it reports the page's video and its season and episode selectors to the app over the
// native port "kadr_provider_controls", and carries out the app's commands:
// {action: "season" | "episode" | "seek" | "refresh" | "movie", number}.
(function () {
  'use strict';

  var port = browser.runtime.connectNative('kadr_provider_controls');
  var movie = false;
  var lastReport = '';

  function number(text) {
    var digits = String(text || '').match(/\d+/);
    return digits ? parseInt(digits[0], 10) : 0;
  }

  function selector(words) {
    for (var i = 0; i < words.length; i++) {
      var word = words[i];
      var found = document.querySelector('select[name*="' + word + '" i], select[id*="' + word
        + '" i], select[class*="' + word + '" i]');
      if (found) return found;
    }
    return null;
  }

  function seasons() { return movie ? null : selector(['season', 'sezon']); }
  function episodes() { return movie ? null : selector(['episode', 'serie', 'seria']); }

  function optionNumber(option) { return number(option.value) || number(option.textContent); }

  function choices(select) {
    var values = [];
    if (!select) return values;
    Array.prototype.forEach.call(select.options, function (option) {
      var value = optionNumber(option);
      if (value > 0 && values.indexOf(value) < 0) values.push(value);
    });
    return values;
  }

  function chosen(select) {
    return select && select.selectedIndex >= 0 ? optionNumber(select.options[select.selectedIndex]) : 0;
  }

  function choose(select, value) {
    if (!select) return;
    for (var i = 0; i < select.options.length; i++) {
      if (optionNumber(select.options[i]) === value) {
        select.selectedIndex = i;
        select.dispatchEvent(new Event('input', { bubbles: true }));
        select.dispatchEvent(new Event('change', { bubbles: true }));
        return;
      }
    }
  }

  function media() { return document.querySelector('video'); }

  function state() {
    var video = media();
    return {
      event: 'state',
      season: chosen(seasons()),
      episode: chosen(episodes()),
      seasons: choices(seasons()),
      episodes: choices(episodes()),
      positionMs: video ? Math.round(video.currentTime * 1000) : -1,
      durationMs: video && isFinite(video.duration) ? Math.round(video.duration * 1000) : -1,
      playing: Boolean(video && !video.paused && !video.ended),
      ended: Boolean(video && video.ended),
      playbackError: Boolean(video && video.error)
    };
  }

  // Posts the state when it changed, or always when forced (every second while playing).
  function report(force) {
    var current = state();
    var text = JSON.stringify(current);
    if (!force && text === lastReport) return;
    lastReport = text;
    port.postMessage(current);
  }

  port.onMessage.addListener(function (message) {
    var value = Math.floor(Number(message && message.number) || 0);
    switch (message && message.action) {
      case 'season': choose(seasons(), value); break;
      case 'episode': choose(episodes(), value); break;
      case 'seek': if (media()) media().currentTime = value / 1000; break;
      case 'movie': movie = true; break;
      case 'refresh': break;
      default: return;
    }
    report(true);
  });

  ['play', 'pause', 'ended', 'error', 'seeked', 'durationchange', 'loadedmetadata', 'emptied']
    .forEach(function (type) {
      document.addEventListener(type, function () { report(false); }, true);
    });
  document.addEventListener('change', function () { report(false); }, true);
  new MutationObserver(function () { report(false); })
    .observe(document.documentElement, { childList: true, subtree: true });
  setInterval(function () {
    var video = media();
    report(Boolean(video && !video.paused && !video.ended));
  }, 1000);
  report(true);
}());
