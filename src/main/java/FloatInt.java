/**
 * A fixed-point number with 8 fraction bits, for positions and speeds in pixels per frame.
 * set(mantissa, exponent) takes a decimal value: set(20, -1) is 2.0 and set(106, -1) is 10.6.
 */
class FloatInt {
	int value;

	FloatInt() {
	}

	FloatInt(int whole) {
		setInt(whole);
	}

	FloatInt(int mantissa, int exponent) {
		set(mantissa, exponent);
	}

	final void set(int mantissa, int exponent) {
		value = mantissa << 8;
		// Dividing after the shift keeps the fraction bits: set(106, -1) is 27136 / 10 = 2713,
		// about 10.6 times 256.
		for (; exponent < 0; exponent++) value /= 10;
		for (; exponent > 0; exponent--) value *= 10;
	}

	final void setInt(int whole) {
		value = whole << 8;
	}

	final int toInt() {
		// The arithmetic shift rounds down, so -1.5 (value -384) gives -2.
		return value >> 8;
	}

	final void add(FloatInt other) {
		value += other.value;
	}

	/**
	 * Grows the magnitude by other, keeping the sign: a speed moves faster in its own direction.
	 */
	final void shift(FloatInt other) {
		// A zero value counts as positive and grows upward.
		value += value < 0 ? -other.value : other.value;
	}
}
