// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer. Not shipped.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
