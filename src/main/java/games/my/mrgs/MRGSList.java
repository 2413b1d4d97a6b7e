package games.my.mrgs;

import java.util.ArrayList;

/** The SDK's list type; JSON arrays are read into it. Raw on purpose: callers take it as any list. */
@SuppressWarnings("rawtypes")
public class MRGSList extends ArrayList {

    public MRGSList() {
        super();
    }

    public MRGSList(int capacity) {
        super(capacity);
    }
}
