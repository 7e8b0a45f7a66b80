/*
 * allocate serves each request from the smallest free square at least as large as its longer side.
 * When none fits, grow widens the atlas to the right or extends it downward, alternating between
 * them. The unused parts of the chosen square go back through splitAround and addFreeRect. packAll
 * places sprites directly or gathers runs of equal, odd-sized sprites into sub-packers that are
 * inserted as single blocks. applyTo then writes the final size and every sprite position into a
 * Stitcher, so it must run after packing.
 */
package miteren;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.TreeMap;

import miteren.util.ReflectUtil;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.Stitcher$Holder;
import net.minecraft.client.renderer.texture.Stitcher$Slot;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Packs texture atlas sprites into free squares kept by size, growing the atlas as needed.
 */
final class SpritePacker {
	private final boolean allowSplit;
	private final int minSize;
	private final int maxSize;
	private final boolean powerOfTwo;
	int width;
	int height;
	/**
	 * Maps an edge length to a queue of free squares of that edge; a key is removed as soon as its
	 * queue empties.
	 */
	final NavigableMap freeBySize = new TreeMap();
	final Map positions = new HashMap();
	private int nextAxis;

	SpritePacker(final int minSize, final boolean powerOfTwo, final int maxSize) {
		this(minSize, powerOfTwo, maxSize, true);
	}

	private SpritePacker(final int minSize, final boolean powerOfTwo, final int maxSize, final boolean allowSplit) {
		// For a power-of-two minSize, e.g. 16, the mask rounds maxSize down to a multiple of it:
		// 1000 becomes 992.
		this.maxSize = maxSize & -minSize;
		this.minSize = minSize;
		this.powerOfTwo = powerOfTwo;
		this.allowSplit = allowSplit;
	}

	private void placeSprite(final TextureAtlasSprite sprite) {
		final Dimension size = new Dimension(sprite.func_94211_a(), sprite.func_94216_b());
		final Point pos = allocate(size);
		positions.put(sprite, pos);
	}

	public final void packAll(final List sprites) {
		int bulkStartIdx = -1;
		int bulkSize = -1;
		for (int i = 0; i < sprites.size(); i++) {
			final TextureAtlasSprite sprite = (TextureAtlasSprite) sprites.get(i);
			// With minSize 16, a 20x40 sprite gives alignUp(40, 16) = 48.
			final int size = alignUp(Math.max(sprite.func_94211_a(), sprite.func_94216_b()), minSize);
			// A run holds only consecutive sprites of one size; a size change or a directly placed
			// sprite ends it.
			if (bulkStartIdx != -1 && size != bulkSize) {
				packRange(sprites, bulkStartIdx, i, bulkSize);
				bulkStartIdx = -1;
			}
			// Sizes at or below minSize or at a power of two fit the free squares directly;
			// others, like 48, are batched.
			if (size <= minSize || Integer.highestOneBit(size) == size)
				placeSprite(sprite);
			else if (bulkStartIdx == -1) {
				bulkStartIdx = i;
				bulkSize = size;
			}
		}
		if (bulkStartIdx != -1)
			packRange(sprites, bulkStartIdx, sprites.size(), bulkSize);
	}

	/**
	 * Packs a run of equally sized sprites into square sub-packers and inserts those.
	 */
	private void packRange(final List sprites, final int startIdx, final int endIdx, final int size) {
		if (startIdx + 1 >= endIdx) {
			for (int i = startIdx; i < endIdx; i++) {
				final TextureAtlasSprite sprite = (TextureAtlasSprite) sprites.get(i);
				placeSprite(sprite);
			}
			return;
		}
		// For size 48: 192 rounds up to 256, so each piece is a 256 square holding 5 sprites per
		// edge, and maxPerPiece comes from ReflectUtil.square of that count.
		final int pieceEdge = nextPowerOfTwo(size << 2);
		final int maxPerPiece = ReflectUtil.square(pieceEdge / size);
		int numInPiece = 0;
		// Pieces neither split free space into powers of two nor round their size, so equal
		// odd-sized sprites pack edge to edge.
		SpritePacker piece = new SpritePacker(minSize, false, pieceEdge, false);
		for (int i = startIdx; i < endIdx; i++) {
			if (numInPiece == maxPerPiece) {
				numInPiece = 0;
				insertPacker(piece);
				piece = new SpritePacker(minSize, false, pieceEdge, false);
			}
			piece.placeSprite((TextureAtlasSprite) sprites.get(i));
			numInPiece++;
		}
		// The last piece is never empty, because a run here has at least two sprites.
		insertPacker(piece);
	}

