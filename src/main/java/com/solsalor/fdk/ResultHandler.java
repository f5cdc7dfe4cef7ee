package com.solsalor.fdk;

/**
 * Receives the result of a process started through one of the builders.
 */
public interface ResultHandler<T> {
  /**
   * T is the result type named by the builder step, such as PurchaseErrorResult.
   */
  void handle(T result);
}
