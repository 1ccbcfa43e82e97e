package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import de.rennotro.cs.SurfaceHost;

import java.util.Vector;

/**
 * Keyboard type 2: hexagonal keys in an isomorphic note layout, so an interval or chord has the
 * same shape wherever it is played. The keys sit in rows, each row shifted by half a key against
 * the one below; a key's note is its column times the step to the right, plus the steps up-right
 * and up-left of the rows below it. Note layout 0 is the Harmonic Table (right a fifth, up-right
 * a minor third, up-left a major third down), layout 1 has a whole tone to the right, a fifth
 * up-right and a fourth up-left. The strip covers notes 0 to 127 and scrolls like the piano.
 */
public class IsomorphicKeyboard extends Keyboard {
	/** Steps to the right and up-right of each note layout; up-left is their difference. */
	private static final int[][] LAYOUTS = {{7, 3}, {2, 7}};
	private static final int ROWS = 5;

	private int noteLayout, scrollOffset;
	/** Left edge of each key of allKeys before scrolling. */
	private final Vector<Integer> keyX = new Vector<Integer>();
	private final Path hexPath = new Path();

	public IsomorphicKeyboard(Context context) {
		super(context, null);
	}

	public IsomorphicKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoteLayout(int layout) {
		noteLayout = Math.max(0, Math.min(LAYOUTS.length - 1, layout));
		if (allKeys.size() == 0) return;
		createKeys();
		setScrollAbsolute(scrollOffset);
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	protected void createKeys() {
		allKeys.removeAllElements();
		blackKeys.removeAllElements();
		whiteKeys.removeAllElements();
		keyX.removeAllElements();

		int right = LAYOUTS[noteLayout][0], upRight = LAYOUTS[noteLayout][1];
		// Going up from an unshifted row the key above is up-right, from a shifted row up-left.
		int[] rowNote = new int[ROWS];
		int min = 0, max = 0;
		for (int row = 1; row < ROWS; row++) {
			rowNote[row] = rowNote[row - 1] + (row % 2 == 1 ? upRight : upRight - right);
			min = Math.min(min, rowNote[row]);
			max = Math.max(max, rowNote[row]);
		}
		int rowHeight = keyHeight / ROWS;
		int columns = (127 + max - min) / right + 1;
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < columns; col++) {
				int note = col * right + rowNote[row] - min;
				if (note > 127) break;
				int x = col * noteWidth + (row % 2) * noteWidth / 2;
				Key k = new Key(x, keyHeight - (row + 1) * rowHeight, noteWidth, rowHeight, note, noteColorCode(note) == 1, getId());
				k.setDrawMode(2);
				(k.isBlack ? blackKeys : whiteKeys).add(k);
				allKeys.add(k);
				keyX.add(x);
			}
		}
		if (renderer != null) renderer.setSize(clipRight, clipBottom, density);
		setScale(scaleIntervals, scaleRoot);
	}

	@Override
	public void setScrollAbsolute(int offset) {
		scrollOffset = offset;
		for (int i = 0; i < allKeys.size(); i++) {
			Rect r = allKeys.get(i).getBounds();
			r.offsetTo(keyX.get(i) + offset, r.top);
			allKeys.get(i).set(r);
		}
		invalidate();
	}

	@Override
	protected void drawKeys(Canvas g) {
		try {
			resetSizeIfChanged(0, 0);
			if (clipRight < 0 || clipBottom < 0) {
				g.getClipBounds(clipRect);
				clipRight = clipRect.width();
				clipBottom = clipRect.height();
				keyHeight = clipBottom;
				noteWidth = Math.round(clipRight / (octaveCount * 7 + 1f));
				createKeys();
				onNoteChanged(4, pendingScrollValue, pendingScrollValue);
			}
			textPaint.setTextSize(Math.max(10, noteWidth / 4));
			for (Key k : allKeys) {
				Rect r = k.getBounds();
				if (r.right < 0 || r.left > clipRight) continue;
				int cx = r.centerX(), inset = r.height() / 4;
				hexPath.reset();
				hexPath.moveTo(cx, r.top - inset / 2);
				hexPath.lineTo(r.right, r.top + inset / 2);
				hexPath.lineTo(r.right, r.bottom - inset / 2);
				hexPath.lineTo(cx, r.bottom + inset / 2);
				hexPath.lineTo(r.left, r.bottom - inset / 2);
				hexPath.lineTo(r.left, r.top + inset / 2);
				hexPath.close();
				if (k.isOn()) fillPaint.setColor(colors[3]);
				else if (k.state == 3) fillPaint.setColor(0xff1a1a1a);
				else if (k.note % 12 == scaleRoot % 12) fillPaint.setColor(0xff5a5a58);
				else fillPaint.setColor(k.isBlack ? 0xff232322 : 0xff3c3c3a);
				g.drawPath(hexPath, fillPaint);
				strokePaint.setColor(0xff000000);
				g.drawPath(hexPath, strokePaint);
				if (k.note % 12 == 0 || k.note % 12 == scaleRoot % 12) {
					String s = SurfaceHost.noteNames[k.note % 12] + (k.note / 12 - 2);
					g.drawText(s, cx - measureText(s) / 2, r.centerY() + textPaint.getTextSize() / 3, textPaint);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
