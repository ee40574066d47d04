/**
 * A screen point; short fields keep the many positions that the game holds small.
 */
class Point2D {
	short x;
	short y;

	Point2D() {
	}

	Point2D(int x, int y) {
		set(x, y);
	}

	final void set(int x, int y) {
		// Values outside -32768..32767 wrap when cast to short.
		this.x = (short) x;
		this.y = (short) y;
	}

	final void copyFrom(Point2D point) {
		x = point.x;
		y = point.y;
	}
}
