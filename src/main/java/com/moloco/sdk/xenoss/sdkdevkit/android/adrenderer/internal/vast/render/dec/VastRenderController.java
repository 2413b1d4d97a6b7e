/*
 * Joins the VAST render base and ad renderer host contracts, and adds a state Flow and close().
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRendererHost;

import kotlinx.coroutines.flow.Flow;

public interface VastRenderController extends VastRenderBase, AdRendererHost {
    Flow observeState();

    void close();
}
