package app.data;

/** A holder of named values (AttributeMap). */
public interface ValueHolder {}
