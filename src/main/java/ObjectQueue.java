/**
 * FIFO queue of objects kept in a ring buffer whose capacity starts at 1024 and doubles whenever
 * an enqueue fills it, so the capacity stays a power of two and indexes wrap with a mask. The
 * route searches use it as their work queue.
 */
public final class ObjectQueue {
    Object[] items = new Object[1024];
    int tail;
    int head;
    int count;

    public final int size() {
        return this.count;
    }

    public final Object dequeue() {
        Object item = this.items[this.head];
        this.head = ++this.head & this.items.length - 1;
        --this.count;
        return item;
    }

    public final void enqueue(Object item) {
        this.items[this.tail] = item;
        this.tail = ++this.tail & this.items.length - 1;
        ++this.count;
        // ring buffer is full: double its size
        if (this.tail == this.head) {
            Object[] grown = new Object[this.items.length * 2];
            System.arraycopy(this.items, 0, grown, 0, this.tail);
            // Example with 1024 slots and head at 300: slots 0 to 299 stay in place, slots 300 to
            // 1023 move to 1324 to 2047, and head becomes 1324.
            System.arraycopy(this.items, this.head, grown, this.items.length + this.head, this.items.length - this.head);
            this.head += this.items.length;
            this.items = grown;
        }

    }
}
