/*
 * Provides the lifecycle, saved-state and view-model owners that an overlay's ComposeView needs in
 * its view tree. start must run before the frame is attached, and destroy runs on a failed attach.
 * destroy can be called repeatedly.
 */
package com.dradedex.agent.cap.phone.a11y

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * [OverlayHost.open] 贴上 ComposeView 所需的 Lifecycle / SavedState / ViewModel 三组 Owner。
 */
class OverlayOwners : SavedStateRegistryOwner,
    ViewModelStoreOwner {
    /**
     * Starts in INITIALIZED; only start and destroy move it.
     */
    private val registry = LifecycleRegistry(this)
    private val saved = SavedStateRegistryController.create(this)
    override val viewModelStore = ViewModelStore()
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry
        get() = saved.savedStateRegistry

    /** 恢复 SavedState 并把生命周期推到 RESUMED。 */
    fun start() {
        // Saved-state restore must happen while the lifecycle is still below STARTED, so it runs
        // before the state change. Null means nothing is restored.
        saved.performRestore(null)
        // Jumping from INITIALIZED to RESUMED dispatches ON_CREATE, ON_START and ON_RESUME in
        // turn.
        registry.currentState = Lifecycle.State.RESUMED
    }

    /**
     * 切到 DESTROYED 并 [ViewModelStore.clear]。幂等：已 DESTROYED 直接返回。
     */
    fun destroy() {
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        // The registry rejects a move from INITIALIZED straight to DESTROYED, so it steps through
        // CREATED first.
        if (registry.currentState == Lifecycle.State.INITIALIZED) {
            registry.currentState = Lifecycle.State.CREATED
        }
        registry.currentState = Lifecycle.State.DESTROYED
        // The store is cleared after the lifecycle ends, releasing any view models the overlay
        // content created.
        viewModelStore.clear()
    }
}
