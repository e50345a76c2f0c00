/*
 * Decodes a packed sprite description from a byte array and draws its frames with MIDP Graphics.
 * load fills parallel arrays for image parts (source rectangles), for frames (anchor, size and a
 * list of cells placed at offsets) and for sequences (frame, duration, offset and flags per
 * entry); the flags word chooses one-byte or two-byte width for most fields. Drawing runs from
 * drawSequenceEntry to drawFrame to drawCells, which walks a frame's cells, recurses into cells
 * that reference other frames, and copies part rectangles out of buffer's selected image.
 * tableIndex picks a row of frameTable that remaps part indices, and load must run before any
 * other method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSet {

    /**
     * Bit set read from the first two bytes; each bit either turns on an optional block or
     * switches a field from one-byte to two-byte encoding, and the accessors test the same bits
     * again after loading.
     */
    private short flags;

    private short partCount;

    /**
     * Source rectangle of each part inside the buffer's image, indexed by part number after
     * remapping through frameTable.
     */
    private short[] partX;
    private short[] partY;
    short[] partWidth;
    short[] partHeight;
    short frameCount;
    /**
     * Only one array of each byte/short pair is allocated, chosen by flags 0x1000 and 0x2000, so
     * read anchors through anchorX and anchorY rather than directly.
     */
    private short[] anchorXShorts;
    private byte[] anchorXBytes;
    private short[] anchorYShorts;
    private byte[] anchorYBytes;
    short[] frameWidths;
    short[] frameHeights;

    /**
     * Per frame: number of cells, and for each cell a part or frame index, a position relative to
     * the frame origin and transform flags.
     */
    private short[] cellCounts;
    short[][] cellIndices;
    private short[][] cellXShorts;
    private byte[][] cellXBytes;
    private short[][] cellYShorts;
    private byte[][] cellYBytes;
    private byte[][] cellFlags;

    private short sequenceCount;
    /**
     * Per sequence, indexed by entry: frame shown, x/y offset (turned into per-entry deltas by
     * load), duration and transform flags.
     */
    short[] sequenceLengths;
    short[][] sequenceFrames;
    short[][] sequenceDx;
    short[][] sequenceDy;
    short[][] sequenceDurations;
    byte[][] sequenceFlags;

    private short frameTableCount;
    /**
     * Row 0 is the identity; rows 1..frameTableCount give a replacement part for each original
     * part index.
     */
    private short[][] frameTable;

    /**
     * Row of frameTable that drawCells uses to map a cell's part index to the part actually drawn.
     */
    short tableIndex;
    /**
     * Passed to buffer.select before each part is drawn.
     */
    int imageIndex;
    /**
     * Per frame, positions of marker cells relative to the frame anchor; a row stays null for a
     * frame with no markers.
     */
    short[][] markerX;
    short[][] markerY;
    ImageBuffer buffer;

    /**
     * Drops references to the decoded arrays; load calls it first and then allocates every array
     * again.
     */
    final void clear() {
        partX = partY = partWidth = partHeight = null;
        frameWidths = frameHeights = null;
        anchorXShorts = null;
        anchorXBytes = null;
        anchorYShorts = null;
        anchorYBytes = null;
        cellIndices = null;
        cellYShorts = cellXShorts = null;
        cellYBytes = cellXBytes = null;
        cellFlags = null;
        sequenceLengths = null;
        sequenceFrames = null;
        sequenceDx = sequenceDy = sequenceDurations = null;
        sequenceFlags = null;
        cellCounts = null;
    }

    // The flag bits choose between byte and short encoding for each field.
    final void load(byte[] b, int offset) {
        // Fields are read in a fixed order, advancing offset by one or two bytes per value, so
        // every flag test here must match the data's layout; reading one field at the wrong width
        // shifts every field after it.
        clear();
        flags = (short) DataUtil.readShort(b, offset);
        offset += 2;
        if ((flags & 0x4) == 0) {
            // Bit 0x4 also sets the width of the frameTable entries read at the end.
            partCount = DataUtil.readByte(b, offset);
            offset++;
        } else {
            partCount = (short) DataUtil.readShort(b, offset);
            offset += 2;
        }
        partX = new short[partCount];
        partY = new short[partCount];
        partWidth = new short[partCount];
        partHeight = new short[partCount];
        for (int i = 0; i < partCount; i++) {
            if ((flags & 0x1) == 0) {
                // The (byte) cast sign-extends, so a one-byte coordinate covers -128..127; a
                // stored 0xF0 becomes -16.
                partX[i] = (byte) DataUtil.readByte(b, offset);
                offset++;
            } else {
                partX[i] = (short) DataUtil.readShort(b, offset);
                offset += 2;
            }
        }
        for (int i = 0; i < partCount; i++) {
            if ((flags & 0x2) == 0) {
                partY[i] = (byte) DataUtil.readByte(b, offset);
                offset++;
            } else {
                partY[i] = (short) DataUtil.readShort(b, offset);
                offset += 2;
            }
        }
        for (int i = 0; i < partCount; i++) {
            if ((flags & 0x100) == 0) {
                partWidth[i] = (byte) DataUtil.readByte(b, offset);
                offset++;
            } else {
                partWidth[i] = (short) DataUtil.readShort(b, offset);
                offset += 2;
            }
        }
        for (int i = 0; i < partCount; i++) {
            if ((flags & 0x200) == 0) {
                partHeight[i] = (byte) DataUtil.readByte(b, offset);
                offset++;
            } else {
                partHeight[i] = (short) DataUtil.readShort(b, offset);
                offset += 2;
            }
        }
        // Bit 0x8 also sets the width of the frame indices stored in sequences.
        if ((flags & 0x8) == 0) {
            frameCount = DataUtil.readByte(b, offset);
            offset++;
        } else {
            frameCount = (short) DataUtil.readShort(b, offset);
            offset += 2;
        }
        // Only the anchor array of the chosen width is created here; it is filled after the
        // optional frame sizes.
        if ((flags & 0x1000) == 0) {
            anchorXBytes = new byte[frameCount];
        } else {
            anchorXShorts = new short[frameCount];
        }
        if ((flags & 0x2000) == 0) {
            anchorYBytes = new byte[frameCount];
        } else {
            anchorYShorts = new short[frameCount];
        }
        frameWidths = new short[frameCount];
        frameHeights = new short[frameCount];
        cellCounts = new short[frameCount];
        cellIndices = new short[frameCount][];

        cellFlags = new byte[frameCount][];

        // Marker rows stay null unless a frame has marker cells, which getMaxMarkerX relies on.
        markerX = new short[frameCount][];
        markerY = new short[frameCount][];

        if ((flags & 0x4000) == 0) {
            cellXBytes = new byte[frameCount][];
        } else {
            cellXShorts = new short[frameCount][];
        }
        if ((flags & 0x8000) == 0) {
            cellYBytes = new byte[frameCount][];
        } else {
            cellYShorts = new short[frameCount][];
        }
        // A 1x1 part 0 serves as a marker rather than a visible part.
        int markerIndex = -1;
        if (partWidth[0] == 1 && partHeight[0] == 1) {
            markerIndex = 0;
        }
        int[] markerCounts = new int[frameCount];
        // Frame sizes are present only with bit 0x80; without it frameWidths and frameHeights stay
        // zero, which affects horizontal flipping and getFrameWidth.
        if ((flags & 0x80) != 0) {
            for (int i = 0; i < frameCount; i++) {
                if ((flags & 0x400) == 0) {
                    frameWidths[i] = (byte) DataUtil.readByte(b, offset);
                    offset++;
                } else {
                    frameWidths[i] = (short) DataUtil.readShort(b, offset);
                    offset += 2;
                }
            }
            for (int i = 0; i < frameCount; i++) {
                if ((flags & 0x800) == 0) {
                    frameHeights[i] = (byte) DataUtil.readByte(b, offset);
                    offset++;
                } else {
                    frameHeights[i] = (short) DataUtil.readShort(b, offset);
                    offset += 2;
                }
            }
        }
        for (int i = 0; i < frameCount; i++) {
            if ((flags & 0x1000) == 0) {
                anchorXBytes[i] = b[offset];
                offset++;
            } else {
                anchorXShorts[i] = (short) DataUtil.readShort(b, offset);
                offset += 2;
            }
        }
        for (int i = 0; i < frameCount; i++) {
            if ((flags & 0x2000) == 0) {
                anchorYBytes[i] = b[offset];
                offset++;
            } else {
                anchorYShorts[i] = (short) DataUtil.readShort(b, offset);
                offset += 2;
            }
        }
        // One count byte per frame sizes every per-cell array before any cell data is read.
        for (int i = 0; i < frameCount; i++) {
            cellCounts[i] = DataUtil.readByte(b, offset);
            offset++;
            cellIndices[i] = new short[cellCounts[i]];
            if ((flags & 0x4000) == 0) {
                cellXBytes[i] = new byte[cellCounts[i]];
            } else {
                cellXShorts[i] = new short[cellCounts[i]];
            }
            if ((flags & 0x8000) == 0) {
                cellYBytes[i] = new byte[cellCounts[i]];
            } else {
                cellYShorts[i] = new short[cellCounts[i]];
            }
            cellFlags[i] = new byte[cellCounts[i]];
        }
        // Cell flags are optional; without bit 0x40 every cell keeps flags 0, meaning no flip and
        // no nesting.
        if ((flags & 0x40) != 0) {
            for (int i = 0; i < frameCount; i++) {
                for (int j = 0; j < cellCounts[i]; j++) {
                    cellFlags[i][j] = b[offset++];
                }
            }
        }
        // Cell indices are always two bytes; counting markers here sizes markerX and markerY
        // before cell positions are read.
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < cellCounts[i]; j++) {
                cellIndices[i][j] = (short) DataUtil.readShort(b, offset);
                offset += 2;
                if (cellIndices[i][j] == markerIndex) {
                    markerCounts[i]++;
                }
            }
        }
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < cellCounts[i]; j++) {
                if ((flags & 0x4000) == 0) {
                    cellXBytes[i][j] = (byte) DataUtil.readByte(b, offset);
                    offset++;
                } else {
                    cellXShorts[i][j] = (short) DataUtil.readShort(b, offset);
                    offset += 2;
                }
            }
        }
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < cellCounts[i]; j++) {
                if ((flags & 0x8000) == 0) {
                    cellYBytes[i][j] = (byte) DataUtil.readByte(b, offset);
                    offset++;
                } else {
                    cellYShorts[i][j] = (short) DataUtil.readShort(b, offset);
                    offset += 2;
                }
            }
        }
        // Runs after cell positions are read because it needs getCellX and getCellY; a marker cell
        // at x 10 in a frame whose anchor x is 4 stores 6.
        for (int i = 0; i < frameCount; i++) {
            if (markerCounts[i] > 0) {
                markerX[i] = new short[markerCounts[i]];
                markerY[i] = new short[markerCounts[i]];
                int k = 0;
                for (int j = 0; j < cellCounts[i]; j++) {
                    if (cellIndices[i][j] == markerIndex) {
                        markerX[i][k] = (short) (getCellX(i, j) - anchorX(i));
                        markerY[i][k] = (short) (getCellY(i, j) - anchorY(i));
                        k++;
                    }
                }
            }
        }
        // Lengths for all sequences come first so each per-entry array can be sized before the
        // column-wise data that follows.
        sequenceCount = DataUtil.readByte(b, offset);
        offset++;
        sequenceLengths = new short[sequenceCount];
        sequenceFrames = new short[sequenceCount][];
        sequenceDx = new short[sequenceCount][];
        sequenceDy = new short[sequenceCount][];
        sequenceDurations = new short[sequenceCount][];
        sequenceFlags = new byte[sequenceCount][];
        for (int i = 0; i < sequenceCount; i++) {
            sequenceLengths[i] = DataUtil.readByte(b, offset);
            offset++;
            sequenceDx[i] = new short[sequenceLengths[i]];
            sequenceDy[i] = new short[sequenceLengths[i]];
            sequenceDurations[i] = new short[sequenceLengths[i]];
            sequenceFlags[i] = new byte[sequenceLengths[i]];
            sequenceFrames[i] = new short[sequenceLengths[i]];
        }
        for (int i = 0; i < sequenceCount; i++) {
            for (int j = 0; j < sequenceLengths[i]; j++) {
                if ((flags & 0x8) == 0) {
                    sequenceFrames[i][j] = DataUtil.readByte(b, offset);
                    offset++;
                } else {
                    sequenceFrames[i][j] = (short) DataUtil.readShort(b, offset);
                    offset += 2;
                }
            }
        }
        for (int i = 0; i < sequenceCount; i++) {
            for (int j = 0; j < sequenceLengths[i]; j++) {
                sequenceDurations[i][j] = DataUtil.readByte(b, offset);
                offset++;
                // 255 is stored as a zero duration
                if (sequenceDurations[i][j] == 255) {
                    sequenceDurations[i][j] = 0;
                }
            }
        }
        if ((flags & 0x20) != 0) {
            for (int i = 0; i < sequenceCount; i++) {
                for (int j = 0; j < sequenceLengths[i]; j++) {
                    // Sequence offsets share width bits 0x1000 and 0x2000 with the anchors; the
                    // one-byte form reads b directly, so it is signed.
                    if ((flags & 0x1000) == 0) {
                        sequenceDx[i][j] = b[offset];
                        offset++;
                    } else {
                        sequenceDx[i][j] = (short) DataUtil.readShort(b, offset);
                        offset += 2;
                    }

                }
            }
            for (int i = 0; i < sequenceCount; i++) {
                for (int j = 0; j < sequenceLengths[i]; j++) {
                    if ((flags & 0x2000) == 0) {
                        sequenceDy[i][j] = b[offset];
                        offset++;
                    }
                    else {
                        sequenceDy[i][j] = (short) DataUtil.readShort(b, offset);
                        offset += 2;
                    }
                }
            }
        }
        // Entry flags are later XORed with the caller's transform in drawSequenceEntry.
        if ((flags & 0x40) != 0) {
            for (int i = 0; i < sequenceCount; i++) {
                for (int j = 0; j < sequenceLengths[i]; j++) {
                    sequenceFlags[i][j] = b[offset];
                    offset++;
                }
            }
        }
        // Offsets are stored cumulatively; turn them into per-entry deltas.
        if ((flags & 0x20) != 0) {
            for (int i = 0; i < sequenceCount; i++) {
                // Walks backwards so each subtraction uses the previous entry's still-cumulative
                // value; cumulative 2, 5, 9 becomes 2, 3, 4.
                for (int j = sequenceLengths[i] - 1; j > 0; j--) {
                    sequenceDx[i][j] -= sequenceDx[i][j - 1];
                    sequenceDy[i][j] -= sequenceDy[i][j - 1];
                }
            }
        }
        // The frame table count is a signed byte read straight from the array.
        frameTableCount = b[offset];
        offset++;
        // Row 0 is filled as the identity, so tableIndex 0 draws parts as stored.
        frameTable = new short[frameTableCount + 1][partCount];
        for (int i = 0; i < partCount; i++) {
            frameTable[0][i] = (short) i;
        }
        for (int i = 1; i <= frameTableCount; i++) {
            for (int j = 0; j < partCount; j++) {
                if ((flags & 0x4) == 0) {
                    frameTable[i][j] = DataUtil.readByte(b, offset);
                    offset++;
                }
                else {
                    frameTable[i][j] = (short) DataUtil.readShort(b, offset);
                    offset += 2;
                }
            }
        }
    }

    final int getSequenceLength(int sequence) {
        return sequenceLengths[sequence];
    }

    /**
     * Sums every entry's duration, with a stored 255 already counted as 0 by load.
     */
    final int getSequenceDuration(int sequence) {
        int duration = 0;
        for (int i = 0; i < sequenceLengths[sequence]; i++) {
            duration += sequenceDurations[sequence][i];
        }
        return duration;
    }

    /**
     * Sums the x deltas of sequence 14; since load derived them from cumulative offsets, the sum
     * equals that sequence's last cumulative x offset.
     */
    final int getTotalDx() {
        int dx = 0;
        for (int entry = 0; entry < sequenceLengths[14]; entry++) {
            dx += sequenceDx[14][entry];
        }
        return dx;
    }

    /**
     * Same as getTotalDx for the y deltas of sequence 14.
     */
    final int getTotalDy() {
        int dy = 0;
        for (int entry = 0; entry < sequenceLengths[14]; entry++) {
            dy += sequenceDy[14][entry];
        }
        return dy;
    }

    /**
     * Entry flags and the caller's transform combine by XOR, so a bit set in both cancels out.
     */
    final void drawSequenceEntry(Graphics g, int sequence, int entry, int x, int y, int t) {
        drawFrame(g, sequenceFrames[sequence][entry], x, y, sequenceFlags[sequence][entry] ^ t);
    }

    /**
     * Draws one frame with its anchor at (x, y); transform bit 1 mirrors horizontally and bit 2
     * shifts the frame vertically.
     */
    final void drawFrame(Graphics g, int frame, int x, int y, int t) {
        drawCells(g, frame, x, y, t, true);
    }

    /**
     * The frame origin comes from the anchor: unflipped, originX = x - anchorX; with bit 1 set the
     * anchor is mirrored, originX = x - frameWidth + anchorX. With x 100, anchor 8 and width 40
     * that gives 92 unflipped and 68 flipped.
     */
    private void drawCells(Graphics g, int frame, int x, int y, int transform, boolean recursive) {

       int originX;
       int originY;
       int cell;
       boolean nested;

       byte partTransform;
       short width;
       short srcX;
       short srcY;
       short part;
       short height;
       int cellX;
       if ((transform & 1) == 0) {
          originX = x - anchorX(frame);
       } else {
          originX = x - frameWidths [frame] + anchorX(frame);
       }

       originY = y - anchorY(frame);
       if ((transform & 2) != 0) {
          // With bit 2 the origin moves up by half the frame height; a height of 30 lifts it by
          // 15.
          originY -= frameHeights [frame] >> 1;

       }

       byte[] flagsOfCells = cellFlags [frame];
       short[] indices = cellIndices [frame];
       // Cells are drawn from last to first, so earlier cells end up on top.
       for (cell = cellCounts [frame] - 1; cell >= 0; --cell) {
          int index = indices[cell];
          // flag bit 4 makes the cell refer to another frame instead of a part
          nested = (flagsOfCells[cell] & 4) != 0;
          // Skips cells that reference part 0 when that part is the 1x1 marker part, unless the
          // cell is nested.
          if (index != 0 || partWidth [index] != 1 || partHeight [index] != 1 || nested) {
             if ((transform & 1) == 0) {
                cellX = originX + getCellX(frame, cell);

             } else {
                // Mirrors the cell within the frame width; a plain part also subtracts its own
                // width so its right edge lands where its left edge was. Frame width 40, cell x 5
                // and part width 10 give originX + 25.
                cellX = originX + frameWidths [frame] - getCellX(frame, cell);
                if ((flagsOfCells[cell] & 4) == 0) {
                   cellX -= partWidth [index];

                }
             }

             int cellY = originY + getCellY(frame, cell);
             if (nested) {
                // The cell's flag bits are cleared from the transform for the nested frame, rather
                // than toggled as they are for plain parts.
                drawCells(g, index, cellX, cellY, transform & ~flagsOfCells[cell], true);
             } else {
                int cellTransform = transform ^ flagsOfCells[cell];


                // The cell index is remapped through the current frameTable row before the source
                // rectangle is looked up.
                part = frameTable [tableIndex][index];
                srcX = partX [part];
                srcY = partY [part];
                width = partWidth [part];
                height = partHeight [part];

                partTransform = 0;
                if ((cellTransform & 1) != 0) {
                   partTransform = 1;
                }
                if ((cellTransform & 2) != 0) {
                   partTransform |= 2;
                }

                // select is called before the bounds test, which reads buffer.width and
                // buffer.height.
                buffer.select(imageIndex);
                // Parts lying wholly outside the image are skipped.
                if (srcX >= buffer.width || srcY >= buffer.height || srcX + width <= 0 || srcY + height <= 0) {
                   continue;
                }

                int regionTransform;
                // Clamps the source rectangle to the image; srcX -3 with width 10 becomes srcX 0
                // with width 7.
                if (srcX < 0) {
                   width += srcX;

                   srcX = 0;
                }

                if (srcY < 0) {
                   height += srcY;

                   srcY = 0;
                }

                if (srcX + width >= buffer.width) {
                   width = (short) (buffer.width - srcX);
                }

                if (srcY + height >= buffer.height) {
                   height = (short) (buffer.height - srcY);
                }

                // Maps the flips to MIDP Sprite transform values: horizontal to TRANS_MIRROR,
                // vertical to TRANS_MIRROR_ROT180, and both to TRANS_ROT180.
                if (buffer.mode == 32) {
                   regionTransform = Sprite.TRANS_NONE;
                   if ((partTransform & 1) != 0) {
                      regionTransform = Sprite.TRANS_MIRROR;
                   }

                   if ((partTransform & 2) != 0) {
                      regionTransform |= Sprite.TRANS_MIRROR_ROT180;
                   }

                   g.drawRegion(buffer.images[buffer.imageIndex], srcX, srcY, width, height, regionTransform, cellX, cellY, 0);
                } else {
                   // Other modes clip to the cell rectangle and draw the whole image shifted so
                   // the part's source corner lands at (cellX, cellY).
                   g.setClip(cellX, cellY, width, height);
                   if ((partTransform & 1) == 0) {
                      g.drawImage(buffer.images[buffer.imageIndex], cellX - srcX, cellY - srcY, 0);
                   }
                }
             }
          }
       }

    }

    /**
     * Reads from whichever anchor array load allocated, chosen by the same flag bit.
     */
    final int anchorX(int frame) {
        if ((flags & 0x1000) == 0) {
            return anchorXBytes[frame];
        }
        return anchorXShorts[frame];
    }

    final int anchorY(int frame) {
        if ((flags & 0x2000) == 0) {
            return anchorYBytes[frame];
        }
        return anchorYShorts[frame];
    }
    
    /**
     * Width of the frame shown at a sequence entry; zero if the data carried no frame sizes.
     */
    final int getFrameWidth(int sequence, int entry) {
        return frameWidths[sequenceFrames[sequence][entry]];
    }
    
    final int getFirstFrameHeight(int sequence) {
        return frameHeights[sequenceFrames[sequence][0]];
    }

    final int getFirstFrame(int sequence) {
        return sequenceFrames[sequence][0];
    }
    
    final int getCellX(int frame, int i) {
        if ((flags & 0x4000) == 0) {
            return cellXBytes[frame][i];
        }
        return cellXShorts[frame][i];
    }

    final int getCellY(int frame, int i) {
        if ((flags & 0x8000) == 0) {
            return cellYBytes[frame][i];
        }
        return cellYShorts[frame][i];
    }

    /**
     * Largest marker x offset over all frames of the sequence; -1 when none of those frames has
     * markers.
     */
    final int getMaxMarkerX(int sequence) {
        short max = -1;
        for (int entry = 0; entry < sequenceLengths[sequence]; entry++) {
            final short frame = sequenceFrames[sequence][entry];
            if (markerX[frame] != null) {
                for (int i = 0; i < markerX[frame].length; i++) {
                    final short markerValue = markerX[frame][i];
                    if (max < markerValue) {
                        max = markerValue;
                    }
                }
            }
        }
        return max;
    }
    
    /**
     * Walks sequence 76 and keeps the frame width with the largest magnitude; >= lets later
     * entries win ties, and an empty sequence yields 0.
     */
    final int getMaxAbsFrameWidth() {
        int max = 0;
        for (int entry = 0; entry < sequenceLengths[76]; entry++) {
            final int width = getFrameWidth(76, entry);
            if (Math.abs(width) >= Math.abs(max)) {
                max = width;
            }
        }
        return max;
    }
}
