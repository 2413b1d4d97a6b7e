package games.my.mrgs;

/** Settings object of one module, handed to MRGService's init keyed by its class. */
public interface MRGSModuleParams {
    MRGSModuleParams copy();
}
