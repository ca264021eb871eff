/*
 * Tracks one piece of background work bound to a GameEngine taken from EngineManager, and reports
 * start and end through optional callbacks that are always posted to the main thread. runAsync
 * registers an engine listener: its start acquires the owner and sets running, and its stop clears
 * both. stop marks the worker idle and releases it to EngineManager.
 */
package cab.shashki.app.service;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AsyncWorker {
    private final Handler handler;
    private final Function0<Unit> onStart;
    private final Function1<? super AsyncWorker, Unit> onEnd;
    private boolean running;
    private GameEngine owner;

    private static void runStartCallback(AsyncWorker worker){
        Function0<Unit> f = worker.onStart;
        if (f != null) f.invoke();
    }

    static private void runEndCallback(final AsyncWorker worker){
        Function1<? super AsyncWorker, Unit> f = worker.onEnd;
        if (f != null) f.invoke(worker);
    }

    public AsyncWorker(){
        this(null, null);
    }

    public AsyncWorker(Function0<Unit> onStart, Function1<? super AsyncWorker, Unit> onEnd) {
        this.handler = new Handler(Looper.getMainLooper());
        this.onStart = onStart;
        this.onEnd = onEnd;
    }

    public synchronized void runAsync(){
        // A worker that is already running does not register again; it only posts the start
        // callback once more.
        if (running){
            handler.post(() -> AsyncWorker.runStartCallback(this));
        } else {
            // A new listener is added on each call made while not running, because running becomes
            // true only when onStart fires.
            EngineManager.INSTANCE.addListener(new EngineManager.EngineListener() {
                @Override
                public void onStart() {
                    owner = EngineManager.INSTANCE.acquire(AsyncWorker.this);
                    running = true;
                    handler.post(() -> runStartCallback(AsyncWorker.this));
                }

                @Override
                public void onStop() {
                    owner = null;
                    running = false;
                    handler.post(() -> runEndCallback(AsyncWorker.this));
                }
            });
        }
    }

    public boolean isRunning(){
        return running;
    }

    public GameEngine getOwner(){
        return owner;
    }

    public synchronized void stop() {
        running = false;
        EngineManager.INSTANCE.release(this);
    }
}
