/*
 * Empty marker interface; BasePlayer keeps a field of this type.
 */
package com.elvator.player;

public interface PlayerMarker {
}
