package com.example.entity;

/**
 * Marks a block that holds seats: a {@link SeatEntity} standing in such a block stays; in any
 * other block (except an arcade stool) it removes itself.
 */
public interface SeatProvider {
}
