package com.google.android.gms.games;

/** STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): only the members the SDK calls,: a loaded value. */
public final class AnnotatedData<T> {
    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
