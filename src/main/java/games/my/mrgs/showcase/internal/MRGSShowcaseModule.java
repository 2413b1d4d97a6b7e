/*
 * Connects the showcase to the service lifecycle. On init it takes the MRGSShowcaseImpl singleton
 * and registers for replies to the campaign check and test campaign requests. On the first app
 * start it begins a non-forced load, and it routes transfer results back to the showcase. Replies
 * are parsed here, and only their 'response' object is passed on; a parse failure or a missing
 * object takes the same failure path as a transport error.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.showcase.MRGSShowcase;

import java.util.Map;

import org.json.JSONObject;

final class MRGSShowcaseModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate,
		MRGSRemoteConfig.OnUpdateConfigListener
{
	private MRGSShowcaseImpl showcase;
	private boolean onAppStartCalled = false;

	@Override
	public boolean init(MRGService service, MRGServiceParams params, Map moduleOptions, Map localConfig)
	{
		MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);
		showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
		MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
		serviceImpl.registerTransferManagerDelegate("iuas_check_campaign", this);
		serviceImpl.registerTransferManagerDelegate("iuas_test_campaign", this);
		return true;
	}

	@Override
	public String getName()
	{
		return MRGSModules.SHOWCASE.moduleName;
	}

	public String getVersion()
	{
		return "6.38.4";
	}

	public String getBuild()
	{
		return String.valueOf(11443);
	}

	@Override
	public void onAppStart(Activity activity)
	{
		// Guarded so that only the first app start of this module instance triggers a load.
		if (showcase != null && ! onAppStartCalled) {
			showcase.loadContent(false);
			onAppStartCalled = true;
		}
	}

	@Override
	public void uploadFinished(String response, MRGSMap params)
	{
		// Other transfers can also reach this delegate; only requests with a showcase entry under
		// SENDING_PARAMS are handled.
		if (isShowcaseRequest(params)) {
			JSONObject step1;
			try {
				step1 = new JSONObject(response);
			} catch (Exception e) {
				String error = "failed to parse json, cause: " + e.getMessage();
				uploadFailed(null, error, params);
				return;
			}
			final JSONObject slider = step1.optJSONObject("response");
			if (slider == null) {
				uploadFailed(null, "no 'response' in " + response, params);
				return;
			}
			if (showcase != null) {
				showcase.processContentCheck(slider);
			}
		}
	}

	@Override
	public void uploadFailed(MRGSMap response, String cause, MRGSMap params)
	{
		if (isShowcaseRequest(params)) {
			if (showcase != null) {
				showcase.onRequestFailure(response, cause, params);
			}
		}
	}

	private boolean isShowcaseRequest(MRGSMap map)
	{
		// A null map counts as not a showcase request.
		return map != null && map.getFromPath("SENDING_PARAMS", "showcase") != null;
	}

	@Override
	public String getVersionString()
	{
		return getVersion() + ":" + getBuild();
	}

	@Override
	public void onConfigUpdated(MRGSConfig config)
	{
		// Forwards without a null check, so init must have run first.
		showcase.onConfigUpdated(config);
	}
}
