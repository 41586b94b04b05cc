/*
 * Drives one frame of the canvas each time the timer fires, using GameCanvas's static accessors as
 * shared state. The first run, while the state is 0, only builds the panels. After that a frame
 * runs only in state 2 or 4, while the canvas is running and not painting. With no current panel
 * or a transition under way, it just repaints. A pending action is dispatched in place of a tick.
 * Otherwise it ticks the panel, repaints, and keeps per-second and memory counters, and any
 * exception ends that frame quietly.
 */
package unnamed;

import java.util.TimerTask;

final class FrameTask extends TimerTask {
    private final GameCanvas canvas;

    FrameTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            if (GameCanvas.getState(canvas) == 0) {
                // Setting state 1 before initPanels makes runs that fire during setup fail the
                // state 2 or 4 check and return.
                GameCanvas.setState(canvas, (byte) 1);
                GameCanvas.initPanels(canvas);
                GameCanvas.setState(canvas, (byte) 2);
                return;
            }
            if (GameCanvas.getState(canvas) != 2 && GameCanvas.getState(canvas) != 4) {
                return;
            }
            if (!GameCanvas.isRunning(canvas)) {
                return;
            }
            if (GameCanvas.isPainting(canvas)) {
                return;
            }
            if (GameCanvas.getCurrentPanel(canvas) == null || GameCanvas.isTransitioning(canvas)) {
                canvas.repaint();
                return;
            }
            if (GameCanvas.getPendingAction(canvas) != -1) {
                GameCanvas.dispatchAction(canvas, GameCanvas.getPendingAction(canvas));
                GameCanvas.clearPendingAction(canvas);
                return;
            }
            GameCanvas.setBusy(canvas, true);
            GameCanvas.setStartTime(canvas, System.currentTimeMillis());

            GameCanvas.tickPanel(canvas);

            canvas.repaint();
            // serviceRepaints waits for the paint to finish, so the busy flag and timing cover the
            // whole drawn frame.
            canvas.serviceRepaints();

            GameCanvas.setBusy(canvas, false);

            GameCanvas.nextFrameTick(canvas);

            // Elapsed time marks the start of the current one-second window: with 5000 stored and
            // a start of 6001, the difference is 1001, so frame ticks reset and the window
            // restarts at 6001.
            if (GameCanvas.getStartTime(canvas) - GameCanvas.getElapsedTime(canvas) > 1000L) {
                GameCanvas.resetFrameTicks(canvas);
                GameCanvas.setElapsedTime(canvas, GameCanvas.getStartTime(canvas));
                GameCanvas.nextTickCounter(canvas);
            }

            if (GameCanvas.getTickCounter(canvas) > 60) {
                if (Runtime.getRuntime().freeMemory() < 10240L) {
                    System.gc();
                }
                GameCanvas.resetTickCounter(canvas);
            }
        } catch (Exception ignored) {
        }
    }
}
