/*
 * Delivers one-shot events on the main thread to observers bound to a lifecycle, skipping
 * observers whose owner is not started or resumed rather than queuing for them. Each registration
 * is wrapped in ObserverWrp, which listens to its owner's lifecycle, tracks isStartedNotPaused and
 * removes itself on destroy. Whenever a wrapper's state flips, refreshAnyObserverActive recomputes
 * whether any observer is active and calls the onAnyObserverActiveChanged hook only on
 * transitions. Optionally the last published value is kept for later reads.
 */
package com.bellenor.liban.base;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;

public class EventObservable<TData> implements LifecycleObserver {

    public interface EventObserver<TData> {
        void onEventObserved(TData data);
    }

    private final Handler handlerUi = new Handler(Looper.getMainLooper());
    private final ArrayList<ObserverWrp> observers = new ArrayList<>();
    private final boolean keepLastPublishedData;
    private boolean anyObserverActive = false;
    private TData lastPublishedDataIfKept;

    public EventObservable(boolean keepLastPublishedData) {
        this.keepLastPublishedData = keepLastPublishedData;
    }

    /**
     * Must be called on the main thread; an owner that is already destroyed is silently ignored.
     * Registering the same observer again with the same owner does nothing, but registering it
     * with a different owner throws IllegalStateException.
     */
    public void observe(LifecycleOwner lifecycleOwner, EventObserver<? super TData> observer) {
        assertIsMainThread();

        if (lifecycleOwner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            for (ObserverWrp s : observers) {
                if (s.observer == observer) {
                    if (s.owner != lifecycleOwner) {
                        throw new IllegalStateException();
                    }
                    return;
                }
            }

            observers.add(new ObserverWrp(lifecycleOwner, observer));
            // The wrapper's replayed start events ran before it was in the list.
            refreshAnyObserverActive();
        }
    }

    /**
     * Matches by identity and removes only the first match. The wrapper is also detached from its
     * owner's lifecycle so it gets no further callbacks.
     */
    public void removeObserver(EventObserver<? extends TData> observer) {
        assertIsMainThread();
        for (int i = 0; i < observers.size(); i++) {
            ObserverWrp s = observers.get(i);
            if (s.observer == observer) {
                s.owner.getLifecycle().removeObserver(s);
                observers.remove(i);
                break;
            }
        }
        refreshAnyObserverActive();
    }

    /**
     * May be called from any thread, because storing and delivery are posted to the main looper.
     * Events published while no observer is active reach nobody, though the kept value is still
     * updated.
     */
    public void publishEvent(TData data) {
        handlerUi.post(() -> {
            if (keepLastPublishedData) {
                lastPublishedDataIfKept = data;
            }
            // A copy, so an observer may remove itself or observe again from its callback.
            for (ObserverWrp s : new ArrayList<>(observers)) {
                if (s.isStartedNotPaused) {
                    s.observer.onEventObserved(data);
                }
            }
        });
    }

    public TData getLastPublishedDataIfKept() {
        return lastPublishedDataIfKept;
    }

    public boolean isAnyObserverActive() { return anyObserverActive; }


    /**
     * Adding itself in the constructor makes the lifecycle replay past events immediately, so a
     * wrapper for an already started owner begins as active; observe then refreshes the aggregate.
     */
    private class ObserverWrp implements LifecycleObserver {
        final LifecycleOwner owner;
        final EventObserver<? super TData> observer;
        boolean isStartedNotPaused = false;

        ObserverWrp(LifecycleOwner owner, EventObserver<? super TData> observer) {
            this.owner = owner;
            this.observer = observer;

            owner.getLifecycle().addObserver(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        private void onStart() {
            setStartedNotPaused(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        private void onResume() {
            setStartedNotPaused(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        private void onPause() {
            setStartedNotPaused(false);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        private void onStop() {
            setStartedNotPaused(false);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        private void onDestroy() {
            setStartedNotPaused(false);

            owner.getLifecycle().removeObserver(this);
            observers.remove(this);
        }

        private void setStartedNotPaused(boolean isStartedNotPaused) {
            if (this.isStartedNotPaused != isStartedNotPaused) {
                this.isStartedNotPaused = isStartedNotPaused;
                refreshAnyObserverActive();
            }
        }
    }

    private void assertIsMainThread() {
        boolean isMainThread;
        // Looper.isCurrentThread exists from API 23, so older versions compare the looper's thread
        // with the current one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            isMainThread = handlerUi.getLooper().isCurrentThread();
        else
            isMainThread = Thread.currentThread().equals(handlerUi.getLooper().getThread());
        if (!isMainThread) {
            throw new IllegalStateException("This method can be executed on main thread only");
        }
    }

    private void refreshAnyObserverActive() {
        boolean anyObserverActive = false;
        for (ObserverWrp o : observers) {
            if (o.isStartedNotPaused) {
                anyObserverActive = true;
                break;
            }
        }
        if (this.anyObserverActive != anyObserverActive) {
            this.anyObserverActive = anyObserverActive;
            onAnyObserverActiveChanged(anyObserverActive);
        }
    }

    /**
     * Called on the main thread whenever the aggregate flips, for example from false to true when
     * the first observer's owner starts.
     */
    protected void onAnyObserverActiveChanged(boolean anyObserverActive) {}
}
