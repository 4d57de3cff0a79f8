/*
 * Turns a common.BitArray into text by reading it as a run of segments. Each segment is in one of
 * three modes that ParsingState tracks along with the read position: two-digit numeric blocks,
 * alphanumeric characters, and a seven- or eight-bit character set. decode calls decodeSegment
 * repeatedly. Each call clears the shared result buffer and runs decodeSegments, which changes
 * mode when a switch pattern appears. It then hands back the new bit position, the text and any
 * leftover digit. decode passes the text through FieldParser and stops once a segment no longer
 * advances the position.
 */
package barcode.decode;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

final class BitStreamDecoder
{
	/**
	 * Shared cursor and mode for every decoding step. decodeSegment sets its position, and the
	 * segment helpers move it and flip its mode.
	 */
	private final ParsingState bitSource;
	/**
	 * Output buffer reused across segments and emptied at the start of each decodeSegment.
	 */
	private final StringBuilder result;
	private final common.BitArray bits;

	BitStreamDecoder(final common.BitArray bits)
	{
		this.bitSource = new ParsingState();
		this.result = new StringBuilder();
		this.bits = bits;
	}

	/**
	 * Reads 5 bits first: 15 gives '$', and 5 to 14 give digits, so 7 becomes (char)(7+48-5) =
	 * '2'. Otherwise 6 bits are read: 32 to 57 map to code+33, so 32 gives 'A', and 58 to 62 give
	 * punctuation. Callers check isAlphanumericAt first, which keeps the value in these ranges.
	 */
	private DecodedChar decodeAlphanumericChar(final int pos )
	{
		int code = this.readBitsAt(pos, 5);
		if (code == 15)
			return new DecodedChar(pos + 5, '$');
		if (code >= 5 && code < 15)
			return new DecodedChar(pos + 5, (char) (code + 48 - 5));
		code = this.readBitsAt(pos, 6);
		if (code >= 32 && code < 58)
			return new DecodedChar(pos + 6, (char) (code + 33));
		switch (code)
		{
		case 58:
			return new DecodedChar(pos + 6, '*');
		case 59:
			return new DecodedChar(pos + 6, ',');
		case 60:
			return new DecodedChar(pos + 6, '-');
		case 61:
			return new DecodedChar(pos + 6, '.');
		case 62:
			return new DecodedChar(pos + 6, '/');
		default:
			throw new IllegalStateException("Decoding invalid alphanumeric value: " + code);
		}
	}

	/**
	 * Uses the same 5-bit digits and '$'. Then 7-bit values 64 to 89 map to code+1 (64 gives 'A')
	 * and 90 to 115 map to code+7 (90 gives 'a'). Last, 8-bit values 232 to 252 give punctuation
	 * or a space. isDecodableAt accepts exactly these ranges, so the FormatException is only
	 * reached when that check is skipped.
	 */
	private DecodedChar decodeIsoChar(final int pos ) throws FormatException
	{
		int code = this.readBitsAt(pos, 5);
		if (code == 15)
			return new DecodedChar(pos + 5, '$');
		if (code >= 5 && code < 15)
			return new DecodedChar(pos + 5, (char) (code + 48 - 5));
		code = this.readBitsAt(pos, 7);
		if (code >= 64 && code < 90)
			return new DecodedChar(pos + 7, (char) (code + 1));
		if (code >= 90 && code < 116)
			return new DecodedChar(pos + 7, (char) (code + 7));
		switch (this.readBitsAt(pos, 8))
		{
		case 232:
			return new DecodedChar(pos + 8, '!');
		case 233:
			return new DecodedChar(pos + 8, '"');
		case 234:
			return new DecodedChar(pos + 8, '%');
		case 235:
			return new DecodedChar(pos + 8, '&');
		case 236:
			return new DecodedChar(pos + 8, '\'');
		case 237:
			return new DecodedChar(pos + 8, '(');
		case 238:
			return new DecodedChar(pos + 8, ')');
		case 239:
			return new DecodedChar(pos + 8, '*');
		case 240:
			return new DecodedChar(pos + 8, '+');
		case 241:
			return new DecodedChar(pos + 8, ',');
		case 242:
			return new DecodedChar(pos + 8, '-');
		case 243:
			return new DecodedChar(pos + 8, '.');
		case 244:
			return new DecodedChar(pos + 8, '/');
		case 245:
			return new DecodedChar(pos + 8, ':');
		case 246:
			return new DecodedChar(pos + 8, ';');
		case 247:
			return new DecodedChar(pos + 8, '<');
		case 248:
			return new DecodedChar(pos + 8, '=');
		case 249:
			return new DecodedChar(pos + 8, '>');
		case 250:
			return new DecodedChar(pos + 8, '?');
		case 251:
			return new DecodedChar(pos + 8, '_');
		case 252:
			return new DecodedChar(pos + 8, ' ');
		default:
			throw FormatException.getFormatInstance();
		}
	}

