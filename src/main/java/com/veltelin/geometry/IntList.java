/*
 * Growable list of primitive ints that appends at the end and reads by index.
 */
package com.veltelin.geometry;

public class IntList {
  private int[] data = new int[10];

  private int count = 0;

  public int size() {
    return count;
  }

  public void add(int value) {
    if (this.count >= this.data.length) {
      // Capacity grows by the current count, but by at most 32768 per step, so 10 becomes 20, then
      // 40.
      int[] grown = new int[(this.count)
          + Math.min(1 << 15, this.count)];
      System.arraycopy(this.data, 0, grown, 0, this.count);
      this.data = grown;
    }
    this.data[this.count] = value;
    this.count += 1;
  }

  public int get(int index) {
    // Only the upper bound is checked here; a negative index fails at the array access itself.
    if (index >= this.count)
      throw new ArrayIndexOutOfBoundsException(index);
    return this.data[index];
  }
}
