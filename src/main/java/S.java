/**
 * Reads the numbers kept as text in the record store.
 */
public class S {

    public static int parseInt(String p1)
        {
        return Integer.parseInt(p1);
        }
    }
