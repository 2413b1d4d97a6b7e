package games.my.mrgs;

/** A purchase made outside the supported stores, reported with MRGSPurchaseEvent.custom. */
public class MRGSRevenue {
}
