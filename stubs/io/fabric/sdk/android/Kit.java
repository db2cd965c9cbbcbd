// Stand-in for Fabric's Kit (not served): the type of the kits handed to Fabric.with. It carries
// nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
