/*
 * Plain holder for rectangle edges plus width, height and depth, all starting at zero.
 */
package template;

public class Box
    {
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int width;
        public int height;
        public int depth;

        public Box()
        {
        }
    }
