/*
 * Holds two boolean flags, both false until a caller sets them.
 */
package template;

public class BoolPair
    {
        public boolean first;
        public boolean second;

        public BoolPair()
        {
            first = false;
            second = false;
        }
    }