	/**
	 * A full block is 7 bits holding two values in base 11. The value minus 8 is split: a 7-bit
	 * value of 30 gives 22, then first 22/11 = 2 and second 22%11 = 0.
	 */
	private DecodedNumeric decodeNumericBlock(final int pos ) throws FormatException
	{
		// Fewer than 7 bits left: only a single 4-bit value remains
		if (pos + 7 > this.bits.getSize())
		{
			// The 4-bit value minus 1 becomes the first digit, with 10 as the second; a 4-bit 0
			// gives 10 for both. Either way the position jumps to the end of the bits.
			int numDigits = this.readBitsAt(pos, 4);
			if (numDigits == 0)
				return new DecodedNumeric(this.bits.getSize(), 10, 10);
			return new DecodedNumeric(this.bits.getSize(), numDigits - 1, 10);
		}
		final int numbers = this.readBitsAt(pos, 7) - 8;
		return new DecodedNumeric(pos + 7, numbers / 11, numbers % 11);
	}

	// Reads count bits from start as a big-endian unsigned value
	static int readBits(final common.BitArray bits,final int start,final int count)
	{
		// For bits 1,0,1 and count 3, the loop sets 1<<2 and 1<<0, giving 5.
		int result = 0;
		for (int i = 0; i < count; ++i)
			if (bits.get(start + i))
				result |= 1 << count - i - 1;
		return result;
	}

	/**
	 * mode is used as the first bit position. Each round decodes one segment, appends its
	 * FieldParser output when that is non-null, and feeds a leftover digit into the next segment
	 * as its leading text. The loop ends when a segment returns the position it started from, so a
	 * round that consumes no bits stops instead of spinning.
	 */
	String decode(final StringBuilder buf, final int mode) throws FormatException, NotFoundException
	{
		int startIndex = mode;
		String remainder = null;
		while (true)
		{
			final DecodedInformation decodeResult = this.decodeSegment(startIndex, remainder);
			final String parsedFields = FieldParser.parseFields(decodeResult.getNewString());
			if (parsedFields != null)
				buf.append(parsedFields);
			remainder = decodeResult.isRemaining() ? String.valueOf(decodeResult.getRemainingValue()) : null;
			if (startIndex == decodeResult.getNewPosition())
				return buf.toString();
			startIndex = decodeResult.getNewPosition();
		}
	}

	/**
	 * True when three more bits exist and all are zero. The character decoders treat this as the
	 * switch to numeric mode and skip those 3 bits.
	 */
	private boolean isNumericEnd(final int pos )
	{
		final int endPos = pos + 3;
		if (endPos > this.bits.getSize())
			return false;
		for (int i = pos; i < endPos; ++i)
			if (this.bits.get(i))
				return false;
		return true;
	}

	/**
	 * Looks for the pattern 00100 at pos and accepts a shorter match when the array ends inside
	 * it; at least one bit must remain. For example, bits 0,0,1 at the very end count as a match.
	 */
	private boolean isAlphaPadding(final int pos )
	{
		if (pos + 1 > this.bits.getSize())
			return false;
		for (int i = 0; i < 5 && i + pos < this.bits.getSize(); ++i)
			if (i == 2)
			{
				if (!this.bits.get(pos + 2))
					return false;
			}
			else if (this.bits.get(pos + i))
				return false;
		return true;
	}

