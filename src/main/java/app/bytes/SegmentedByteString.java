package app.bytes;

import java.util.Arrays;

/**
 * Bytes shared with the source segments, not copied. segments[i] is a segment's backing array;
 * directory[i] is the cumulative end offset of segment i, and directory[segments.length + i] is
 * where its bytes start inside segments[i].
 */
final class SegmentedByteString extends ByteString {
  final transient byte[][] segments;
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    // Fails when byteCount exceeds the bytes the buffer holds.
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        // An empty segment would repeat an end offset in the directory, and the binary search
        // would then have duplicate keys.
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    segments = new byte[segmentCount][];
    // Example: segments holding 3 and 5 bytes with byteCount 6 give end offsets {3, 6} followed by
    // the two start positions.
    directory = new int[segmentCount * 2];
    offset = 0;
    int segmentNumber = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentNumber] = s.data;
      offset += s.limit - s.pos;

      // Despite sharing more bytes, only report having up to byteCount.
      // this way, byteCount is authoritative for size, hashCode, etc.
      directory[segmentNumber] = offset > byteCount ? byteCount : offset;
      directory[segments.length + segmentNumber] = s.pos;
      // The data arrays are now referenced from here as well, so the segment is flagged shared.
      s.shared = true;
      segmentNumber++;
    }
  }

  /** Returns the index of the segment that contains {@code pos}. */
  private int segmentIndex(int pos) {
    // Searching for pos + 1 maps a position to the first segment whose end exceeds it. With ends
    // {3, 6}, pos 2 finds 3 at index 0, and pos 3 misses 4 with insertion point 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  @Override
  public byte byteAt(int pos) {
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
    int segmentPos = directory[segments.length + segment];
    return segments[segment][pos - segmentOffset + segmentPos];
  }

  @Override
  public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override
  public String utf8() {
    return toByteString().utf8();
  }

  @Override
  void write(Buffer buffer) {
    int s = 0;
    int segOffset = 0;
    // segOffset trails one segment behind, so directory[s] - segOffset is segment s's length.
    for (int i = segments.length; s < i; segOffset = directory[s], s++) {
      int segPos = directory[i + s];
      int segmentSize = directory[s] - segOffset;

      // The new segments point at the same arrays and are appended to the buffer's circular list.
      Segment segment = new Segment(segments[s], segPos, segPos + segmentSize);
      if (buffer.head == null) {
        buffer.head = segment.prev = segment.next = segment;
      } else {
        buffer.head.prev.push(segment);
      }
    }
    // After the loop, segOffset equals the total size.
    buffer.size += segOffset;
  }

  @Override
  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount) return false;
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      // This is the bytes left in segment s from offset, which is directory[s] - offset, capped at
      // what remains to compare.
      int stepSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
      int segmentPos = offset - segmentOffset + directory[segments.length + s];
      if (!other.rangeEquals(otherOffset, segments[s], segmentPos, stepSize)) return false;
      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
    }
    return true;
  }

  @Override
  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) return false;
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int stepSize = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);
      int segmentPos = offset - segmentOffset + directory[segments.length + s];
      if (!Util.rangeEquals(segments[s], segmentPos, other, otherOffset, stepSize)) return false;
      offset += stepSize;
      otherOffset += stepSize;
      byteCount -= stepSize;
    }
    return true;
  }

  @Override
  public String base64() {
    return toByteString().base64();
  }

  @Override
  public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override
  public ByteString toAsciiUppercase() {
    return toByteString().toAsciiUppercase();
  }

  @Override
  public ByteString reversed() {
    return toByteString().reversed();
  }

  @Override public boolean equals(Object o) {
    return o == this
        || o instanceof ByteString
        && ((ByteString) o).size() == size()
        && rangeEquals(0, (ByteString) o, 0, size());
  }

  @Override
  public String hex() {
    return toByteString().hex();
  }

  @Override
  public ByteString sha256() {
    return toByteString().sha256();
  }

  @Override
  public int size() {
    return directory[segments.length - 1];
  }

  @Override
  public int hashCode() {
    // A hash of 0 is treated as not yet computed, so content hashing to 0 is recomputed on every
    // call.
    int result = hash;
    if (result != 0) return result;

    result = 1;
    // Only the reported bytes are hashed, so equal content split into different segments hashes
    // the same.
    for (int s = 0, i = segments.length, segOffset = 0; s < i; segOffset = directory[s], s++) {
      byte[] segment = segments[s];
      int segPos = directory[i + s];
      int segPosLimit = segPos + (directory[s] - segOffset);
      for (int j = segPos; j < segPosLimit; j++) {
        result = 31 * result + segment[j];
      }
    }
    hash = result;
    return result;
  }

  @Override
  public byte[] toByteArray() {
    byte[] data = new byte[directory[segments.length - 1]];
    int s = 0;
    int segOffset = 0;
    for (int i = segments.length; s < i; segOffset = directory[s], s++) {
      int segPos = directory[i + s];
      int segmentSize = directory[s] - segOffset;
      // segOffset is the destination index, because it counts the logical bytes copied before
      // segment s.
      System.arraycopy(segments[s], segPos, data, segOffset, segmentSize);
    }
    return data;
  }

  @Override
  public String toString() {
    return toByteString().toString();
  }

}
