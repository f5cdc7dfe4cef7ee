package com.solsalor.fdk.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the events posted by FlexionProxyActivity to the modules waiting for them, on the thread
 * that posts.
 */
public class EventBus {

  public interface Subscriber {
    void onEvent(Object event);
  }

  private static final EventBus INSTANCE = new EventBus();

  /**
   * post iterates a snapshot, so subscribers may unregister inside onEvent. The same subscriber
   * added twice gets each event twice.
   */
  private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

  public static EventBus getInstance() {
    return INSTANCE;
  }

  public void register(Subscriber subscriber) {
    subscribers.add(subscriber);
  }

  public void unregister(Subscriber subscriber) {
    // Removes only one occurrence of a subscriber.
    subscribers.remove(subscriber);
  }

  public void post(Object event) {
    for (Subscriber subscriber : subscribers) {
      subscriber.onEvent(event);
    }
  }
}
