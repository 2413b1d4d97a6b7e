/*
 * The package-private concrete type for MRGSCOPPAParameters, with nothing added.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

final class COPPAParameters extends MRGSCOPPAParameters {
}
