package app.captions;

public final class CaptionPoller implements Runnable {
    public final int kind;

    public final CaptionController host;

    public CaptionPoller(int kind, CaptionController host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        // Kind 0 polls playingProvider every 3500 ms until it returns true, then stops the host.
        // Other kinds request pack status once, only while running and not on GoogleOnDevice,
        // passing the current sessionId and this poller.
        switch (this.kind) {
            case 0:
                {
                    if ((Boolean) host.getPlayingProvider().invoke()) {
                        host.stop();
                    } else {
                        host.getMainHandler().postDelayed(this, 3500L);
                    }
                    return;
                }
            default:
                {
                    if (host.getRunning() && host.getEngineKind().getValue() != CaptionEngineKind.GoogleOnDevice) {
                        CaptionSupport.INSTANCE.requestPackStatus(host.getContext(), new PackRecheckCallback(host.getSessionId(), host, this));
                    }
                    return;
                }
        }
    }
}
