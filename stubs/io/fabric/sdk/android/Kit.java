// Stand-in for the Fabric SDK, which no registry serves: a feature that Fabric.with starts (nothing is reported here).
package io.fabric.sdk.android;

public abstract class Kit {
}
