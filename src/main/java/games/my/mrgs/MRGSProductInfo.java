package games.my.mrgs;

/** A store product passed with a purchase event. */
public class MRGSProductInfo {
}
