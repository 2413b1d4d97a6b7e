/*
 * A minimal read and write contract for one value of type Data, which lets HistoryManager take
 * HistoryStorage or any other implementation.
 */
package games.my.mrgs.showcase.internal.history;

interface Storage<Data> {
    Data read();
    void write(Data data);
}
