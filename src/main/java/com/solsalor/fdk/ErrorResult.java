package com.solsalor.fdk;

/**
 * Base of the error results: what went wrong, as text.
 */
public class ErrorResult {

  private final String message;

  /**
   * Package-private, so only SDK subclasses create error results.
   */
  ErrorResult(String message) {
    this.message = message;
  }

  public String message() {
    return message;
  }
}
