/*
 * A single kind; definitions built for incomplete purchases are always IN_APP.
 */
package com.solsalor.fdk;

public enum ItemType {
  IN_APP
}