	/**
	 * True when at least one bit remains and the next bits, up to four, are all zero.
	 * decodeNumericSegment then moves to alphanumeric mode.
	 */
	private boolean isEmptyByteRun(final int pos )
	{
		if (pos + 1 > this.bits.getSize())
			return false;
		for (int i = 0; i < 4 && i + pos < this.bits.getSize(); ++i)
			if (this.bits.get(pos + i))
				return false;
		return true;
	}

	/**
	 * remainder, a digit carried from the previous segment, starts the new text. The returned
	 * position is wherever the cursor stopped. A leftover value from the last block is passed on
	 * only when decodeSegments returned a non-null result that has one.
	 */
	DecodedInformation decodeSegment(final int startPosition, final String remainder) throws FormatException
	{
		this.result.setLength(0);
		if (remainder != null)
			this.result.append(remainder);
		this.bitSource.setPosition(startPosition);
		DecodedInformation lastDecoded = this.decodeSegments();
		if (lastDecoded != null && lastDecoded.isRemaining())
		{
			return new DecodedInformation(this.bitSource.getPosition(), this.result.toString(),
					lastDecoded.getRemainingValue());
		}
		return new DecodedInformation(this.bitSource.getPosition(), this.result.toString());
	}

	/**
	 * Keeps decoding in whatever mode ParsingState holds, and each helper may switch the mode at
	 * its end. The condition reduces to repeating while the last helper moved the cursor and did
	 * not finish, so a helper that reads nothing ends the loop.
	 */
	private DecodedInformation decodeSegments() throws FormatException
	{
		int startPosition;
		BlockParsedResult lastDecoded;
		boolean isFinished;
		do
		{
			startPosition = this.bitSource.getPosition();
			if (this.bitSource.isAlpha())
			{
				lastDecoded = this.decodeAlphanumericSegment();
				isFinished = lastDecoded.isFinished();
			}
			else if (this.bitSource.isIsoIec646())
			{
				lastDecoded = this.decodeAnsiSegment();
				isFinished = lastDecoded.isFinished();
			}
			else
			{
				lastDecoded = this.decodeNumericSegment();
				isFinished = lastDecoded.isFinished();
			}
		}
		while ((startPosition != this.bitSource.getPosition() || isFinished) && !isFinished);
		return lastDecoded.getDecodedInformation();
	}

	/**
	 * Needs 5 bits with a value from 5 to 15, or 6 bits from 16 to 62. Because 63 is excluded,
	 * decodeAlphanumericChar never receives the one 6-bit value it rejects.
	 */
	private boolean isAlphanumericAt(final int pos )
	{
		if (pos + 5 > this.bits.getSize())
			return false;
		int firstFiveBits = this.readBitsAt(pos, 5);
		if (firstFiveBits >= 5 && firstFiveBits < 16)
			return true;
		if (pos + 6 > this.bits.getSize())
			return false;
		final int firstSixBits = this.readBitsAt(pos, 6);
		return firstSixBits >= 16 && firstSixBits < 63;
	}

	/**
	 * Mirrors decodeIsoChar: 5-bit 5 to 15, 7-bit 64 to 115 or 8-bit 232 to 252, each tried only
	 * when enough bits remain.
	 */
	private boolean isDecodableAt(final int pos )
	{
		if (pos + 5 > this.bits.getSize())
			return false;
		final int firstFiveBits = this.readBitsAt(pos, 5);
		if (firstFiveBits >= 5 && firstFiveBits < 16)
			return true;
		if (pos + 7 > this.bits.getSize())
			return false;
		final int firstSevenBits = this.readBitsAt(pos, 7);
		if (firstSevenBits >= 64 && firstSevenBits < 116)
			return true;
		if (pos + 8 > this.bits.getSize())
			return false;
		final int firstEightBits = this.readBitsAt(pos, 8);
		return firstEightBits >= 232 && firstEightBits < 253;
	}

