package unnamed;

final class RenderThread extends Thread {
    private final GameCanvas canvas;

    RenderThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Runs load() first, then clears the flags so ticking resumes only after loading.
     */
    public final void run() {
        GameCanvas.getCurrentPanel(canvas).load();
        GameCanvas.clearTransitioning(canvas);
        GameCanvas.clearPendingAction(canvas);
    }
}
