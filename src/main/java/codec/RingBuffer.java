/*
 * Fixed-size byte ring where write appends after the last written slot, wrapping modulo the
 * capacity, and records where that write began and ended. Reads take any logical index and fold it
 * with the same modulo.
 */
package codec;

public class RingBuffer {
    /**
     * Because the lock is static, writes on every instance share it.
     */
    private static final Object lock = new Object();

    private byte[] buffer;
    private int capacity;
    private int head = -1;
    private int tail = -1;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        buffer = new byte[capacity];
    }

    public byte byteAt(int logicalIndex)
    {
        return this.buffer[logicalIndex % buffer.length];
    }

    public byte[] readBytes(int logicalIndex, int byteCount)
    {
        byte[] result = new byte[byteCount];

        for (int i = 0; i < byteCount; ++i, ++logicalIndex)
        {
            result[i] = this.buffer[logicalIndex % buffer.length];
        }

        return result;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getTail() {
        return tail;
    }

    public void write(byte[] bytes) {
        int startIndex;
        int position;

        synchronized (lock) {
            // The first write starts at index 0, since tail begins at -1.
            startIndex = (++tail);
            position = startIndex;

            for (int i = 0; i < bytes.length; ++i, ++position)
            {
                buffer[position % buffer.length] = bytes[i];
            }

            // adjust head and tail
            head = startIndex % buffer.length;
            // Example: with capacity 8 and tail 6, writing 3 bytes fills slots 7, 0 and 1, leaving
            // head 7 and tail 1.
            tail = (head + bytes.length - 1) % buffer.length;
        }
    }
}
