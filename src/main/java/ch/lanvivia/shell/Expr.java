/*
 * Holds one compiled fragment: Java code, a type name or '?' marker, and any constant text.
 */
package ch.lanvivia.shell;

class Expr {
  String code, type, constant;
  Expr(String code, String type, String constant) { this.code = code; this.type = type; this.constant = constant; }
  Expr(String code, String type) { this(code, type, null); }
  Expr(String code) { this(code, null, null); }
}
