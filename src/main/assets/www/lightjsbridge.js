// Page side of the JS-API bridge: LightJSBridge.call("module.method", params, callback).
// The native object "lightjsbridge" runs the call; the answer comes back through callbackFromNative.
window.LightJSBridge = {
    seq: 0,
    callbacks: {},
    call: function (action, params, callback) {
        var id = "cb" + (++this.seq);
        this.callbacks[id] = callback;
        lightjsbridge.exec(action, id, JSON.stringify(params || {}));
    },
    callbackFromNative: function (id, result, keepAlive) {
        var callback = this.callbacks[id];
        if (!keepAlive) {
            delete this.callbacks[id];
        }
        if (callback) {
            callback(result);
        }
    }
};
