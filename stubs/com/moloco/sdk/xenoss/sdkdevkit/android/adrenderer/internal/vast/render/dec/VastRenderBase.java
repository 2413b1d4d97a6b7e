// Stand-in for Moloco's ad SDK type VastRenderBase (the SDK is not served). The project's
// VastRenderController extends it and uses none of its members, so it declares none.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

public interface VastRenderBase {
}
