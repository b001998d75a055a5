/*
 * Plain holder pairing an id and name with an optional tag.
 */
package app.model

class IdNameTriple(val id: String, val name: String, val tag: String?)
