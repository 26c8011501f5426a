/*
 * Routes events to handlers registered per event class, running each handler through the executor
 * stored with it. Until a() is called, published events are only queued; a() then switches the
 * object to direct delivery and replays the queue in arrival order. Subscription, the queue check
 * and the queue swap all lock on the same monitor.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {
    // executor used when a handler is subscribed without one
    private final Executor c;
    // events published before the queue is drained; null once drained
    private Queue<Event<?>> b = new ArrayDeque<>();
    // handlers and their executors per event type
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> a = new HashMap<>();

    zzh( Executor defaultExecutor ) {
        this.c = defaultExecutor;
    }

    /**
     * While the queue field is non-null the event is only appended and no handler runs; once the
     * queue is drained, each handler registered for the event's class gets its own task on its
     * executor.
     */
    public void a( Event<?> event ) {
        Preconditions.checkNotNull( event );

        synchronized ( this ) {
            if ( b != null ) {
                b.add( event );
                return;
            }
        }

        // Handlers are looked up by event.a(), so a class with no subscribers gives an empty set
        // and nothing is executed.
        for ( Map.Entry<EventHandler<Object>, Executor> entry : b( event ) ) {
            entry.getValue().execute( () -> ( (EventHandler) entry.getKey() ).a( event ) );
        }
    }

    /**
     * Returns the entries of the per-class handler map, or an empty set when no handler was ever
     * registered for that class.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> b( Event<?> event ) {
        Map<EventHandler<Object>, Executor> subscribers = a.get( event.a() );
        if ( subscribers == null ) {
            return Collections.emptySet();
        }
        return subscribers.entrySet();
    }

    @Override
    public synchronized <T> void a( Class<T> type, Executor executor, EventHandler<? super T> handler ) {
        Preconditions.checkNotNull( type );
        Preconditions.checkNotNull( handler );
        Preconditions.checkNotNull( executor );

        // The per-class map is created on first subscription; subscribing the same handler again
        // replaces its executor, since the handler is the map key.
        if ( !a.containsKey( type ) ) {
            a.put( type, new ConcurrentHashMap<>() );
        }

        a.get( type ).put( ( EventHandler<Object> ) handler, executor );
    }

    @Override
    public <T> void a( Class<T> type, EventHandler<? super T> handler ) {
        // Falls back to the executor given at construction.
        a( type, c, handler );
    }

    // Publishes the queued events and stops queueing.
    final void a() {
        // Taking the queue and nulling the field under the lock makes later publishes dispatch
        // directly, and a second call finds null and does nothing.
        Queue<Event<?>> pending = null;
        synchronized ( this ) {
            if ( b != null ) {
                pending = b;
                b = null;
            }
        }

        if ( pending != null ) {
            // Each queued event goes back through a(event), which now sees a null queue and
            // dispatches at once.
            for ( Event<?> event : pending ) {
                a( event );
            }
        }
    }

}
