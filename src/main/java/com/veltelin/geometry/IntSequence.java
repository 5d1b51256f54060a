/*
 * Int sequence usable as a hash or sorted key, with a running alternating-sign sum as its hash so
 * hashCode costs nothing extra. add appends and updates the hash, and clear resets both. equals
 * and compareValues look at size first and then at the elements in order. Floats are stored by
 * their raw bit patterns, so two floats match only if their bits do.
 */
package com.veltelin.geometry;

class IntSequence implements Comparable<IntSequence> {
  private int[] values = null;

  private int size = 0;

  /**
   * Elements at even indices are added and those at odd indices subtracted; adding 5 then 3 gives
   * 2.
   */
  private int hash = 0;

  public IntSequence() {
    this.values = new int[1 << 2];
  }

  public IntSequence(int capacity) {
    this.values = new int[capacity];
  }

  public int compareValues(IntSequence other) {
    int result = 0;
    // A shorter sequence sorts first; for equal lengths the first differing element decides by its
    // difference.
    if (this.size != other.size)
      result = this.size - other.size;
    else {
      for (int i = 0; i < this.size; i++) {
        int diff = this.values[i] - other.values[i];
        if (diff == 0)
          continue;
        result = diff;
        break;
      }
    }
    return result;
  }

  public void clear() {
    // Only size and hash are reset; the array keeps its capacity and old contents, which add
    // overwrites.
    this.size = 0;
    this.hash = 0;
  }

  public void addFloat(float v) {
    add(Float.floatToRawIntBits(v));
  }

  public void add(int value) {
    if (this.size == this.values.length) {
      // Capacity doubles, so the default of 4 grows to 8, then 16.
      int[] grown = new int[this.values.length * 2];
      for (int i = 0; i < size; i++)
        grown[i] = this.values[i];
      this.values = grown;
    }
    this.values[this.size] = value;
    this.size = (this.size + 1);
    if ((this.size & 1) == 1)
      hash += value;
    else
      hash -= value;
  }

  @Override
  public int compareTo(IntSequence other) {
    return compareValues(other);
  }

  @Override
  public boolean equals(Object other) {
    boolean equal = false;
    if (other instanceof IntSequence) {
      IntSequence sequence = (IntSequence) other;
      // Size and hash act as a cheap filter, and elements are compared one by one only when both
      // match.
      if ((this.size == sequence.size) && (this.hash == sequence.hash)) {
        equal = true;
        for (int i = 0; i < this.size; i++)
          if (this.values[i] != sequence.values[i]) {
            equal = false;
            break;
          }
      }
    }
    return equal;
  }

  @Override
  public int hashCode() {
    return this.hash;
  }

  public String toString() {
    // The text is the hash, so unequal sequences can print the same.
    return String.valueOf(hashCode());
  }
}
