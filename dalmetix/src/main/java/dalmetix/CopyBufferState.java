/*
 * The two states a pooled copy buffer moves between.
 */
package dalmetix;

public enum CopyBufferState
{
  Free,
  Allocated,
}
