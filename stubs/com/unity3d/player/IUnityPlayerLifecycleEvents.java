/*
 * Stand-in for the Unity engine's player lifecycle callback interface (com.unity3d.player), which
 * ships inside the Unity export and can't be had here. The activity hosting the player implements it.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
