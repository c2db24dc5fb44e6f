/*
 * Injected after every page load. window.DooraNative wraps the native bridge object
 * window.__DooraNative: each call that answers through a window.__doora* callback returns a Promise.
 * __dooraUpdateSafeArea and __dooraUpdateKeyboardInset receive the values the app pushes.
 */
(function () {
  var native = window.__DooraNative;
  if (!native) return;

  function call(resolveName, rejectName, invoke) {
    return new Promise(function (resolve, reject) {
      window[resolveName] = resolve;
      if (rejectName) window[rejectName] = reject;
      invoke();
    });
  }

  window.DooraNative = {
    requestPermission: function (kind) {
      return call('__dooraPermResolve', null, function () { native.requestPermission(kind); });
    },
    peekLastLocation: function () {
      return call('__dooraLocResolve', null, function () { native.peekLastLocation(); }).then(JSON.parse);
    },
    getCurrentLocation: function () {
      return call('__dooraLocResolve', null, function () { native.getCurrentLocation(); }).then(JSON.parse);
    },
    syncCalendarEvent: function (event) {
      return call('__dooraSyncCalResolve', null, function () { native.syncCalendarEvent(JSON.stringify(event)); });
    },
    deleteCalendarEvent: function (id) {
      return call('__dooraDelCalResolve', null, function () { native.deleteCalendarEvent(String(id)); });
    },
    beginVoiceRecording: function () {
      return call('__dooraStartRecRes', '__dooraStartRecRej', function () { native.beginVoiceRecording(); });
    },
    // Errors after the start (e.g. a recording too short) arrive through __dooraStartRecRej.
    finishVoiceRecording: function () {
      return call('__dooraStopRecRes', '__dooraStartRecRej', function () { native.finishVoiceRecording(); });
    },
    cancelVoiceRecording: function () {
      return call('__dooraCancelRecRes', null, function () { native.cancelVoiceRecording(); });
    },
    getPushToken: function () {
      return call('__dooraPushTokenResolve', null, function () { native.getPushToken(); });
    },
    getPushTokens: function () {
      return call('__dooraPushTokensResolve', null, function () { native.getPushTokens(); }).then(JSON.parse);
    },
    scheduleNotification: function (payload) {
      return call('__dooraNotifyResolve', null, function () { native.scheduleNotification(JSON.stringify(payload)); });
    }
  };

  window.__dooraUpdateSafeArea = function (top, bottom) {
    var style = document.documentElement.style;
    style.setProperty('--da-safe-top', top + 'px');
    style.setProperty('--da-safe-bottom', bottom + 'px');
  };

  window.__dooraUpdateKeyboardInset = function (px) {
    document.documentElement.style.setProperty('--da-keyboard-inset', px + 'px');
  };
})();