	public final Point insertPacker(final SpritePacker piece) {
		// Claims the piece's whole extent, then moves its free rectangles and sprite positions
		// into this packer, offset by where it landed.
		final Point pos = allocate(new Dimension(piece.width, piece.height));
		for (final Iterator freeSizeListIT = piece.freeBySize.values().iterator(); freeSizeListIT.hasNext();) {
			for (final Iterator freeSizeIT = ((Queue) freeSizeListIT.next()).iterator(); freeSizeIT.hasNext();) {
				final Rectangle rect = (Rectangle) freeSizeIT.next();
				// Changes the piece's rectangles in place; addFreeRect then recuts them to this
				// packer's rules.
				rect.x += pos.x;
				rect.y += pos.y;
				addFreeRect(rect);
			}
		}
		for (final Iterator it = piece.positions.entrySet().iterator(); it.hasNext();) {
			final Map.Entry entry = (Map.Entry) it.next();
			final TextureAtlasSprite sprite = (TextureAtlasSprite) entry.getKey();
			final Point spritePos = (Point) entry.getValue();
			positions.put(sprite, new Point(pos.x + spritePos.x, pos.y + spritePos.y));
		}
		return pos;
	}

	public final void applyTo(final Stitcher stitcher) {
		try {
			Field field = Stitcher.class.getDeclaredField("field_94318_c");
			field.setAccessible(true);
			// Copies the atlas size and appends one slot per sprite at its packed position to the
			// stitcher's list, by reflection; any reflection failure becomes a RuntimeException.
			field.setInt(stitcher, width);
			field = Stitcher.class.getDeclaredField("field_94315_d");
			field.setAccessible(true);
			field.setInt(stitcher, height);
			field = Stitcher.class.getDeclaredField("field_94317_b");
			field.setAccessible(true);
			final Field innerField = Stitcher$Slot.class.getDeclaredField("field_94187_f");
			innerField.setAccessible(true);
			final List listRef = (List) field.get(stitcher);
			for (final Iterator entryIT = positions.entrySet().iterator(); entryIT.hasNext();) {
				final Map.Entry entry = (Map.Entry) entryIT.next();
				final TextureAtlasSprite sprite = (TextureAtlasSprite) entry.getKey();
				final Point pos = (Point) entry.getValue();
				final Stitcher$Holder holder = new Stitcher$Holder(sprite, 0);
				final Stitcher$Slot slot = new Stitcher$Slot(pos.x, pos.y, 0, 0);
				innerField.set(slot, holder);
				listRef.add(slot);
			}
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Point allocate(final Dimension request) {
		final int requestSize = Math.max(request.width, request.height);
		Rectangle match;
		// The first request in a packer without power-of-two sizing sets the atlas to exactly that
		// request aligned to minSize, instead of growing in steps.
		if (powerOfTwo || width != 0 || height != 0) {
			// Find first rectangle equal to or greater than requested, growing until there is one
			Map.Entry entry;
			SpritePacker _this = this;
			// Each grow adds new free space until some square has edge >= requestSize;
			// ceilingEntry picks the smallest such edge.
			for (int size = requestSize; (entry = _this.freeBySize.ceilingEntry(size)) == null;)
				_this.addFreeRect(_this.grow(size, 'X'));
			final Queue rects = (Queue) entry.getValue();
			match = (Rectangle) rects.remove();
			// Dropping the empty queue keeps ceilingEntry from returning a queue with nothing to
			// remove.
			if (rects.isEmpty())
				_this.freeBySize.remove(entry.getKey());
		} else {
			width = alignUp(request.width, minSize);
			height = alignUp(request.height, minSize);
			match = new Rectangle(0, 0, width, height);
		}
		// Subdivide around requested rectangle
		final Iterable split = splitAround(match, new Rectangle(match.getLocation(), request));
		for (final Iterator it = split.iterator(); it.hasNext();) {
			final Rectangle r = (Rectangle) it.next();
			addFreeRect(r);
		}
		return match.getLocation();
	}

	/**
	 * Grows by at least 'size'.
	 */
	private Rectangle grow(final int size, char axis) {
		// Only when both sides have reached maxSize is there no room left to grow.
		if (width >= maxSize && height >= maxSize)
			throw new RuntimeException("Can't fit all textures, use lower resolution texture packs or remove mods.");
		// With splitting, the new strip is a power of two, e.g. 48 becomes 64; without it, a
		// multiple of minSize. It is never below minSize.
		final int addRectSize = Math.max(allowSplit ? nextPowerOfTwo(size) : alignUp(size, minSize), minSize);
		// 'X' picks the axis: down if the width is full, right if the height is full, otherwise
		// alternating down and right.
		if (axis == 'X')
			if (width >= maxSize)
				axis = 'D';
			else if (height >= maxSize)
				axis = 'R';
			else {
				axis = "DR".charAt(nextAxis);
				nextAxis = (nextAxis + 1) % 2;
			}
		Rectangle addRect;
		if (axis == 'R') {
			final int oldWidth = width;
			// Aligning the width to the strip size first keeps the new column on a power-of-two
			// boundary; alignUp(0, n) is 0, so an empty atlas just becomes n wide.
			width = (allowSplit ? alignUp(width, addRectSize) : width) + addRectSize;
			if (powerOfTwo)
				width = nextPowerOfTwo(width);
			// On overflow, the strip up to maxSize is still kept as free space if usable, and the
			// growth moves to the other axis.
			if (width > maxSize) {
				width = maxSize;
				if (width - oldWidth >= minSize && height >= minSize)
					addFreeRect(new Rectangle(oldWidth, 0, width - oldWidth, height));
				return grow(addRectSize, 'D');
			}
			// A column taller than the atlas first needs the atlas to grow down; the part of that
			// bottom strip under the old columns becomes free, and the new column below covers the
			// rest.
			if (height < addRectSize) {
				addRect = grow(addRectSize, 'D');
				if (oldWidth > 0) {
					addRect.width = oldWidth;
					addFreeRect(addRect);
				}
			}
			addRect = new Rectangle(oldWidth, 0, width - oldWidth, height);
		} else {
			final int oldHeight = height;
			height = (allowSplit ? alignUp(height, addRectSize) : height) + addRectSize;
			if (powerOfTwo)
				height = nextPowerOfTwo(height);
			if (height > maxSize) {
				height = maxSize;
				if (height - oldHeight >= minSize && width >= minSize)
					addFreeRect(new Rectangle(0, oldHeight, width, height - oldHeight));
				return grow(addRectSize, 'R');
			}
			if (width < addRectSize) {
				addRect = grow(addRectSize, 'R');
				if (oldHeight > 0) {
					addRect.height = oldHeight;
					addFreeRect(addRect);
				}
			}
			addRect = new Rectangle(0, oldHeight, width, height - oldHeight);
		}
		return addRect;
	}

	private void addFreeRect(Rectangle rect) {
		while (true) {
			// This local minSize is the rectangle's shorter side; the field is read as
			// this.minSize.
			final int minSize = Math.min(rect.width, rect.height);
			if (allowSplit) {
				// Free squares must have a power-of-two size and be aligned to it; otherwise carve out the largest such square that fits
				int pow2Size = Integer.highestOneBit(minSize);
				// Example with minSize 8, rect (8,0,40,40): 32 at x=32 overflows, so it halves to
				// a 16 square at (16,0). splitAround then yields (8,16,40,24), (8,0,8,16) and
				// (32,0,16,16).
				if (minSize != pow2Size || !isAligned(rect.x, minSize) || !isAligned(rect.y, minSize)) {
					int subSize = pow2Size;
					int subX = alignUp(rect.x, subSize);
					int subY = alignUp(rect.y, subSize);
					if (subX + subSize > rect.x + rect.width || subY + subSize > rect.y + rect.height) {
						subSize /= 2;
						subX = alignUp(rect.x, subSize);
						subY = alignUp(rect.y, subSize);
					}
					// Space too small to hold an aligned square of at least minSize is dropped.
					if (subSize < this.minSize)
						return;
					final Rectangle part = new Rectangle(subX, subY, subSize, subSize);
					addFreeRect(part);
					final Iterable split = splitAround(rect, part);
					for (final Iterator it = split.iterator(); it.hasNext();) {
						rect = (Rectangle) it.next();
						addFreeRect(rect);
					}
					return;
				}
			}
			if (rect.width == rect.height) {
				Queue rectSet = (Queue) freeBySize.get(minSize);
				if (rectSet == null)
					freeBySize.put(minSize, rectSet = new ArrayDeque());
				rectSet.add(rect);
				return;
			} else if (rect.width > rect.height) {
				final int pieceWidth = rect.height;
				addFreeRect(new Rectangle(rect.x, rect.y, pieceWidth, pieceWidth));
				// Rectangles that are not square are cut into squares of their shorter side along
				// the longer one, and a remainder under minSize is dropped.
				int remainingWidth = rect.width - pieceWidth;
				if (remainingWidth >= this.minSize) {
					rect = new Rectangle(rect.x + pieceWidth, rect.y, remainingWidth, pieceWidth);
					continue;
				}
				return;
			} else {
				final int pieceHeight = rect.width;
				addFreeRect(new Rectangle(rect.x, rect.y, pieceHeight, pieceHeight));
				int remainingHeight = rect.height - pieceHeight;
				if (remainingHeight >= this.minSize) {
					rect = new Rectangle(rect.x, rect.y + pieceHeight, pieceHeight, remainingHeight);
					continue;
				}
				return;
			}
		}
	}

	/**
	 * Returns the free rectangles of parent above, below, left and right of unique.
	 */
	private List splitAround(final Rectangle parent, final Rectangle unique) {
		final List free = new ArrayList(4);
		int rectX = parent.x, rectY = parent.y, rectWidth = parent.width, rectHeight = parent.height;
		// The strips above and below span the full width, while the left and right parts cover
		// only the band beside unique.
		if (rectY < unique.y) {
			free.add(new Rectangle(rectX, rectY, rectWidth, unique.y - rectY));
			rectHeight -= unique.y - rectY;
			rectY = unique.y;
		}
		if (rectHeight - unique.height >= minSize) {
			// The bottom and right parts are cut to a multiple of minSize, and slack under minSize
			// stays unused in the middle band.
			final int cutHeight = alignDown(rectHeight - unique.height);
			free.add(new Rectangle(rectX, rectY + rectHeight - cutHeight, rectWidth, cutHeight));
			rectHeight -= cutHeight;
		}
		if (rectX < unique.x) {
			free.add(new Rectangle(rectX, rectY, unique.x - rectX, rectHeight));
			rectWidth -= unique.x - rectX;
			rectX = unique.x;
		}
		if (rectWidth - unique.width >= minSize) {
			final int cutWidth = alignDown(rectWidth - unique.width);
			free.add(new Rectangle(rectX + rectWidth - cutWidth, rectY, cutWidth, rectHeight));
		}
		return free;
	}

	/**
	 * Rounds up to a power of two: 48 gives 64, 64 stays 64, 0 gives 0.
	 */
	private static int nextPowerOfTwo(int i) {
		int nextBit = Integer.highestOneBit(i);
		if (i != nextBit)
			nextBit = nextBit << 1;
		return nextBit;
	}

	private int alignDown(int num) {
		return num & -minSize;
	}

	private int alignUp(final int num, final int align) {
		// For a power-of-two align, rounds up to a multiple: (40, 16) gives 48, and 0 stays 0.
		return (num - 1 & -align) + align;
	}

	private boolean isMinAligned(final int coord) {
		return isAligned(coord, minSize);
	}

	private static boolean isAligned(final int coord, final int target) {
		// True when coord is a multiple of the power-of-two target.
		return (coord & target - 1) == 0;
	}

}
