/*
 * Builds a floating text item: the text is rendered once onto an offscreen Image, and each frame
 * moves and draws that image inside a rectangle. One of the init*Text methods picks a motion
 * style; configure stores the bounds and builds the image, and placeInRegion starts the item on an
 * edge of the rectangle with a velocity. After that, update drives step, which uses elapsed,
 * frameDelay and mode to decide when the item waits, moves, wraps around the rectangle, falls away
 * or deactivates. The draw method then clips to the rectangle and paints the image, plus a sprite
 * above it in motion 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class cObject {
	byte type;
	byte motion;
	String text;
	byte mode = -1;
	byte active;
	Point2D position;
	Point2D previousPosition;
	/**
	 * Two corners: index 0 is the top-left and index 1 the bottom-right of the area the item moves
	 * and is clipped in.
	 */
	Point2D[] bounds;
	Point2D size;
	byte frameOffset;
	byte counter;
	/**
	 * Positions with a fractional part; updatePosition copies their integer parts into position
	 * each move.
	 */
	FloatInt posX;
	FloatInt posY;
	FloatInt offsetX;
	FloatInt offsetY;
	byte frameIndex;
	byte frameCount;
	/**
	 * Time limit that step compares with elapsed; in motion 5 it holds a pixel margin instead.
	 */
	short frameDelay;
	short elapsed;
	/**
	 * Set by advanceFrame at the end of an animation, but initDropText and initMoveText store a
	 * link or group value here.
	 */
	byte finished;
	byte fontId;
	byte anchor;
	/**
	 * -1 means a single unwrapped line; any other value is a wrap width.
	 */
	short width;
	int color;
	Graphics graphics = null;
	Image image;

	final void init(byte kind, byte newType, int x, int y, int extra, byte option1, byte option2, byte option3) {
		type = newType;
		position = new Point2D(x, y);
		previousPosition = new Point2D(x, y);
		size = new Point2D();
		active = 0;
		text = null;
	}

	final void release() {
		position = null;
		size = null;
		text = null;
		if (bounds != null) {
			for (int i = 0; i < bounds.length; i++) bounds[i] = null;
			bounds = null;
		}
		if (posX != null) posX = null;
		if (posY != null) posY = null;
		if (offsetX != null) offsetX = null;
		if (offsetY != null) offsetY = null;
		
		try {
			if (image != null) image = null;
			if (graphics != null) graphics = null;
		} catch (Exception e) {}
	}

	/**
	 * The image height depends on the mode. Width -1 gives a single line sized by textWidth and
	 * getLineHeight. Otherwise the width is kept, and the height is the value returned by a
	 * measuring drawWrappedText pass (first argument false, no Graphics) at width - 4.
	 */
	final void buildImage(int backgroundColor) {
		fontId = cGame.mapFontCode(fontId);

		if (width == -1) {
			size = new Point2D(cGame.textWidth(text, fontId), cGame.getLineHeight(fontId));
		} else {
			size = new Point2D(width, cGame.drawWrappedText(false, null, text, 0, 0, width - 4, fontId, anchor, null, null, (byte)3));
		}
		
		if (image != null) {
			try {
				image = null;
				System.gc();
			} catch (Exception e) {}
		}

		image = Image.createImage(size.x, size.y);
		graphics = image.getGraphics();
		// The backing image exists only after this point, so paintImage must not run before
		// buildImage.
		paintImage(backgroundColor);
	}

	final void paintImage(int newColor) {
		color = newColor;
		// Fills the whole image with the background colour first, so a repaint with a new colour
		// covers the old text.
		graphics.setClip(0, 0, size.x, size.y);
		graphics.setColor(color);
		graphics.fillRect(0, 0, size.x, size.y);
		
		if (width == -1) {
			cGame.drawStyledText(graphics, text, 0, 0, fontId, 3, null, null, -1);
		} else {
			cGame.drawWrappedText(true, graphics, text, 1, 0, width - 4, fontId, anchor, null, null, (byte)3);
		}
	}

	final boolean containsPoint(Point2D point) {
		// All four edges are inclusive, so a point exactly on the right or bottom edge counts as
		// inside.
		if (position.x <= point.x && position.y <= point.y && position.x + size.x >= point.x && position.y + size.y >= point.y) {
			return true;
		}
		return false;
	}

	final void resetTimer(boolean resetAll) {
		elapsed = 0;
		if (resetAll) {
			frameIndex = 0;
			finished = 0;
		}
	}

	/**
	 * elapsed grows by cGame.frameTime on every call, even when enable is false. The frame moves
	 * on only when enable is true and frameDelay is reached. Example: frameCount 3 and hold true
	 * takes frameIndex 0, 1, 2; the next step gives 3, which is pulled back to 2 and sets finished
	 * to 1. With hold false it would wrap to 0 instead.
	 */
	final boolean advanceFrame(boolean hold, boolean enable) {
		elapsed += cGame.frameTime;
		if (enable) {
			finished = 0;
			if (elapsed >= frameDelay) {
				frameIndex++;
				if (frameIndex >= frameCount) {
					if (!hold) frameIndex = 0;
					else frameIndex = (byte) (frameCount - 1);
					finished = 1;
				}
				elapsed = 0;
				return true;
			}
		}
		return false;
	}

	final void updatePosition() {
		posX.add(offsetX);
		posY.add(offsetY);
		// The old position is saved before the new integer position is applied, so
		// previousPosition always trails by one move.
		previousPosition.copyFrom(position);
		position.set(posX.toInt(), posY.toInt());
	}

	/**
	 * Only type 0 reacts. Entering a mode clears counter (via setMode) and elapsed, but keeps
	 * frameIndex and finished.
	 */
	final void switchMode(byte newMode) {
		switch (type) {
			case 0:
				setMode(newMode);
				resetTimer(false);
				break;
			default:
				break;
		}
	}

	final void update() {
		if (active == 0) return;
		switch (type) {
			case 0:
				step();
				break;
			default:
				break;
		}
	}

	final void drawFrame(Graphics g, int x, int y) {
		// The clip is the bounds rectangle shifted by the global cGame offset, so nothing is drawn
		// outside the item's area. Anchor 0 is treated as top-left by MIDP.
		g.setClip(bounds[0].x + cGame.offsetX, bounds[0].y + cGame.offsetY, bounds[1].x - bounds[0].x, bounds[1].y - bounds[0].y);
		g.drawImage(image, x, y, 0);
	}

	final void draw(Graphics g) {
		int frame;
		if (active == 0) return;

		switch (type) {
			case 0:
				switch (motion) {
					case 0:
					case 4:
					case 5:
						break;
					case 1:
						// In motion 1, modes 1 to 3 choose sprite frames 0-2, 3-5 and 6-8, with
						// frameOffset (set from random(3)) choosing within each group. Mode 0
						// draws nothing, and any other mode leaves frame at -1.
						frame = -1;
						switch (mode) {
							case 0:
								return;
							case 1:
								frame = frameOffset;
								break;
							case 2:
								frame = 3 + frameOffset;
								break;
							case 3:
								frame = 6 + frameOffset;
								break;
						}
						// The sprite is centred by half the difference between 38 and the text
						// width. Example: size.x 50 gives position.x + 6. The text is then drawn
						// 33 pixels lower.
						cGame.drawImage(g, 22, position.x + (size.x - 38) / 2, position.y - (57 - size.y) / 2, frame, bounds[0], bounds[1], -1);
						drawFrame(g, position.x + cGame.offsetX, position.y + 28 + 5 + cGame.offsetY);
						return;
					case 2:
					case 3:
						if (mode == 0) return;
						break;
					default:
						return;
				}
				drawFrame(g, position.x + cGame.offsetX, position.y + cGame.offsetY);
				return;
		}
	}

	final void initRandomText(String text, byte fontId, byte anchor, int width, int x1, int y1, int x2, int y2) {
		int region;
		motion = 0;

		configure(text, fontId, anchor, width, x1, y1, x2, y2, 16777215);

		// Speed depends on difficulty. Example: difficulty 2 gives 50, 1 gives 35 and 0 gives 20.
		// The speed is negated for the right-edge regions 2 and 3, so the text moves leftward
		// across the area.
		int speed = 50 - 15 * (2 - cGame.difficulty);

		switch (cGame.random(3)) {
			case 0:
				region = 2;
				speed = -speed;
				break;
			case 1:
				region = 3;
				speed = -speed;
				break;
			case 2:
				region = 6;
				break;
			default:
				region = 7;
				break;
		}
		// Vertical velocity 0 keeps the text on a horizontal path. Mode 1 starts it moving
		// straight away.
		placeInRegion((byte) region, (byte) speed, (byte) 0, false, (byte) -1, (byte) -1);
		active = 1;
		switchMode((byte) 1);
	}

	final void initSlideText(String text, byte fontId, byte anchor, int width, int x1, int y1, int x2, int y2, int targetX) {
		motion = 1;
		frameOffset = (byte) cGame.random(3);
		configure(text, fontId, anchor, width, x1, y1, x2, y2, 16777215);
		// Starts on the bottom edge with an upward speed of random(40) + 30 - 12 * (2 -
		// difficulty). Example: at difficulty 0 this gives 6 plus the random part.
		placeInRegion((byte) (4 + cGame.random(2)), (byte) 0, (byte) -(cGame.random(40) + 30 - 12 * (2 - cGame.difficulty)), true, (byte) -1, (byte) -1);
		position.x = (short) targetX;
		// If targetX would push the image past the right bound, the item is placed again. That
		// placement overwrites position.x, so targetX is discarded.
		if (position.x + size.x > bounds[1].x) {
			placeInRegion((byte) (4 + cGame.random(2)), (byte) 0, (byte) -(cGame.random(40) + 30 - 12 * (2 - cGame.difficulty)), true, (byte) -1, (byte) -1);
		}
		posX.setInt(position.x);
		frameDelay = (short) cGame.random(5000);
		active = 1;
		switchMode((byte) 0);
	}

	final void initFlyText(String text, byte fontId, byte anchor, int width, int x1, int y1, int x2, int y2, int targetX, int speed) {
		motion = 4;
		configure(text, fontId, anchor, width, x1, y1, x2, y2, 16777215);
		placeInRegion((byte) 4, (byte) 0, (byte) -speed, true, (byte) -1, (byte) -1);
		position.x = (short) targetX;
		posX.setInt(position.x);
		active = 1;
		switchMode((byte) 1);
	}

	final void initPopText(String text, byte fontId, byte anchor, int width, int x1, int y1, int x2, int y2) {
		motion = 2;
		configure(text, fontId, anchor, width, x1, y1, x2, y2, 16777215);
		// Region -1 makes placeInRegion pick the edge at random. Each velocity axis is then
		// random(5) plus 22 - 6 * (2 - difficulty); the sign depends on the edge. Example:
		// difficulty 2 gives magnitudes from 22 upward.
		placeInRegion((byte) -1, (byte) -1, (byte) -1, false, (byte) (22 - 6 * (2 - cGame.difficulty)), (byte) 5);
		frameDelay = (short) cGame.random(5000);
		active = 1;
		switchMode((byte) 0);
	}

	final void initDropText(byte link, String text, byte fontId, byte anchor, int width, int x1, int y1, int x2, int y2, boolean isAnswer, int targetX) {
		motion = 3;
		configure(text, fontId, anchor, width, x1, y1, x2, y2, 16777215);
		// Positive y velocity, so the text falls: 15 at difficulty 0, 23 at difficulty 2.
		byte fallSpeed = (byte) (15 + 4 * cGame.difficulty);
		placeInRegion((byte) cGame.random(2), (byte) 0, fallSpeed, true, (byte) -1, (byte) -1);
		position.x = (short) targetX;
		posX.setInt(position.x);

		if (position.x - size.x < bounds[0].x) {
			position.x = bounds[0].x;
			posX.setInt(position.x);
		}
		// Keeps the right edge of the image inside the bounds. Example: right bound 176 and width
		// 60 move a targetX of 150 to 116.
		if (position.x + size.x > bounds[1].x) {
			position.x = (short) (bounds[1].x - size.x);
			posX.setInt(position.x);
		}

		frameDelay = (short) cGame.random(5000);
		// step calls advanceFrame with enable false, so these two fields are never changed by the
		// animation timer. That is what lets them carry the link value and the answer flag here.
		this.finished = link;
		frameIndex = (byte) (isAnswer ? 1 : 0);
		active = 1;
		switchMode((byte) 0);
	}

	final void initMoveText(String text, byte fontId, byte anchor, int width, int x1, int y1, int x2, int y2, int targetX, int targetY, int speed, int wrapMargin, int group) {
		motion = 5;
		configure(text, fontId, anchor, width, x1, y1, x2, y2, 16777215);
		placeInRegion((byte) 4, (byte) 0, (byte) -speed, true, (byte) -1, (byte) -1);
		position.x = (short) targetX;
		posX.setInt(position.x);

		position.y = (short) targetY;
		posY.setInt(position.y);

		// In motion 5, frameDelay holds the extra distance above the top bound before wrapping (see
		// step), not a time. finished holds the group truncated to a byte.
		frameDelay = (short) wrapMargin;
		finished = (byte) group;
		active = 1;
		switchMode((byte) 1);
	}

	/**
	 * Must run before placeInRegion, which reads bounds and the size set by buildImage. The colour
	 * 16777215 passed by each init method is 0xFFFFFF, a white background.
	 */
	final void configure(String text, byte fontId, byte anchor, int width, int x1, int y1, int x2, int y2, int color) {
		if (bounds == null) {
			bounds = new Point2D[2];
			bounds[0] = new Point2D(x1, y1);
			bounds[1] = new Point2D(x2, y2);
		} else {
			bounds[0].x = (short)x1;
			bounds[0].y = (short)y1;
			bounds[1].x = (short)x2;
			bounds[1].y = (short)y2;
		}

		// Reuses existing bounds objects rather than reallocating them, so repeated configuration
		// keeps the same Point2D instances.
		this.text = new String(text);
		this.fontId = fontId;
		this.anchor = anchor;
		this.width = (short)width;
		buildImage(color);
	}

	// Puts the object on an edge of the bounds (region -1 picks one at random) and sets its velocity.
	final boolean placeInRegion(byte region, byte offsetXValue, byte offsetYValue, boolean clamp, byte randomBase, byte randomRange) {
		boolean clamped = false;
		// Velocities and posX/posY are created on first use, so placeInRegion must run before any
		// caller uses posX.setInt.
		if (offsetX == null) offsetX = new FloatInt();
		if (offsetY == null) offsetY = new FloatInt();

		short regionWidth = (short) (bounds[1].x - bounds[0].x);
		short regionHeight = (short) (bounds[1].y - bounds[0].y);

		position.x = bounds[0].x;
		position.y = bounds[0].y;

		// Cases 0-1 are the top edge, 2-3 the right edge, 4-5 the bottom edge and 6-7 the left
		// edge. Each edge is split into halves.
		int regionId = region != -1 ? region : cGame.random(7);

		switch (regionId) {
			case 0:
				position.y += 0;
				position.x += (short) (cGame.random(regionWidth / 2) - size.x);
				if (clamp && position.x - size.x < bounds[0].x) {
					position.x = bounds[0].x;
					clamped = true;
				}
				// A velocity argument of -1 is a sentinel meaning random(randomRange) +
				// randomBase, so an explicit velocity of -1 cannot be requested. The random
				// magnitude gets the sign this edge needs.
				if (offsetXValue == -1) offsetX.set(cGame.random(randomRange) + randomBase, -1);
				else offsetX.set(offsetXValue, -1);
				
				if (offsetYValue == -1) offsetY.set(cGame.random(randomRange) + randomBase, -1);
				else offsetY.set(offsetYValue, -1);
				break;

			case 1:
				position.y += 0;
				position.x += (short) (regionWidth / 2 + cGame.random(regionWidth / 2));
				// Only regions 0, 1 and 4 honour clamp; the others ignore it, and the return value
				// reports whether a clamp happened.
				if (clamp && position.x + size.x > bounds[1].x) {
					position.x = (short) (bounds[1].x - size.x);
					clamped = true;
				}
				if (offsetXValue == -1) offsetX.set(-(cGame.random(randomRange) + randomBase), -1);
				else offsetX.set(offsetXValue, -1);
				
				if (offsetYValue == -1) offsetY.set(cGame.random(randomRange) + randomBase, -1);
				else offsetY.set(offsetYValue, -1);
				break;

			case 2:
				position.y += (short) cGame.random(regionHeight / 2);
				position.x += regionWidth;
				if (offsetXValue == -1) offsetX.set(-(cGame.random(randomRange) + randomBase), -1);
				else offsetX.set(offsetXValue, -1);
				
				if (offsetYValue == -1) offsetY.set(cGame.random(randomRange) + randomBase, -1);
				else offsetY.set(offsetYValue, -1);
				break;

			case 3:
				position.y += (short) (regionHeight / 2 + cGame.random(regionHeight / 2) - size.y);
				position.x += regionWidth;
				if (offsetXValue == -1) offsetX.set(-(cGame.random(randomRange) + randomBase), -1);
				else offsetX.set(offsetXValue, -1);
				
				if (offsetYValue == -1) offsetY.set(-(cGame.random(randomRange) + randomBase), -1);
				else offsetY.set(offsetYValue, -1);
				break;

			case 4:
				position.y += regionHeight;
				position.x += (short) (regionWidth / 2 + cGame.random(regionWidth / 2));
				if (clamp && position.x + size.x > bounds[1].x) {
					position.x = (short) (bounds[1].x - size.x);
					clamped = true;
				}
				if (offsetXValue == -1) offsetX.set(-(cGame.random(randomRange) + randomBase), -1);
				else offsetX.set(offsetXValue, -1);
				
				if (offsetYValue == -1) offsetY.set(-(cGame.random(randomRange) + randomBase), -1);
				else offsetY.set(offsetYValue, -1);
				break;

			case 5:
				position.y += regionHeight;
				position.x += (short) cGame.random(regionWidth / 2);
				if (offsetXValue == -1) offsetX.set(cGame.random(randomRange) + randomBase, -1);
				else offsetX.set(offsetXValue, -1);
				
				if (offsetYValue == -1) offsetY.set(-(cGame.random(randomRange) + randomBase), -1);
				else offsetY.set(offsetYValue, -1);
				break;

			case 6:
				position.y += (short) (regionHeight / 2 + cGame.random(regionHeight / 2) - size.y);
				// Starts one pixel short of fully left of the area, so the text enters from the
				// left as it moves right.
				position.x += (short) (-size.x + 1);
				if (offsetXValue == -1) offsetX.set(cGame.random(randomRange) + randomBase, -1);
				else offsetX.set(offsetXValue, -1);
				
				if (offsetYValue == -1) offsetY.set(-(cGame.random(randomRange) + randomBase), -1);
				else offsetY.set(offsetYValue, -1);
				break;

			case 7:
				position.y += (short) (cGame.random(regionHeight / 2) + 1);
				position.x += (short) (-size.x + 1);
				if (offsetXValue == -1) offsetX.set(cGame.random(randomRange) + randomBase, -1);
				else offsetX.set(offsetXValue, -1);
				
				if (offsetYValue == -1) offsetY.set(cGame.random(randomRange) + randomBase, -1);
				else offsetY.set(offsetYValue, -1);
				break;
		}

		// posX/posY are reset to the chosen start on every call so the next updatePosition begins
		// there rather than at an old location.
		if (posX != null) posX.setInt(position.x);
		else posX = new FloatInt(position.x);
		
		if (posY != null) posY.setInt(position.y);
		else posY = new FloatInt(position.y);

		return clamped;
	}

	final void setMode(byte newMode) {
		counter = 0;
		mode = newMode;
	}

	final void step() {
		// Called with enable false, so only elapsed advances; it serves as the timer for the mode
		// tests below.
		advanceFrame(false, false);
		switch (mode) {
			case 0:
				switch (motion) {
					case 1:
					case 2:
						// Motions 1 and 2 wait in mode 0 until elapsed passes the random
						// frameDelay and then start moving. Motion 3 in mode 0 has no case here,
						// so after its fall it stays waiting until mode is changed elsewhere.
						if (elapsed > frameDelay) switchMode((byte) 1);
						break;
				}
				return;
			case 1:
				switch (motion) {
					case 0:
					case 1:
					case 2:
						updatePosition();
						// Wraps on each side once the text has fully left the region. The top test
						// allows for the 28-pixel sprite drawn above the text in motion 1.
						if (position.x + size.x < bounds[0].x) {
							position.x = bounds[1].x;
							posX.setInt(position.x);
						}
						if (position.y + size.y + ((motion == 1) ? 28 : 0) < bounds[0].y) {
							position.y = bounds[1].y;
							posY.setInt(position.y);
						}
						if (position.x > bounds[1].x) {
							position.x = (short) (bounds[0].x - size.x);
							posX.setInt(position.x);
						}
						if (position.y > bounds[1].y) {
							position.y = (short) (bounds[0].y - size.y);
							posY.setInt(position.y);
						}
						break;
					case 3:
						// counter stops at 10 so the byte cannot overflow over long runs.
						if (counter < 10) counter = (byte) (counter + 1);
						updatePosition();
						// Motion 3 falls once: on leaving the bottom it goes back above the top and
						// switches to mode 0, where it waits.
						if (position.y > bounds[1].y) {
							position.y = (short) (bounds[0].y - size.y);
							posY.setInt(position.y);
							switchMode((byte) 0);
						}
						break;
					case 4:
						updatePosition();
						if (position.y + size.y < bounds[0].y) {
							position.y = bounds[1].y;
							posY.setInt(position.y);
						}
						break;
					case 5:
						updatePosition();
						// The text must rise frameDelay pixels beyond the top before it wraps to
						// the bottom. Example: top 20 and margin 30 means it wraps once its bottom
						// edge is above -10.
						if (position.y + size.y < bounds[0].y - frameDelay) {
							position.y = bounds[1].y;
							posY.setInt(position.y);
						}
						break;
				}
				return;
			case 2:
				switch (motion) {
					case 1:
						if (elapsed > 200) switchMode((byte) 3);
						break;
				}
				return;
			case 3:
				switch (motion) {
					case 1:
					case 2:
						if (counter < 10) counter = (byte) (counter + 1);
						// Only on the first step in mode 3 is the vertical velocity set to 106.
						// The item then falls until it passes the bottom, deactivates and parks in
						// mode 5.
						if (counter == 1) offsetY.set(106, -1);
						updatePosition();
						if (position.y > bounds[1].y) {
							active = 0;
							switchMode((byte) 5);
						}
						break;
				}
				return;
			case 4:
				return;
			case 5:
				// Reaching mode 5 through step always leaves the item inactive, and update ignores
				// it from then on.
				active = 0;
				break;
		}
	}

}
