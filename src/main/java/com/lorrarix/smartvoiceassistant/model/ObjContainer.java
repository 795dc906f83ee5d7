package com.lorrarix.smartvoiceassistant.model;

/**
 * Mutable container to wrap any value in it.
 */
public class ObjContainer<T> {

    private T value;

    /**
     * Leaves value null, so isEmpty() is true until assign() is called.
     */
    public ObjContainer(){}

    /**
     * Basic constructor
     * @param initValue initial value to be set.
     */
    public ObjContainer(T initValue){
        value = initValue;
    }

    public void assign(T value){
        this.value = value;
    }

    /**
     * Get current value
     */
    public T get(){
        return this.value;
    }

    /**
     * Get value or other if this container empty
     */
    public T orElse(T other){
        // A stored null counts as empty and yields other.
        return this.value != null ? this.value : other;
    }

    public boolean isEmpty(){
        return value==null;
    }

    @Override
    public String toString() {
        // Returns null rather than the string "null" when empty.
        return value==null ? null : value.toString();
    }
}
