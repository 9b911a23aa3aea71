package com.garvovia.shared.utilities;

/**
 * Holder of a value that a method hands back to its caller through a
 * parameter.
 *
 * @param <T> type of the held value.
 */
public class Out<T> {
    /**
     * the held value.
     */
    private T m_value;

    /**
     * gets the held value.
     *
     * @return the value set last, or null.
     */
    public T get() {
        return m_value;
    }

    /**
     * sets the held value.
     *
     * @param value the new value.
     */
    public void set(T value) {
        m_value = value;
    }
}
