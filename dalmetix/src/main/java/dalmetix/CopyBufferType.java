/*
 * Storage kinds a copy buffer can use for its data.
 */
package dalmetix;

public enum CopyBufferType {
  StaticByteBuffer,
  DynamicByteBuffer,
  ByteArray,
}
