/*
 * Deprecated ValueHolder exposing a public, mutable String-to-Object HashMap.
 */
package app.model;

import java.util.HashMap;

import app.data.ValueHolder;

@Deprecated
public final class AttributeMap implements ValueHolder {
    public final HashMap<String, Object> values = new HashMap<>();
}
