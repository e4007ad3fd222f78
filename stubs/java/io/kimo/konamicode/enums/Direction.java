// Stand-in for the konamicode library's enum (not served by a registry): the swipe directions of the code.
package io.kimo.konamicode.enums;

public enum Direction { UP, DOWN, LEFT, RIGHT }
