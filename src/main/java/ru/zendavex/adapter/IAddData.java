/*
 * Lets an adapter append a batch of items and report an int count.
 */
package ru.zendavex.adapter;

import java.util.Collection;

public interface IAddData<E> {
    public int addData(Collection<? extends E> data);
}
