/*
 * Stand-in for the Unity engine's player lifecycle interface (the engine is the host program and is
 * not rebuilt). Only the shape the project uses.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
