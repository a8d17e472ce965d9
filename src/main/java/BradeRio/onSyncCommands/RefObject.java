package BradeRio.onSyncCommands;

// Wraps a value so it can be passed by reference; read and write it through 'argvalue'.

public final class RefObject<T> {

    /**
     * Public and mutable, so a callee can replace the value the caller reads back.
     */
    public T argvalue;

    // Constructor
    public RefObject(T refarg) {
        argvalue = refarg;
    }
};
