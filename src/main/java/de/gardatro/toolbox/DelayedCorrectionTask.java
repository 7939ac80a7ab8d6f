package de.gardatro.toolbox;

import android.os.Handler;
import android.os.Looper;

/**
 * Kapselt eine verzögert auszuführende Aufgabe.
 */
public class DelayedCorrectionTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable activeRunnable = null;

    /**
     * Plant eine Aufgabe mit 2 Sekunden Verzögerung.
     */
    public void schedule(Runnable runnable) {
        cancel(); // Alte Aufgabe abbrechen
        this.activeRunnable = runnable;
        // Runs on the main looper's thread after 2000 ms; any earlier pending task was removed
        // first.
        handler.postDelayed(activeRunnable, 2000);
    }

    /**
     * Führt eine anstehende Aufgabe sofort direkt aus.
     */
    public void enforceImmediately() {
        // Copy into a local first, because cancel() clears activeRunnable before the task runs.
        Runnable runnable = activeRunnable;
        if (runnable != null) {
            cancel(); // Verhindert doppeltes Ausführen
            runnable.run();
        }
    }

    /**
     * Bricht die anstehende Aufgabe ab.
     */
    public void cancel() {
        if (activeRunnable != null) {
            handler.removeCallbacks(activeRunnable);
            activeRunnable = null;
        }
    }
}
