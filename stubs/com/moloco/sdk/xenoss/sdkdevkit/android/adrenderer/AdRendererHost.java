// Stand-in for Moloco's ad SDK type AdRendererHost (the SDK is not served). The project's
// VastRenderController extends it and uses none of its members, so it declares none.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer;

public interface AdRendererHost {
}
