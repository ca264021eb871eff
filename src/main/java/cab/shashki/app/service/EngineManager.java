/*
 * Shares one engine among screens, always under this object's lock. Registering the first listener
 * creates the engine, and holders then acquire it with a token and release it later. It is started
 * when the token set grows to one and paused when the set empties. stopEngine pauses the engine,
 * shuts it down and calls onStop on each listener, then forgets listeners, tokens and the engine,
 * so the next addListener builds a new one.
 */
package cab.shashki.app.service;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class EngineManager {
    private static EngineImpl engine;
    public static final EngineManager INSTANCE = new EngineManager();
    private static final List<EngineListener> listeners = new ArrayList<>();
    /**
     * A set, so acquiring twice with the same token counts once and a single release undoes it.
     */
    private static final Set<Object> activeTokens = new LinkedHashSet<>();
    private static boolean engineStarted = false;

    private EngineManager() {
    }

    public interface EngineListener {
        void onStart();

        void onStop();
    }

    public final GameEngine acquire(Object token) {
        Intrinsics.checkNotNullParameter(token, "b");
        EngineImpl current;
        synchronized (this) {
            Set<Object> tokens = activeTokens;
            tokens.add(token);
            // The first holder starts the engine
            if (tokens.size() == 1) {
                // Until a listener has been added the engine is null, so nothing starts and
                // acquire returns null.
                EngineImpl engineImpl = engine;
                if (engineImpl != null) {
                    engineImpl.startEngine();
                }
            }
            current = engine;
        }
        return current;
    }

    public final void addListener(EngineListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        synchronized (this) {
            listeners.add(listener);
            // Every listener gets onStart at once; only the first one since the last stop also
            // creates the engine.
            if (!engineStarted) {
                engine = new EngineImpl();
                engineStarted = true;
                listener.onStart();
                return;
            }
            listener.onStart();
        }
    }

    public final void stopEngine() {
        synchronized (this) {
            if (engineStarted) {
                EngineImpl engineImpl = engine;
                if (engineImpl != null) {
                    engineImpl.pauseEngine();
                }
                EngineImpl engineImpl2 = engine;
                if (engineImpl2 != null) {
                    engineImpl2.shutdown();
                }
                Iterator<EngineListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().onStop();
                }
                listeners.clear();
                // the holders of the old engine acquire the fresh one again, which starts it
                activeTokens.clear();
                engine = null;
                engineStarted = false;
                return;
            }
            // Without a started engine, listeners still receive onStop but stay registered.
            Iterator<EngineListener> it2 = listeners.iterator();
            while (it2.hasNext()) {
                it2.next().onStop();
            }
        }
    }

    public final void release(Object token) {
        Intrinsics.checkNotNullParameter(token, "b");
        synchronized (this) {
            // Releasing a token that was never acquired still pauses the engine when no holders
            // remain.
            activeTokens.remove(token);
            // The last holder pauses the engine
            if (activeTokens.isEmpty()) {
                EngineImpl engineImpl = engine;
                if (engineImpl != null) {
                    engineImpl.pauseEngine();
                }
            }
        }
    }
}
