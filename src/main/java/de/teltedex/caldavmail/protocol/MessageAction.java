/*
 * Names the per-message actions; the enum carries no behavior.
 */
package de.teltedex.caldavmail.protocol;

public enum MessageAction {
    DELETE,
    TOGGLE_READ
}
