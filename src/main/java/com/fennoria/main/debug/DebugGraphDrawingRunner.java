/*
 * Each time it runs, this Runnable passes its stored DebugGraphView to
 * DrawingThread.postViewInvalidate; the view is fixed at construction.
 */
package com.fennoria.main.debug;

public final class DebugGraphDrawingRunner implements Runnable {
    public final DebugGraphView graphView;

    public DebugGraphDrawingRunner(final DebugGraphView graphView) {
        this.graphView = graphView;
    }

    @Override
    public final void run() {
        DebugGraphView.DrawingThread.postViewInvalidate(graphView);
    }
}
