/*
 * Holds an int array with a count and offset, initially empty.
 */
package template;

class IndexBuffer
{

    public int data[];
    public int count;
    public int offset;

    public IndexBuffer()
    {
        data = null;
        count = 0;
        offset = 0;
    }
}
