package com.lt.plugin;

public interface Callback<T> {
    void onResult(T result);
}
