/*
 * Holds two parallel arrays from one query, keys and their display captions, where index i of each
 * array describes the same row.
 */
package st.brothas.mtgoxwidget.widget;

public class CoinEntity
{
    private String[] keys;
    private String[] captions;

    public CoinEntity(String[] keys, String[] captions)
    {
        this.keys = keys;
        this.captions = captions;
    }

    public String[] getKeys()
    {
        return keys;
    }

    public String[] getCaptions()
    {
        return captions;
    }
}
