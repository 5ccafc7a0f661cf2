/*
 * Deprecated marker interface that declares no members.
 */
package app.model;

@Deprecated
public interface Tagged {}