	/**
	 * Decodes characters until one falls outside the table, returning a finished result as soon as
	 * a character reports isFnc1. Afterwards three zero bits switch to numeric mode. The 00100
	 * pattern switches to alphanumeric mode and skips five bits, never past the end. Otherwise the
	 * mode stays, which lets decodeSegments see no progress and stop.
	 */
	private BlockParsedResult decodeAnsiSegment() throws FormatException
	{
		while (this.isDecodableAt(this.bitSource.getPosition()))
		{
			final DecodedChar decoded = this.decodeIsoChar(this.bitSource.getPosition());
			this.bitSource.setPosition(decoded.getNewPosition());
			if (decoded.isFnc1())
				return new BlockParsedResult(
						new DecodedInformation(this.bitSource.getPosition(), this.result.toString()),
						true);
			this.result.append(decoded.getValue());
		}
		if (this.isNumericEnd(this.bitSource.getPosition()))
		{
			this.bitSource.incrementPosition(3);
			this.bitSource.setNumeric();
		}
		else if (this.isAlphaPadding(this.bitSource.getPosition()))
		{
			if (this.bitSource.getPosition() + 5 < this.bits.getSize())
				this.bitSource.incrementPosition(5);
			else
				this.bitSource.setPosition(this.bits.getSize());
			this.bitSource.setAlpha();
		}
		return new BlockParsedResult(false);
	}

	int readBitsAt(final int pos, final int numBits)
	{
		return BitStreamDecoder.readBits(this.bits, pos, numBits);
	}

	/**
	 * With fewer than 7 bits left, a block is assumed if at least 4 remain. Otherwise the first
	 * four bits must not all be zero, so a run that isEmptyByteRun accepts is never decoded as
	 * digits.
	 */
	private boolean isNumericAt(final int pos)
	{
		if (pos + 7 > this.bits.getSize())
			return pos + 4 <= this.bits.getSize();
		for (int i = pos; i < pos + 3; ++i)
			if (this.bits.get(i))
				return true;
		return this.bits.get(pos + 3);
	}

	/**
	 * Same loop and trailing checks as decodeAnsiSegment, except the 00100 pattern here switches
	 * to the seven- or eight-bit mode.
	 */
	private BlockParsedResult decodeAlphanumericSegment()
	{
		while (this.isAlphanumericAt(this.bitSource.getPosition()))
		{
			final DecodedChar p = this.decodeAlphanumericChar(this.bitSource
					.getPosition());
			this.bitSource.setPosition(p.getNewPosition());
			if (p.isFnc1())
				return new BlockParsedResult(
						new DecodedInformation(this.bitSource.getPosition(), this.result.toString()),
						true);
			this.result.append(p.getValue());
		}
		if (this.isNumericEnd(this.bitSource.getPosition()))
		{
			this.bitSource.incrementPosition(3);
			this.bitSource.setNumeric();
		}
		else if (this.isAlphaPadding(this.bitSource.getPosition()))
		{
			if (this.bitSource.getPosition() + 5 < this.bits.getSize())
				this.bitSource.incrementPosition(5);
			else
				this.bitSource.setPosition(this.bits.getSize());
			this.bitSource.setIsoIec646();
		}
		return new BlockParsedResult(false);
	}

	/**
	 * Each block appends two digits. If the first digit reports FNC1, the segment ends and carries
	 * the second digit as leftover unless that one also reports FNC1. A FNC1 second digit ends the
	 * segment after the first digit is appended. After the blocks, a run of zero bits switches to
	 * alphanumeric mode and skips 4 bits.
	 */
	private BlockParsedResult decodeNumericSegment() throws FormatException
	{
		while (this.isNumericAt(this.bitSource.getPosition()))
		{
			final DecodedNumeric decoded = this
					.decodeNumericBlock(this.bitSource.getPosition());
			this.bitSource.setPosition(decoded.getNewPosition());
			if (decoded.isFirstDigitFnc1())
				return new BlockParsedResult(
						decoded.isSecondDigitFnc1() ? new DecodedInformation(this.bitSource.getPosition(),
								this.result.toString()) : new DecodedInformation(
								this.bitSource.getPosition(), this.result.toString(),
								decoded.getSecondDigit()), true);
			this.result.append(decoded.getFirstDigit());
			if (decoded.isSecondDigitFnc1())
				return new BlockParsedResult(
						new DecodedInformation(this.bitSource.getPosition(), this.result.toString()),
						true);
			this.result.append(decoded.getSecondDigit());
		}
		if (this.isEmptyByteRun(this.bitSource.getPosition()))
		{
			this.bitSource.setAlpha();
			this.bitSource.incrementPosition(4);
		}
		return new BlockParsedResult(false);
	}
}
