// Stand-in for the konamicode library's enum (not served by a registry): the buttons of the code.
package io.kimo.konamicode.enums;

public enum Button { A, B, START }
