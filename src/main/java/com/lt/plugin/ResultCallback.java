package com.lt.plugin;

public interface ResultCallback<T, R> {
    R onResult(T result);
}
