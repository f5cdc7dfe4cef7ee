/*
 * Checked exception type with no fields, constructors or methods of its own.
 */
package com.solsalor.fdk;

public class slho extends Exception {
}
