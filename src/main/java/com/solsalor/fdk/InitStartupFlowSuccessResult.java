/*
 * Holds no data; receiving it means the startup flow finished and billing may start.
 */
package com.solsalor.fdk;

public class InitStartupFlowSuccessResult {
}
