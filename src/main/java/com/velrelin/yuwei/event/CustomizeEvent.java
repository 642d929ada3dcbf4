/*
 * Event object carrying a single public, mutable name string.
 */
package com.velrelin.yuwei.event;

public class CustomizeEvent {
    public String name;

    public CustomizeEvent(String name){
        this.name = name;
    }
}
