// The page's side of the ObdeRa SDK bridge, injected by GCWebView into every page it loads.
// Each call from the SDK is kept on window.gcmobilesdk and told to the page as a DOM event
// named after it ("gcmobilesdk.startup", ...) with what was handed in its detail.
(function () {
    var sdk = window.gcmobilesdk = window.gcmobilesdk || {};

    function tell(name, detail) {
        document.dispatchEvent(new CustomEvent('gcmobilesdk.' + name, { detail: detail }));
    }

    sdk.startup = function (challenge, cameras) {
        sdk.challenge = challenge;
        sdk.cameras = cameras;
        tell('startup', { challenge: challenge, cameras: cameras });
    };
    sdk.notifyCameraVisible = function (visible) {
        sdk.cameraVisible = visible;
        tell('notifyCameraVisible', visible);
    };
    sdk.updateDimensions = function (width, height) {
        sdk.width = width;
        sdk.height = height;
        tell('updateDimensions', { width: width, height: height });
    };
    sdk.setJpegData = function (jpeg) {
        sdk.jpegData = jpeg;
        tell('setJpegData', jpeg);
    };
    sdk.setGciData = function (gci) {
        sdk.gciData = { width: gci[0], height: gci[1], jpeg: gci[2], gci: gci[3] };
        tell('setGciData', sdk.gciData);
    };
    sdk.recordGCIPResults = function (scan) {
        sdk.lastScan = scan;
        tell('recordGCIPResults', scan);
    };

    // the page's way back: a command array such as ['show'] or ['open', url]
    sdk.command = function (commands) {
        window.JsInterface.command(commands);
    };
    sdk.printLog = function (message) {
        window.JsInterface.printLog(message);
    };
    sdk.playAudio = function () {
        window.JsInterface.playAudio();
    };
})();
