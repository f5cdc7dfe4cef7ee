package com.priterex.essentialkit.utilities.common.interfaces;

/**
 * A plug-in feature, named for logs and messages.
 */
public interface IFeature {
    String getFeatureName();
}
