/*
 * Records whether loadContent and showContent were ever called on the showcase, and renders those
 * flags as a text block for the integration check report, with isEnabled always true.
 */
package games.my.mrgs.showcase.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class ShowcaseDiagnostic extends DiagnosticInfo
{

	private boolean isLoadContentCalled;
	private boolean isShowContentCalled;

	private ShowcaseDiagnostic() {}

	public void loadContent()
	{
		isLoadContentCalled = true;
	}

	public void showContent()
	{
		isShowContentCalled = true;
	}

	@Override
	public String getIntegrationResult()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MRGSShowcase{\n");
		builder.append("\tisEnabled: ").append(true).append("\n");
		builder.append("\tisLoadContentCalled: ").append(isLoadContentCalled).append("\n");
		builder.append("\tisShowContentCalled: ").append(isShowContentCalled).append("\n");
		builder.append("}");
		return builder.toString();
	}
}
