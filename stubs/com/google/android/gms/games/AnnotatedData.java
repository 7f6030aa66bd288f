package com.google.android.gms.games;

/** Stand-in for Google Play Games' result wrapper (the service is not rebuilt): holds a value or null. */
public class AnnotatedData<T> {
    private final T value;

    AnnotatedData(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
